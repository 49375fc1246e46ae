/*
 * Lets the user pick a Wi-Fi network for a camera from the list the camera device itself reports.
 * On creation the activity reads the camera values and the previous Wi-Fi values from its
 * launching intent. It then runs QueryCameraWifiTask, which POSTs an XML request to the device URL
 * and parses the reply into wifiList. On success a WifiAdapter renders that list; on failure the
 * task starts itself again up to a retry limit and then shows the refresh button. Tapping a row
 * asks for a password unless the network is open, and gotoConfig hands the choice to
 * CameraLinkingActivity.
 */
package com.ralviria.confdev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviria.bfyy.R;
import com.ralviria.mobile.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CameraWIFIConfActivity extends Activity {
	private ImageButton bckBtn;
	private ListView wifiListView;
	private CloseReceiver closeReceiver;
	private String cameraIdStr;
	private String cameraCodeStr;
	private HttpClient httpclient;
	/**
	 * Device endpoint; the "bfyy.device" system property replaces the built-in default when it is
	 * set.
	 */
	private final String httpUrl = System.getProperty("bfyy.device", "http://192.168.0.1:8888/wifi");
	/**
	 * Status codes passed from doInBackground to onPostExecute; only the success value makes the
	 * list appear.
	 */
	private final String GET_WIFILIST_SUCCESS = "0";
	private final String GET_WIFILIST_ERROR = "1";
	private TextView wifiListTip;
	private ProgressBar loadingBar;
	private Button refrash_btn;
	/**
	 * Raw list from the parsed XML reply, each element expected to be a map with SSID, Security
	 * and Signal keys; it is written on the background thread and read by WifiAdapter.
	 */
	private List wifiList;
	/**
	 * Defaults used when the launching intent lacks these extras; the values are only carried
	 * forward to CameraLinkingActivity.
	 */
	private int oldWifiId = -1;
	private int oldWifiStatus = 1;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_wifi_conf);
		closeReceiver = new CloseReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"com.ralviria.CloseReceiver");
		// Paired with the unregister in onDestroy, so the receiver lives exactly as long as the
		// activity.
		registerReceiver(closeReceiver, intentFilter);
		
		Intent intent = getIntent();
		cameraIdStr = intent.getStringExtra("CAMERA_ID");
		cameraCodeStr = intent.getStringExtra("CAMERA_CODE");		
		oldWifiId = intent.getIntExtra("oldWifiId", -1);
		oldWifiStatus = intent.getIntExtra("oldWifiStatus", 1);
		
		bckBtn = (ImageButton) findViewById(R.id.btn_bck);
		bckBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		refrash_btn = (Button) findViewById(R.id.refrash_btn);
		refrash_btn.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Resets the attempt counter so a manual refresh gets the full set of automatic
				// retries again.
				retryCount = 1 ;
				new QueryCameraWifiTask().execute();
			}
		});
		
		loadingBar = (ProgressBar) findViewById(R.id.loading_bar);
		wifiListView = (ListView) findViewById(R.id.wifi_list);
		wifiListTip = (TextView) findViewById(R.id.wifiListTip);
		wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,long arg3) {
				// The holder comes from the row tag set in WifiAdapter.getView, so the texts read
				// here are the ones shown in the tapped row.
				final ViewHolder viewHoder = (ViewHolder)view.getTag();
				// Compares against the label convertWifiSecurity gives for security code 0; only
				// rows with that label skip the password dialog and pass an empty password.
				if(!viewHoder.security.getText().toString().equals("无")){
					final AlertDialog dlg = new AlertDialog.Builder(CameraWIFIConfActivity.this).create();
					dlg.show();
					Window window = dlg.getWindow();		
					// AlertDialog blocks the input method when it has no editable view of its own;
					// clearing the flag lets the soft keyboard open for the password field set
					// into the window below.
					window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					//设置窗口里的内容
					window.setContentView(R.layout.wifi_confirm_dialog);
					Button positiveBtn = (Button)window.findViewById(R.id.positiveBtn);
					Button negativeBtn = (Button)window.findViewById(R.id.negativeBtn);
					final EditText pwdEt = (EditText)window.findViewById(R.id.pwd_inp);
					final CheckBox pwdShow = (CheckBox)window.findViewById(R.id.show);
					pwdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
					pwdShow.setOnClickListener(new View.OnClickListener(){
						public void onClick(View view) {							
							if(pwdShow.isChecked()){
								pwdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
							}else{
								pwdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
							}
							// Clearing and re-appending the text after the transformation changes
							// puts the cursor back after the last character.
							String tempPwd = pwdEt.getText().toString();
							if(tempPwd.length()>0){
								pwdEt.setText("");
								pwdEt.append(tempPwd);
							}
						}						
					});
					
					positiveBtn.setOnClickListener(new View.OnClickListener(){
						public void onClick(View view) {
							// The text is trimmed, so a password of only spaces counts as empty
							// and the dialog stays open with a prompt.
							String pwd = pwdEt.getText().toString().trim();
							if(pwd.equals("")){
								Toast.makeText(getApplicationContext(), "请输入WIFI密码", Toast.LENGTH_SHORT).show();
							}else{
								// Passes the raw numeric security code from the securityId view,
								// not the readable label; the dialog closes only after a non-empty
								// password.
								gotoConfig(viewHoder.name.getText().toString(),pwd,viewHoder.securityId.getText().toString());	
								dlg.dismiss();
							}	
						}						
					});
					
					negativeBtn.setOnClickListener(new View.OnClickListener(){
						public void onClick(View view) {
							dlg.cancel();
						}						
					});
				}else{
					gotoConfig(viewHoder.name.getText().toString(),"",viewHoder.securityId.getText().toString());
				}				
			}			
		});
		
		// First attempt; any later attempts are started from onPostExecute.
		new QueryCameraWifiTask().execute();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(closeReceiver);
	}

	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Any broadcast with the action registered in onCreate ends this screen, so other screens can
	 * close it.
	 */
	public class CloseReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			finish();
		}

	}
	
	/**
	 * Each execution makes one request attempt; a retry is a new task instance, since an AsyncTask
	 * can run only once.
	 */
	private class QueryCameraWifiTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			loadingBar.setVisibility(View.VISIBLE);
			refrash_btn.setVisibility(View.INVISIBLE);
			wifiListTip.setText("正在获取摄像机可使用的WIFI列表...");
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = GET_WIFILIST_ERROR;
			try {
				// Each attempt waits one second before sending, which also spaces out the
				// automatic retries.
				Thread.sleep(1000L);
				String reqStr = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><GET_WIFI_REQ></GET_WIFI_REQ>";
				HttpPost httpRequest = new HttpPost(httpUrl);
				StringEntity myEntity = new StringEntity(reqStr,"UTF-8");
				httpRequest.addHeader("Content-Type", "text/xml");   
				httpRequest.setEntity(myEntity);
				// A new client is created for every attempt and shut down after it.
				httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if(httpResponse.getStatusLine().getStatusCode() ==HttpStatus.SC_OK){
					String strResult = EntityUtils.toString(httpResponse.getEntity());
					System.out.println("strResult:" + strResult);
					Map<String,Object> msgMap = XmlUtils.Dom2Map(strResult);	
					// Throws if the reply has no Result element; the catch then leaves the result
					// as error, so such a reply counts as a failed attempt.
					msgMap.get("Result").toString();
					wifiList = (ArrayList)msgMap.get("WifiSSID");
					// A missing or empty WifiSSID list is treated as failure, so the adapter is
					// never installed over an empty list.
					if(wifiList != null && wifiList.size()>0){
						result = GET_WIFILIST_SUCCESS;
					}
				}else{
					result = GET_WIFILIST_ERROR;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs whether the request succeeded or threw, releasing the client's connections.
				if (httpclient != null) httpclient.getConnectionManager().shutdown();
			}
			return result; 
		}
		@Override
		protected void onPostExecute(String result) {
			loadingBar.setVisibility(View.INVISIBLE);
			// Both codes are a single character, so endsWith works as an equality test here.
			if(result.endsWith(GET_WIFILIST_SUCCESS)){
				wifiListTip.setText("请选择摄像头工作使用的WIFI网络:");
				wifiListView.setAdapter(new WifiAdapter());
			}else{
				// retryCount starts at 1 and the limit is 5, so a run of failures makes five
				// attempts in total. Failures at counts 1 to 4 each start another task, and the
				// failure at count 5 shows the refresh button instead.
				if(retryCount < MAX_RETRY_COUNT){
					retryCount++;
					new QueryCameraWifiTask().execute();
				}else{
					wifiListTip.setText("获取摄像机可使用WIFI列表失败,刷新一下试试");
					refrash_btn.setVisibility(View.VISIBLE);
				}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Installed only after a successful query, so wifiList is non-null and non-empty when the list
	 * view first asks for the count.
	 */
	class WifiAdapter extends BaseAdapter {
		public int getCount() {
			return wifiList.size();
		}

		public Map<String,Object> getItem(int index) {
			return (Map<String,Object>)wifiList.get(index);
		}

		
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Rows are inflated once and reused through convertView; the holder kept in the tag
			// avoids repeating the view lookups.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(CameraWIFIConfActivity.this).inflate(R.layout.wifi_item, null);
				viewHolder.name = (TextView) convertView.findViewById(R.id.wifi_name);
				viewHolder.security = (TextView) convertView.findViewById(R.id.security);
				viewHolder.securityId = (TextView) convertView.findViewById(R.id.security_id);
				viewHolder.signal = (TextView) convertView.findViewById(R.id.signal);
				viewHolder.signalImg = (ImageView) convertView.findViewById(R.id.signal_img);
				viewHolder.tipImg = (ImageView) convertView.findViewById(R.id.tip_img);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String,Object> wifiInfo = (Map<String,Object>)wifiList.get(position);
			viewHolder.name.setText(wifiInfo.get("SSID").toString());		
			// The Security value must be a numeric string, because Integer.valueOf throws on
			// anything else. The label goes to the visible field and the raw code to securityId.
			viewHolder.security.setText(convertWifiSecurity(Integer.valueOf(wifiInfo.get("Security").toString())));
			viewHolder.securityId.setText(wifiInfo.get("Security").toString());
			viewHolder.signal.setText(wifiInfo.get("Signal").toString());
			
			return convertView;
		}

	}

	private static class ViewHolder {
		ImageView signalImg;
		ImageView tipImg;
		TextView name,security,securityId,signal;
	}
	
	/**
	 * Shared by the refresh button and QueryCameraWifiTask.onPostExecute; see the retry trace
	 * there.
	 */
	private int retryCount = 1 ;
	private final int MAX_RETRY_COUNT = 5;
	/**
	 * Starts CameraLinkingActivity with the chosen network plus the camera and previous Wi-Fi
	 * values received in this activity's own intent; this screen stays on the back stack.
	 */
	private void gotoConfig(String SSID,String Password,String Security){
		Intent intent = new Intent();
		intent.putExtra("SSID", SSID);
		intent.putExtra("Password", Password);
		intent.putExtra("Security", Security);
		intent.putExtra("CAMERA_ID", cameraIdStr);
		intent.putExtra("CAMERA_CODE", cameraCodeStr);
		intent.putExtra("oldWifiId", oldWifiId);
		intent.putExtra("oldWifiStatus", oldWifiStatus);
		intent.setClass(getApplicationContext(), CameraLinkingActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Codes 0 to 4 each get their own label, while 5 and any other value share one fallback label;
	 * for example, code 3 gives "WPA-PSK /WPA2-PSK".
	 */
	private String convertWifiSecurity(int security){
		String str;
		switch(security){
		case 0:
			str = "无"; 
			break;
		case 1:
			str = "WEP";
			break;
		case 2:
			str = "WPA-PSK"; 
			break;
		case 3:
			str = "WPA-PSK /WPA2-PSK"; 
			break;
		case 4:
			str = "WPA2-PSK"; 
			break;
		case 5:
			str = "其它";
			break;
		default:
			str = "其它";
			break;
		}
		
		return str;
	}
}
