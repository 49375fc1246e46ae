/*
 * Shows the result screen after camera network setup and picks the success or failure layout from
 * the isSuccess extra. On success, the button refreshes the main web page by sending JavaScript
 * through MainActivity.mainActivity, broadcasts com.ralviria.CloseReceiver so the linking screen
 * finishes, and closes this screen. On failure, it sends the same broadcast and restarts
 * SoftApLinkActivity with the camera id and code. The name field only toggles its hint on focus.
 */
package com.ralviria.confdev;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralviria.bfyy.MainActivity;
import com.ralviria.bfyy.R;

@SuppressLint("NewApi")
public class CameraConfCompleteActivity extends Activity{

	private ImageButton bckBtn ;
	private EditText cameraName;
	
	private boolean isSuccess;
	private String cameraIdStr ;
	private String cameraCodeStr;
	
	private LinearLayout successLy;
	private LinearLayout failLy;
	private Button completeBtn;
	private TextView big_title_tv;
	private TextView successTip;
	private ImageView tipImg;
	
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.camera_set_name);
		
		Intent intent = getIntent();
		// The default is true, so an intent without this extra shows the success screen.
		isSuccess = intent.getBooleanExtra("isSuccess", true);
		cameraIdStr = intent.getStringExtra("CAMERA_ID");
        cameraCodeStr = intent.getStringExtra("CAMERA_CODE");
		
		successLy = (LinearLayout)findViewById(R.id.success_content);
		failLy = (LinearLayout)findViewById(R.id.fail_content);
		completeBtn = (Button)findViewById(R.id.complete_btn);
		tipImg = (ImageView)findViewById(R.id.tip_img);
		successTip = (TextView)findViewById(R.id.successTip);
		
		big_title_tv = (TextView)findViewById(R.id.big_title_tv);
		
		if(isSuccess){
			big_title_tv.setText("完成配置");
			successLy.setVisibility(View.VISIBLE);
			failLy.setVisibility(View.GONE);
			tipImg.setImageResource(R.drawable.icon_ok);
			successTip.setText("主人，你好！摄像机:"+cameraIdStr+"绑定成功！");
			completeBtn.setText("开始体验");
			completeBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	/*先刷新webView，后关闭 */
					//刷新摄像机列表
					MainActivity.mainActivity.sendJavascript("refreshPage(1, 'desc')");
					// 关闭登录选择窗
					MainActivity.mainActivity.sendJavascript(" $('#index #index_main #mask').hide()");
					MainActivity.mainActivity.sendJavascript("$('#index #index_main').css('left', '0px')");
					
					/* 关闭选择摄像机以及配置摄像机的所有页面 */
                    Intent intent = new Intent();
                    intent.setAction("com.ralviria.CloseReceiver");
                    // CameraLinkingActivity registers for this action and finishes when it
                    // arrives, which removes it from the back stack.
                    sendBroadcast(intent);
                    
                    finish();
                }
            });
		}else{
			big_title_tv.setText("配置失败");
			successLy.setVisibility(View.GONE);
			failLy.setVisibility(View.VISIBLE);
			tipImg.setImageResource(R.drawable.icon_error);
			completeBtn.setText("重新配置");
			
			completeBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				    
					/* 关闭选择摄像机以及配置摄像机的所有页面 */
                    Intent intent = new Intent();
                    intent.setAction("com.ralviria.CloseReceiver");
                    // This is sent before SoftApLinkActivity starts, so the old linking screen is
                    // gone when the new attempt begins.
                    sendBroadcast(intent);
                    
					Intent intent1 = new Intent();
					intent1.putExtra("CAMERA_ID", cameraIdStr);
		            intent1.putExtra("CAMERA_CODE", cameraCodeStr);
					// If SoftApLinkActivity is already in the task, the activities above it are
					// closed and it receives this intent instead of a second copy being stacked.
					intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent1.setClass(getApplicationContext(), SoftApLinkActivity.class);
		            startActivity(intent1);
					finish();
				}
			});
		}
		
		bckBtn = (ImageButton)findViewById(R.id.btn_bck);
		bckBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back only closes this screen; no close broadcast is sent, so the linking screen
				// stays open beneath it.
				finish();
			}
		});
		
		cameraName = (EditText)findViewById(R.id.camera_name);
		cameraName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The hint clears while the field has focus and comes back when the field
					// loses focus.
					cameraName.setHint("");
				}else{
					cameraName.setHint("请输入摄像机名称");
				}
			}
		});
	}
}
