/*
 * Joins the phone to a camera's open Wi-Fi hotspot, whose SSID is the camera ID from the launching
 * intent, and then offers to open CameraWIFIConfActivity. onCreate records whether Wi-Fi was on
 * and which network was connected, turns Wi-Fi on if needed, and starts an APConnectTask. Each
 * task scans for the SSID on a background thread, joins it as an open network if the phone is not
 * already on it, and hands a status code to onPostExecute on the UI thread. Failed attempts chain
 * new tasks until MAX_RETRY_COUNT is reached. onDestroy puts Wi-Fi back into the recorded state.
 */
package com.ralviria.confdev;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralviria.bfyy.R;

import java.util.ArrayList;

/**
 * 连接摄像机热点
 * @ClassName: SoftApLinkActivity 
 * 
 */
public class SoftApLinkActivity extends Activity {

	private WifiManager wifiManager = null;
	/**
	 * Stays -1 when Wi-Fi was off at start, because there was no connection to remember; otherwise
	 * onDestroy re-enables it and it is passed to the next screen.
	 */
	private int oldWifiId = -1;
	/**
	 * 1 means Wi-Fi was already on, and 0 means onCreate had to switch it on. onDestroy checks for
	 * 0 to decide between turning Wi-Fi off and reconnecting oldWifiId.
	 */
	private int oldWifiStatus = 1;//之前wifi是否开启
	
	private ImageButton bckBtn;
	private Button confDevBtn;
	private LinearLayout manualCof;
	private TextView manualCofTip;
	private TextView tipsTv;
	private TextView  devID;
	private ImageView power_tip;
	private LinearLayout linkedTips;
	
	/**
	 * Serves both as the ID shown on screen and as the hotspot SSID that every task searches for.
	 */
	private String cameraIdStr;
	private String cameraCodeStr;

	/**
	 * Status codes returned by doInBackground; onPostExecute compares them with equals.
	 */
	private final String AP_CONNECTE_SUCCESS = "0";
	private final String AP_NOTEXIST = "1";
	private final String AP_CONNECTED_ERROR = "2";
	
	/**
	 * Flips on each manual re-search, so the two tip texts alternate.
	 */
	private boolean manualConFlag = false;
	
	/**
	 * Counts attempts in the current round, starting at 1. The failures raise it 1→2→3→4→5, so a
	 * round makes five attempts before the error text appears.
	 */
	private final int MAX_RETRY_COUNT = 5;
	private int retryCount = 1;
	
