/*
 * Hosts the app's web page UI and links it to native services and device libraries. onCreate
 * starts the WebSocket and Bridge background services, registers a permission-guarded receiver for
 * pushed messages, and initializes the device client libraries on a worker thread. It also
 * prepares the storage folders and database and loads the local start page. Native callbacks and
 * pushed broadcasts are turned into JavaScript statements passed to sendJavascript. Recording
 * history is fetched by connecting to a camera, asking for a file page once the device reports
 * type 0 / param 2, caching each listed file per device id, and sending at most ten in-range files
 * per batch.
 */
package com.ralviria.bfyy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.baidu.mapapi.MapActivity;
import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.IGetOrganizationListener;
import com.dh.mm.android.client.NetEventListener;
import com.ralviria.bfyy.ryht.BridgeService;
import com.ralviria.bfyy.websocket.WebSocketCService;
import com.ralviria.mobile.util.WsUtil;
import com.ralviria.mobile.util.XmlUtils;
import com.zendetro.jszx.GlobalApplication;
import com.zendetro.mobile.util.ToastActivity;
import com.zendetro.mobile.util.ToastHandler;
import com.zendetro.ubap.UbapAgent;
import com.mm.android.tplayer.INetStatisticsListener;

import dh.android.protocol.dssprotocol.DHCFLDeviceStatusRequest;
import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import object.p2pipcam.nativecaller.NativeCaller;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.videolan.vlc.Util;

public class MainActivity extends MapActivity implements ToastActivity, BridgeService.PlayBackTFInterface, BridgeService.IpcamClientInterface, IGetOrganizationListener, INetStatisticsListener, NetEventListener {
	
	/**
	 * Only this action is added to the receiver's filter in onCreate, so onReceive sees no other
	 * action.
	 */
	public static final String MY_NOTIFICATION_ACTION = "MY_NOTIFICATION_ACTION";
	
