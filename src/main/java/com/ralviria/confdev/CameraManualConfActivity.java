/*
 * Lets the user type a camera ID and verification code, submits them through WsUtil.regDev with
 * the account and session from the launching intent, and shows the result in a custom dialog.
 * Codes 0 and 6 ask whether to continue to SoftApLinkActivity, carrying the ID and code as extras.
 * Other codes show a message, and on OK they send the close broadcast, pass script text to
 * MainActivity.mainActivity.sendJavascript and finish. A CloseReceiver registered in onCreate and
 * unregistered in onDestroy finishes this screen whenever the shared close action is broadcast,
 * whether it comes from another screen or from this one's own dialogs.
 */
package com.ralviria.confdev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviria.bfyy.MainActivity;
import com.ralviria.bfyy.R;
import com.ralviria.mobile.util.WsUtil;

import java.util.HashMap;
import java.util.Map;

public class CameraManualConfActivity extends Activity {
	
	private ImageButton bckBtn;
	private EditText cameraId;
	private EditText cameraCode;
	private Button bindCameraBtn;
	private String loginSession;
	private String account;
	/**
	 * Holds the last WsUtil.regDev result. The dialog OK handler reads it later, so it is a field
	 * rather than a local, and each bind press overwrites it.
	 */
	private int regDevRet;
	
	private CloseReceiver closeReceiver;
	
	/**
	 * Maps regDev result codes to user messages. Codes not in the map fall back to the -1 text in
	 * the default branch, so a return of 7 shows the network-failure message.
	 */
	private static Map<Integer, String> msgMap = new HashMap<Integer, String>();
	static {
		msgMap.put(-1, "网络通信失败，请检查手机网络");
		msgMap.put(0, "设备已绑定成功,是否继续进行配置?");
		msgMap.put(1, "用户名不存在，请重新登录客户端");
		msgMap.put(2, "登录已过期，请重新登录客户端");
		msgMap.put(3, "设备不存在，请联系客服");
		msgMap.put(4, "设备验证码错误，请重新扫描或者手动输入摄像机验证码");
		msgMap.put(5, "超过绑定限制个数，请联系客服");
		msgMap.put(6, "设备已绑定,是否继续进行配置?");
		msgMap.put(11, "您的账户已在其他手机或平板上登录，请重新登录客户端");
		msgMap.put(99, "设备已绑定成功");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_dev_manual);
		
		closeReceiver=new CloseReceiver();
    	IntentFilter intentFilter=new IntentFilter("com.ralviria.CloseReceiver");
    	// Registered in onCreate so that a close broadcast from this or a later screen finishes
    	// the activity. onDestroy unregisters it, so the two calls must stay paired.
    	registerReceiver(closeReceiver,intentFilter);
		
		final Intent intent = this.getIntent();
		// account and loginSession are read once here and passed unchanged to regDev. If the
		// extras are absent they are null.
		this.account = intent.getStringExtra("account");
		this.loginSession = intent.getStringExtra("loginSession");
		