	private CloseReceiver closeReceiver;
	/** The search task last started; onResume starts none while it is still running. */
	private APConnectTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_camera);
		// Any broadcast of "com.ralviria.CloseReceiver" closes this screen. The receiver is
		// unregistered in onDestroy.
		closeReceiver = new CloseReceiver();
		IntentFilter filter = new IntentFilter("com.ralviria.CloseReceiver");
		registerReceiver(closeReceiver, filter);
		// 获取设备ID和初始密码
		readCameraParams();

		bckBtn = (ImageButton) findViewById(R.id.btn_bck);
		bckBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoftApLinkActivity.this.finish();
			}
		});

		// WIFI管理对象
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// 控件
		linkedTips = (LinearLayout) findViewById(R.id.linked_tip_ly);
		confDevBtn = (Button) findViewById(R.id.conf_dev_btn);
		tipsTv = (TextView) findViewById(R.id.tips);
	    devID = (TextView) findViewById(R.id.devID);
	    power_tip = (ImageView) findViewById(R.id.power_tip);
		manualCof = (LinearLayout)findViewById(R.id.manualCof);
		manualCofTip = (TextView)findViewById(R.id.manualCofTip);
		manualCofTip.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		manualCofTip.setClickable(true);
		manualCofTip.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent("android.settings.WIFI_SETTINGS"));
			}
		});
		
		devID.setText(cameraIdStr);

		// 开启WIFI
		if (!wifiManager.isWifiEnabled()) {
			oldWifiStatus = 0;//之前启动wifi没有开启
			wifiManager.setWifiEnabled(true);
		}else{   
	        WifiInfo oldWifi = wifiManager.getConnectionInfo();
	        oldWifiId = oldWifi.getNetworkId();
	        //保存之前的wifi连接信息
		}
		// onResume runs right after onCreate and sees this task unfinished, so it starts no second
		// search.
		task = new APConnectTask();
		task.execute(new String[] {cameraIdStr,cameraCodeStr});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(oldWifiStatus == 0){
			//恢复之前的状态
			wifiManager.setWifiEnabled(false);
		}else{
			//恢复之前的连接
	        wifiManager.enableNetwork(oldWifiId, true);
	        wifiManager.saveConfiguration();
		}
		
		unregisterReceiver(closeReceiver);
	}

	/**
	 * 从上一界面获取设备ID和初始密码
	 */
	private void readCameraParams() {
		Intent intent = this.getIntent();
		cameraIdStr = intent.getStringExtra("CAMERA_ID");
		cameraCodeStr = intent.getStringExtra("CAMERA_CODE");
	}
	
	/**
	 * Reads the SSID from params[0] and returns one of the three status codes. An AsyncTask runs
	 * only once, so every retry builds a new instance.
	 */
	private class APConnectTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			confDevBtn.setText("正在搜索设备...");
			confDevBtn.setBackgroundResource(R.drawable.btn_bg);
			linkedTips.setVisibility(View.INVISIBLE);
			power_tip.setVisibility(View.VISIBLE);
			confDevBtn.setTextColor(Color.rgb(85, 85, 85));
			// Clearing the listener keeps the button from doing anything while a search runs.
			confDevBtn.setOnClickListener(null);
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays the error code when the hotspot is found but joining it fails.
			String result = AP_CONNECTED_ERROR;
			// Only chained retries wait; a new round resets retryCount to 1 and starts at once.
			if (retryCount > 1) {
				// 重试前等待一秒
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(checkAPExist(params[0])){
				if(checkAPConnected(params[0])){
					result = AP_CONNECTE_SUCCESS;
				}else{
					// Clearing every allowed set and then setting KeyMgmt.NONE describes an open
					// network that needs no password.
					WifiConfiguration wifiConfiguration = new WifiConfiguration();
					wifiConfiguration.allowedAuthAlgorithms.clear();
					wifiConfiguration.allowedGroupCiphers.clear();
					wifiConfiguration.allowedKeyManagement.clear();
					wifiConfiguration.allowedPairwiseCiphers.clear();
					wifiConfiguration.allowedProtocols.clear();

					// WifiConfiguration expects a plain-text SSID in double quotes, so ID ABC
					// becomes "ABC" with the quotes included.
					wifiConfiguration.SSID = "\"" + params[0] + "\"";

					wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

					int apWifiId = wifiManager.addNetwork(wifiConfiguration);
					// Passing true disables the other configured networks, so the phone moves onto
					// the camera hotspot.
					boolean flag = wifiManager.enableNetwork(apWifiId, true);
					wifiManager.saveConfiguration();

					try {
						// Gives the phone three seconds to associate. Success then needs both a
						// true result from enableNetwork and a matching current SSID.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (flag && checkAPConnected(params[0])) {
						result = AP_CONNECTE_SUCCESS;
					}
				}
			}else{
				result = AP_NOTEXIST;
			}
			
			return result;
		}

		/**
		 * 检查目标AP是否已连接
		 * @param SSID
		 * @return
		 */
		private boolean checkAPConnected(String SSID) {
			boolean result = false;
		    try {  
		        WifiInfo currWifi = wifiManager.getConnectionInfo();
				String currSSID = currWifi.getSSID();
				// getConnectionInfo usually reports the SSID wrapped in quotes, so contains is
				// used rather than equals. Any current SSID that contains the ID counts as a
				// match.
				if (currSSID != null && currSSID.contains(SSID)) {
					result = true;
				}
		    } catch (Exception e) {  
		    	result = false;
		        e.printStackTrace();  
		    }   
			
			return result;
		}
		
		/**
		 * 检查热点是否存在
		 * @param SSID
		 * @return
		 */
		private boolean checkAPExist(String SSID){
			boolean result = false;
			
				try {
					// startScan only asks for a scan, so getScanResults may still return the
					// previous results. ScanResult.SSID has no quotes, so it is compared with
					// equals. Any exception gives false.
					wifiManager.startScan();
					ArrayList<ScanResult> list = (ArrayList<ScanResult>) wifiManager.getScanResults();
					if (null != list && list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							ScanResult scanResult = list.get(i);
							if (scanResult.SSID.equals(SSID)) {
								return true;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// On success the button forwards the ID, the code and the saved Wi-Fi state, so
			// CameraWIFIConfActivity can restore the original network.
			if(result.equals(AP_CONNECTE_SUCCESS)){
				linkedTips.setVisibility(View.VISIBLE);
				power_tip.setVisibility(View.INVISIBLE);
				tipsTv.setText("摄像机连接成功，可以进行配置了");
				tipsTv.setTextColor(Color.GREEN);
				confDevBtn.setText("开始配置摄像机");
				confDevBtn.setBackgroundResource(R.drawable.btn_bg_active);
				confDevBtn.setTextColor(Color.rgb(255, 255, 255));
				confDevBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent gotoIntent = new Intent();
						gotoIntent.putExtra("CAMERA_ID", cameraIdStr);
						gotoIntent.putExtra("CAMERA_CODE", cameraCodeStr);
						//把wifi相关信息传递到下一个界面
						gotoIntent.putExtra("oldWifiId", oldWifiId);
						gotoIntent.putExtra("oldWifiStatus", oldWifiStatus);
						gotoIntent.setClass(getApplicationContext(), CameraWIFIConfActivity.class);
						startActivity(gotoIntent);
					}
				});
			}else{
				// The last failure's code decides which message is shown; failures before that are
				// not shown.
				if(retryCount < MAX_RETRY_COUNT){
					//重试
					retryCount++;
					task = new APConnectTask();
					task.execute(new String[] {cameraIdStr,cameraCodeStr});
				}else{
					if(result.equals(AP_NOTEXIST)){
						//模块热点不存在
						tipsTv.setText("摄像机热点不存在，请确认指示灯闪烁或摄像机语音提示响");
						tipsTv.setTextColor(Color.RED);
						confDevBtn.setText("重新搜索");
						confDevBtn.setBackgroundResource(R.drawable.btn_bg_active);
						confDevBtn.setTextColor(Color.rgb(255, 255, 255));
						confDevBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Resets the round to five attempts. manualConFlag starts false,
								// so the first press shows the network-switching tip and the
								// second shows the manual-connect tip with the camera ID.
								retryCount = 1;
								if(manualConFlag){
									manualCofTip.setText("小贴士：试试手动连接摄像机热点:"+cameraIdStr);
									manualConFlag = false;
								}else{
									manualCofTip.setText("小贴士：三星手机用户请在设置-WLAN下关闭智能网络切换功能");
									manualConFlag = true;
								}
								task = new APConnectTask();
								task.execute(new String[] {cameraIdStr,cameraCodeStr});
							}
						});
					}else if(result.equals(AP_CONNECTED_ERROR)){
						tipsTv.setText("连接设备失败，请确认手机WLAN功能开启，重启设备后重新搜索。");
						tipsTv.setTextColor(Color.RED);
						confDevBtn.setText("重新搜索");
						confDevBtn.setBackgroundResource(R.drawable.btn_bg_active);
						confDevBtn.setTextColor(Color.rgb(255, 255, 255));
						confDevBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Same handler as for the missing hotspot; only the message above
								// differs.
								retryCount = 1;
								if(manualConFlag){
									manualCofTip.setText("小贴士：试试手动连接摄像机热点:"+cameraIdStr);
									manualConFlag = false;
								}else{
									manualCofTip.setText("小贴士：三星手机用户请在设置-WLAN下关闭智能网络切换功能");
									manualConFlag = true;
								}
								task = new APConnectTask();
								task.execute(new String[] {cameraIdStr,cameraCodeStr});
							}
						});
					}
				}
			}
			
			super.onPostExecute(result);
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// A finished task is replaced, for example after returning from the Wi-Fi settings opened
		// by manualCofTip. retryCount is not reset here, so if it is already 5, one failure leads
		// straight to the error text.
		if (task.getStatus() == AsyncTask.Status.FINISHED) {
			task = new APConnectTask();
			task.execute(new String[] {cameraIdStr,cameraCodeStr});
		}
	}
	
	
	/**
	 * Finishing here runs onDestroy, which restores the earlier Wi-Fi state and unregisters this
	 * receiver.
	 */
	public class CloseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			SoftApLinkActivity.this.finish();
		}

	}
}