	private static String TAG = MainActivity.class.getCanonicalName();
	/**
	 * Both media folders are created in onCreate when missing.
	 */
	public final static String IMG_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/189eys/pictures";
	public final static String VIDEO_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/189eys/videos";
	/**
	 * Set in onCreate to the app data directory plus databases/pinganyun.db; null before that.
	 */
	public static String DB_PATH;
	/**
	 * Assigned in onCreate and cleared first thing in onDestroy, so it is null before creation and
	 * after destruction.
	 */
	public static MainActivity mainActivity;
	private ToastHandler toastHandler;
	/**
	 * Page number and page size passed with each SD card file list request in handler; both must
	 * be non-null by then, since unboxing a null Integer throws NullPointerException.
	 */
	public Integer pageindex;
	public Integer pageFileNum;
	/**
	 * Inclusive bounds compared with the number parsed from the first 12 characters of each record
	 * file name.
	 */
	public long startTime;
	public long endTime;
	/**
	 * Each message's obj carries a device id; handling it asks the native layer for one page of SD
	 * card record files, which then arrive one file per call in callBackRecordFileSearchResult.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			String did = (String)msg.obj;
			NativeCaller.PPPPGetSDCardRecordFileList(did, pageindex, pageFileNum); 
		}
		
	};
	
	/**
	 * android activity入口函数.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//--------------------------------------UBAP应用检测--------------------------------------------------
		UbapAgent.setDebug(true);
		UbapAgent.loadProperties(getApplicationContext());
		UbapAgent.updateOnlineConfig(getApplicationContext());
		//--------------------------------------UBAP应用检测--------------------------------------------------
		
		//----------------------------websocket 服务启动-----------------------------------------------
		Intent newIntent =new Intent(this,WebSocketCService.class);
	   
	    //启动后台服务
	    startService(newIntent);
	    
	    //注册消息接收器
	    IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MY_NOTIFICATION_ACTION);
		// With a broadcast permission given, only senders holding that permission can deliver to
		// receiver; the registration is undone in onDestroy.
		registerReceiver(receiver, intentFilter, Manifest.permission.JPUSH_MESSAGE, null);
		//注册网络状态监听
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(new PhoneChangedStateListener(this), PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		//------------------------------websocket服务启动----------------------------------------------
		
		DB_PATH = getApplicationContext().getApplicationInfo().dataDir + "/databases/pinganyun.db";
		
		Log.i("", "appview width height : " + appView.getHeight() + "/" + appView.getWidth());
		initResourceMap();
		super.setIntegerProperty("splashscreen", R.drawable.splash);
		super.loadUrl("file:///android_asset/www/pages/load.html", 30000);
		
		// 启动数据交互服务
		Intent intent = new Intent();
		intent.setClass(this, BridgeService.class);
		startService(intent);
		
		// Native setup runs off the UI thread in a fixed order, with a 3000 ms pause after network
		// detection before Init; any exception is caught and dropped without a log.
		new Thread(){  
			  @Override  
			  public void run() {   
			      try {   
			    	  DHClientManager.init(getPackageName());
			    	  DHClientManager.setNetStatisticsListener(MainActivity.this);
			    	  NativeCaller.PPPPInitial(
								"EFGBFFBJKDJBGNJBEBGMFOEIHPNFHGNOGHFBBOCPAJJOLDLNDBAHCOOPGJLMJGLKAOMPLMDIOLMFAFCJJPNEIGAM");
						NativeCaller.PPPPNetworkDetect();
						Thread.sleep(3000);
						NativeCaller.Init();
			      } catch (Exception e) {  
			      }  
			  } 
	    }.start();
		
	    toastHandler = new ToastHandler(this);
	    
	    //生成文件目录
	    File file = new File(MainActivity.IMG_PATH);
		if (!file.exists())
			file.mkdirs();
		file = new File(MainActivity.VIDEO_PATH);
		if (!file.exists())
			file.mkdirs();
		
		//初始化数据库
		DbUtil.initDb();
		mainActivity = this;
		
		// 得到安卓通知栏的intent
		Intent i = getIntent();
		// 0 is the default when the extra is absent, so a launch without a notification id stores
		// nothing; otherwise id, content and extra are persisted with a synchronous commit.
		int notificationId = i.getIntExtra("notificationId", 0);
		String notificationContent = i.getStringExtra("notificationContent");
		String extra = i.getStringExtra("extra");
		
		Log.d("MainActivity","从通知栏打卡应用时的参数: " + notificationId + "  " + notificationContent + "   " + extra);
		
		if (0 != notificationId){
			SharedPreferences sharedPrefs = getSharedPreferences("notification_preferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt("notificationId", notificationId);
			editor.putString("notificationContent", notificationContent);
			editor.putString("extra", extra);
			editor.commit();
		}
		
		// 适应不同的屏幕
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    // Raises the web view's minimum size to the full display in pixels.
	    this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
	    appView.setMinimumWidth(outMetrics.widthPixels);
	    appView.setMinimumHeight(outMetrics.heightPixels);
	    
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	 }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    }
    
	/**
	 * Creates the application-wide name-to-resource-id map if absent, then puts fixed entries;
	 * calling again overwrites the same keys.
	 */
	private void initResourceMap() 
	{
		GlobalApplication phoneApp = (GlobalApplication) this.getApplication();
		if (phoneApp.resourceMap == null)
			phoneApp.resourceMap = new HashMap<String, Integer>();
		phoneApp.resourceMap.put("preview_view", R.id.preview_view);
		phoneApp.resourceMap.put("beep", R.raw.beep);
		phoneApp.resourceMap.put("code_main", R.layout.code_main);
		phoneApp.resourceMap.put("viewfinder_view", R.id.viewfinder_view);
		phoneApp.resourceMap.put("viewfinder_mask", R.color.viewfinder_mask);
		phoneApp.resourceMap.put("result_view", R.color.result_view);
		phoneApp.resourceMap.put("viewfinder_frame", R.color.viewfinder_frame);
		phoneApp.resourceMap.put("viewfinder_laser", R.color.viewfinder_laser);
		phoneApp.resourceMap.put("possible_result_points", R.color.possible_result_points);
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 1 is the one onOptionsItemSelected handles by finishing the activity.
		menu.add(Menu.NONE, 1, Menu.NONE, "退出").setIcon(android.R.drawable.ic_menu_revert);
		return true;
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean state = true;
		// Only the first event of a held key (repeat count 0) is forwarded to the page as a
		// document event, and state stays true so the default handling, which would close the
		// activity on back, does not run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			appView.loadUrl("javascript:cordova.fireDocumentEvent('backbutton');");
	    }
		else if ((keyCode == KeyEvent.KEYCODE_MENU) && event.getRepeatCount() == 0) {
			appView.loadUrl("javascript:cordova.fireDocumentEvent('menubutton');");
	    }
		else
			state = super.onKeyDown(keyCode, event);
		return state;
	}
	
	@Override
	public ToastHandler getToastHandler() {
		return toastHandler;
	}
	
	@Override
	public void onDestroy() {
		mainActivity = null;
		//销毁vlc
		try {
			// Failure is logged and teardown continues.
			Util.getLibVlcInstance().destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent();
		intent.setClass(this, BridgeService.class);
		stopService(intent);
		UbapAgent.exitApp(this);
		
		//销毁消息接收器
		unregisterReceiver(receiver);
		
		super.onDestroy();
	}
	
	/**
	 * 测试登录webservice
	 */
	private void testWs() {
		try {
			//登录请求
			JSONObject loginJaon = new JSONObject();
			JSONObject jsonObject1 = new JSONObject();
			jsonObject1.put("value","demo_user");
			jsonObject1.put("type","string");
			JSONObject jsonObject2 = new JSONObject();
			jsonObject2.put("value","<PASSWORD>");
			jsonObject2.put("type","string");
			JSONObject jsonObject3 = new JSONObject();
			jsonObject3.put("value","1.0");
			jsonObject3.put("type","string");
			JSONObject jsonObject4 = new JSONObject();
			jsonObject4.put("account",jsonObject1);
			jsonObject4.put("password",jsonObject2);
			jsonObject4.put("version",jsonObject3);
			loginJaon.put("userLoginReq",jsonObject4);
			Map<String, Object> loginRes = WsUtil.callWs("http://203.0.113.10:9000/services/MobileService", "http://www.mobileservices.example/ns1MobileServices/", "userLogin", 110, loginJaon, "");
			@SuppressWarnings("unchecked")
			String loginSession = (String)((Map<String, Object>)((Map<String, Object>) loginRes.get("Body")).get("userLoginRes")).get("loginSession");
			System.out.println(loginRes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void callBackRecordFileSearchResult(String did,
			String filename, int size, int recordcount,
			int pagecount, int pageindex, int pagesize, int bEnd) {
		Log.d("info", "CallBack_RecordFileSearchResult did: " + did + " filename: " + filename +" size: " + size + " recordcount :" + recordcount +
				"pagecount: " + pagecount + "pageindex:" + pageindex + "pagesize: " + pagesize
				+"bEnd:" + bEnd);
		// Every reported file is appended to the device's cache, whether or not it is sent; only
		// while fewer than 10 have been sent in this batch is pos advanced and the file checked
		// against the time window.
		List<RyhtFileInfo> fileList = ryhtHistoryMap.get(did);
		if(fileList == null){
			fileList = new ArrayList<RyhtFileInfo>();
		}
		RyhtFileInfo fileInfo = new RyhtFileInfo();
		fileInfo.fileName = filename;
		fileInfo.size = size;
		fileList.add(fileInfo);
		ryhtHistoryMap.put(did, fileList);
		// The first 12 characters must be digits: a shorter or non-numeric name throws, after the
		// file is already cached. Example: a name starting 000000000150 gives 150, sent when
		// startTime <= 150 <= endTime.
		long f = Long.valueOf(filename.substring(0, 12));
		if(this.sentCount<10){
			pos++;
			if(f >= startTime && f <= endTime){
				StringBuffer statement = new StringBuffer();
				statement.append("getRYHTFile(").append(JSONObject.quote(filename)).append(",")
					.append(size).append(",").append(recordcount).append(");");
				sendJavascript(statement.toString());
				sentCount++;
			}
		}
	}
	
	/**
	 * sentCount counts files sent in the current batch (cap 10); pos is the index into the cached
	 * list of the next file to examine; both are shared with getRYHTHistoryFile.
	 */
	private int sentCount = 0;
	// 历史文件缓存
	private int pos = 0;
	/**
	 * Device id to file list; the shown code only adds entries, so once a device has a list,
	 * getRYHTHistoryFile replays it instead of querying the device.
	 */
	private Map<String, List<RyhtFileInfo>> ryhtHistoryMap = new HashMap<String, List<RyhtFileInfo>>();

	@Override
	public void callBackUserParams(String did, String user1, String pwd1,
			String user2, String pwd2, String user3, String pwd3) {
	}

	@Override
	public void CameraStatus(String did, int status) {
	}
	
	/**
	 * 获取历史文件：无缓存时连接设备查询，否则从缓存中分批发送给页面
	 */
	public void getRYHTHistoryFile(String did, String username, String password, boolean fromFirst){
		// With no cache, counters reset and this activity registers for bridge callbacks before
		// connecting, so results flow through BSMsgNotifyData, handler and
		// callBackRecordFileSearchResult.
		List<RyhtFileInfo> fileList = ryhtHistoryMap.get(did);
		if(fileList == null){
			pos = 0;
			sentCount = 0;
			BridgeService.setIpcamClientInterface(this);
			BridgeService.setPlayBackTFInterface(this);
			NativeCaller.Init();
			NativeCaller.StartPPPP(did, username, password);
		}else{
			if(fromFirst) pos = 0;
			sentCount = 0;
			// Example: 25 cached files all in range; fromFirst true sends 0-9 and leaves pos 10,
			// the next call with false sends 10-19, then 20-24, and a further call sends nothing.
			while(sentCount< 10 && pos<fileList.size()){
				RyhtFileInfo fileInfo = fileList.get(pos);
				pos++;
				long f = Long.valueOf(fileInfo.fileName.substring(0, 12));
				if(f >= startTime && f <= endTime){
					StringBuffer statement = new StringBuffer();
					statement.append("getRYHTFile(").append(JSONObject.quote(fileInfo.fileName)).append(",")
						.append(fileInfo.size).append(",").append(fileList.size()).append(");");
					sendJavascript(statement.toString());
					sentCount++;
				}
			}
		}
	}
	
	@Override
	public void BSSnapshotNotify(String did, byte[] bImage, int fileSize) {}

	@Override
	public void BSMsgNotifyData(String did, int type, int param) {
		// Only type 0 with param 2 triggers the file list request; the request is posted to
		// handler rather than made here, so it runs on the handler's looper thread.
		if (type == 0x00) {
			if (param == 2)
			{
				
				Message msg = new Message();
				msg.obj = did;
				handler.sendMessage(msg);
			}
				
		}
	}

	@Override
	public void onSendDataLength(long dataLength) {
		
	}

	@Override
	public void onRecieveDataLength(long dataLength) {
		
	}

	@Override
	public int onGetOrganizationProgress(int arg0, int arg1, int arg2,
			int arg3) {
		return 0;
	}

	@Override
	public void deviceGPS(String arg0, long arg1, long arg2) {
		
	}

	@Override
	public void deviceStatusChange(String arg0, int arg1) {
		// Logs under the device id as tag; the second argument is true only when the status equals
		// DEVICE_STATUS_ONLINE.
		Log.e(arg0, "changePreviewDeviceStatus('" + arg0 + "', " 
			+ (arg1 == DHCFLDeviceStatusRequest.DEVICE_STATUS_ONLINE)
			+ ");");
	}

	@Override
	public int disconnect() {
		return 0;
	}

	@Override
	public void funMessage(int arg0, String arg1, String arg2, String arg3,
			String arg4) {
		
	}

	@Override
	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> arg0) {
		
	}

	@Override
	public void pictureData(String arg0, int arg1, ByteBuffer arg2) {
		
	}

	@Override
	public int reconnect() {
		return 0; 
	}

	// 转义SQL字符串中的单引号
	private static String sqlEscape(String value) {
		// Doubles single quotes so a value stays inside a quoted SQL literal, e.g. it's becomes
		// it''s.
		return value == null ? null : value.replace("'", "''");
	}

	// 将值转换为JavaScript字面量：数字与布尔值原样输出，其余作为字符串
	private static String jsValue(String value) {
		try {
			// Example: "42" yields 42 and "true" yields true as bare literals; "ok" or "null"
			// parse to non-number values and end up quoted, as does any text that fails to parse.
			Object v = new JSONTokener(value).nextValue();
			if (v instanceof Number || v instanceof Boolean) {
				return String.valueOf(v);
			}
		} catch (JSONException e) {
		}
		return JSONObject.quote(value);
	}
	
    // 应用接收到消息后，更改ui
    BroadcastReceiver receiver = new BroadcastReceiver(){    
                
                 //广播接受者，接收次广播后，自动调用此方法  
                 @Override    
                 public void onReceive(Context context, Intent intent) {    
                    if (intent.getAction().equals(MY_NOTIFICATION_ACTION)){
                    	Log.i(TAG, "--------------MY_NOTIFICATION_ACTION-----------------");
                    	
                    	String xml = intent.getStringExtra("XML");
                    	
                    	try {
							// The XML extra is parsed to a map; MessageType picks the page call,
							// and MessageData supplies DevID (and ExeResult for P06); a missing
							// key throws and is caught below, so no page call is made.
							Map<String, Object> map = XmlUtils.Dom2Map(xml);
							String MessageType = map.get("MessageType").toString();
							Map<String, Object> MessageData = (Map<String, Object>)map.get("MessageData");
							if(MessageType.equals("P00")){
								// P00 stores the message from the intent extras under a fresh
								// UUID; a null extra is escaped to null and appended by
								// StringBuffer as the text null.
								String id = UUID.randomUUID().toString();
								StringBuffer sql = new StringBuffer();
							    String account = intent.getStringExtra("account");
								String msgtitle = intent.getStringExtra("msgtitle");
								String msgcontent = intent.getStringExtra("msgcontent");
								String url = intent.getStringExtra("url");
								//消息格式如左：id, account:用户帐号, msgtitle:消息标题, msgcontent:消息内容, url:消息超链接
								sql.append("insert into MSG (id, account, msgtitle, msgcontent, url) values ('").
								append(id).append("','").append(sqlEscape(account)).append("','").append(sqlEscape(msgtitle)).append("','").append(sqlEscape(msgcontent)).append("','")
								.append(sqlEscape(url)).append("')");
								Log.i("LISE", sql.toString());
								DbUtil.execMySQL(sql.toString());
								//触发事件
								sendJavascript("gotoSysMsgList()");
							}else if(MessageType.equals("P01")){
								// 不做处理
							}else if(MessageType.equals("P02")){
								String DevID = MessageData.get("DevID").toString();
								//触发事件
								sendJavascript("gotoHisEventList("+JSONObject.quote(DevID)+")");
							}else if(MessageType.equals("P03")){
								//触发事件
								sendJavascript("gotoIndex()");
							}else if(MessageType.equals("P04")){
								//触发事件
								sendJavascript("gotoIndex()");
							}else if(MessageType.equals("P05")){
								String DevID = MessageData.get("DevID").toString();
								//触发事件
								sendJavascript("gotoLocalStoreStatus("+JSONObject.quote(DevID)+")");
							}else if(MessageType.equals("P06")){
								String DevID = MessageData.get("DevID").toString();
								String ExeResult = MessageData.get("ExeResult").toString();
								//触发事件
								sendJavascript("devUpgradeResult("+JSONObject.quote(DevID)+","+jsValue(ExeResult)+")");
							}else if(MessageType.equals("P07")){
								String DevID = MessageData.get("DevID").toString();
								//触发事件
								sendJavascript("gotoLocalStoreStatus("+JSONObject.quote(DevID)+")");
							}else if(MessageType.equals("P08")){
								String DevID = MessageData.get("DevID").toString();
								//触发事件
								sendJavascript("gotoLocalStoreStatus("+JSONObject.quote(DevID)+")");
							}
						} catch (Exception e) {
							// Any parsing or lookup failure is only logged; P01 and unknown types
							// likewise trigger nothing.
							e.printStackTrace();
						}
                    }    
                 }    
        };    
}