		this.bckBtn = (ImageButton) findViewById(R.id.btn_bck);
		this.bckBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraManualConfActivity.this.finish();
			}
		});
		
		this.cameraId = (EditText) findViewById(R.id.camera_id);
		this.cameraCode = (EditText) findViewById(R.id.camera_code);
		this.bindCameraBtn = (Button) findViewById(R.id.bind_camera);
		
		// Clears the hint while the field has focus and restores it on blur. The code field below
		// follows the same pattern.
		this.cameraId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					cameraId.setHint("");
				} else {
					cameraId.setHint("请输入摄像机ID");
				}
			}
		});
		
		this.cameraCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					cameraCode.setHint("");
				} else {
					cameraCode.setHint("请输入摄像机验证码");
				}
			}
		});
		
		// Prefills the ID only when the launcher passes CAMERA_ID. The code field is always left
		// for the user.
		if (intent.hasExtra("CAMERA_ID")) {
			this.cameraId.setText(intent.getStringExtra("CAMERA_ID"));
		}
		
		//绑定摄像机点击事件
		this.bindCameraBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					final Intent data = new Intent();
					// Both fields are trimmed, so input of only spaces counts as empty and shows a
					// toast instead of calling regDev. The ID is checked first, so an empty ID
					// hides an empty code.
					final String cameraIdStr = cameraId.getText().toString().trim();
					final String cameraCodeStr = cameraCode.getText().toString().trim();
					if (cameraIdStr.equals("")) {
						Toast.makeText(getApplicationContext(), "请输入摄像机摄像机ID", Toast.LENGTH_SHORT).show();
					} else if (cameraCodeStr.equals("")) {
						Toast.makeText(getApplicationContext(), "请输入摄像机摄像机验证码", Toast.LENGTH_SHORT).show();
					} else {
						//绑定摄像机
						regDevRet = WsUtil.regDev(account, loginSession, cameraIdStr, cameraCodeStr);
						
						// Codes 0 and 6 share the yes/no confirm dialog, and every other result
						// goes through default.
						switch (regDevRet) {
							case 0: case 6: //设备已绑定,是否继续进行配置?
								final AlertDialog confirmDlg = new AlertDialog.Builder(CameraManualConfActivity.this).create();
								confirmDlg.show();
								// The window is fetched after show(), and setContentView then puts
								// the custom confirm layout inside the dialog.
								final Window window = confirmDlg.getWindow();
								window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);  
								window.setContentView(R.layout.confirm_dialog);
								final Button confrim_okBtn = (Button) window.findViewById(R.id.confirm_dialog_ok);
								final Button confrim_cancelBtn = (Button) window.findViewById(R.id.confirm_dialog_cancel);
								final TextView confrim_titleView = (TextView) window.findViewById(R.id.confirm_dialog_title);
								final TextView confrim_contextView = (TextView) window.findViewById(R.id.confirm_dialog_msg);
								confrim_titleView.setText("提示");
								confrim_contextView.setText(msgMap.get(regDevRet));
								confrim_okBtn.setText("是");
								// Yes starts SoftApLinkActivity with the trimmed ID and code as
								// extras. This activity stays open underneath until a close
								// broadcast or a back press ends it.
								confrim_okBtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										//进行摄像机配置
										data.putExtra("CAMERA_ID", cameraIdStr);
										data.putExtra("CAMERA_CODE", cameraCodeStr);
										data.setClass(getApplicationContext(), SoftApLinkActivity.class);
										startActivity(data);
										confirmDlg.cancel();
									}
								});
								confrim_cancelBtn.setText("否");
								// No broadcasts the close action, which this activity's own
								// receiver also gets, then sends the index refresh scripts and
								// finishes directly.
								confrim_cancelBtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent intentClose=new Intent();
										intentClose.setAction("com.ralviria.CloseReceiver");
										sendBroadcast(intentClose);
										MainActivity.mainActivity.sendJavascript("refreshPage(1, 'desc')");
										MainActivity.mainActivity.sendJavascript(" $('#index #index_main #mask').hide()");
										MainActivity.mainActivity.sendJavascript("$('#index #index_main').css('left', '0px')");
										CameraManualConfActivity.this.finish();
										confirmDlg.cancel();
									}
								});
								break;
							default:
								final AlertDialog msgDialog = new AlertDialog.Builder(CameraManualConfActivity.this).create();
								msgDialog.show();
								final Window msgWindow = msgDialog.getWindow();
								msgWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);  
								msgWindow.setContentView(R.layout.alert_dialog);
								final Button okBtn = (Button) msgWindow.findViewById(R.id.alert_dialog_ok);
								final TextView titleView = (TextView) msgWindow.findViewById(R.id.alert_dialog_title);
								final TextView contextView = (TextView) msgWindow.findViewById(R.id.alert_dialog_msg);
								titleView.setText("提示");
								// Unknown codes, for example 7, show the -1 message instead of an
								// empty text.
								if (msgMap.containsKey(regDevRet)) {
									contextView.setText(msgMap.get(regDevRet));
								} else {
									contextView.setText(msgMap.get(-1));
								}
								okBtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										// finish() does not return, so the close-and-refresh block
										// is its own branch, for the codes that stay on the index
										// page.
										if (regDevRet == 1 || regDevRet == 2 || regDevRet == 11) {
											Intent intentClose=new Intent();
											intentClose.setAction("com.ralviria.CloseReceiver");
											sendBroadcast(intentClose);
											// Codes 1, 2 and 11 concern the login or session, so
											// the script sent asks for login.html.
											MainActivity.mainActivity.sendJavascript("$.mobile.changePage('login.html')");
											CameraManualConfActivity.this.finish();
										} else if (regDevRet == 3 || regDevRet == 5) {
											Intent intentClose=new Intent();
											intentClose.setAction("com.ralviria.CloseReceiver");
											sendBroadcast(intentClose);
											MainActivity.mainActivity.sendJavascript("$.mobile.changePage('hotline.html')");
											CameraManualConfActivity.this.finish();
										} else {
											Intent intentClose=new Intent();
											intentClose.setAction("com.ralviria.CloseReceiver");
											sendBroadcast(intentClose);
											MainActivity.mainActivity.sendJavascript("refreshPage(1, 'desc')");
											MainActivity.mainActivity.sendJavascript(" $('#index #index_main #mask').hide()");
											MainActivity.mainActivity.sendJavascript("$('#index #index_main').css('left', '0px')");
											CameraManualConfActivity.this.finish();
										}
										// Runs after whichever branch was taken, so the dialog is
										// always dismissed once OK is pressed.
										msgDialog.cancel();
									}
								});
								break;
						}
					}
				} catch (Exception e) {
					// Any exception from regDev or the dialog setup is only printed. In that case
					// the user sees no dialog or toast.
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(closeReceiver);
	}

	/**
	 * Finishes this activity when any screen in the flow sends the "com.ralviria.CloseReceiver"
	 * action.
	 */
	public class CloseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Calls the outer activity's finish(). The intent contents are ignored.
			finish();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true only when a view has focus and the keyboard was actually hidden. Otherwise
		// it returns false, leaving the touch unhandled.
		InputMethodManager imm = ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE)); 
		//强制隐藏键盘 
		return this.getCurrentFocus() != null && imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0); 
	} 
	
}
