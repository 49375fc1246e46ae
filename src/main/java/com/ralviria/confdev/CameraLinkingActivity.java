/*
 * Drives the last step of camera Wi-Fi setup. A background task posts the chosen SSID, security
 * mode and password as an XML SET_WIFI_REQ to the camera's local HTTP endpoint, and a one-second
 * timer polls until the camera is confirmed online, the check fails, or time runs out. After a
 * successful write, the phone's earlier Wi-Fi state is restored; the poll then waits for the
 * hotspot named after the camera id to disappear and asks WsUtil for the device status. A handler
 * on the main thread advances the progress bar and opens CameraConfCompleteActivity with success
 * or failure. A CloseReceiver broadcast finishes this screen.
 */
package com.ralviria.confdev;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralviria.bfyy.R;
import com.ralviria.mobile.util.WsUtil;
import com.ralviria.mobile.util.XmlUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CameraLinkingActivity extends Activity{

    /**
     * Endpoint that receives the Wi-Fi settings; a system property overrides the default.
     */
    String httpUrl = System.getProperty("bfyy.device", "http://192.168.0.1:8888/wifi");

    /**
     * A new client is created on each task run and held only in this field.
     */
    HttpClient httpclient;
    
    private ProgressBar progressBar;
    private TextView progress_tip;
    private Button reconf_btn;
    
    /**
     * Counts timer ticks; the handler sets the bar from this value before incrementing it, so the
     * bar shows one less than the number of ticks handled.
     */
    private int progressValue = 0; // 进度条值

    private ImageButton bckBtn;

    /**
     * These codes are returned by CameraLinkTask and stored in currenConfStatus; success means the
     * camera answered HTTP 200 with Result 0.
     */
    private final String SET_WIFI_SUCCESS = "0";// 写入配置成功
    private final String SET_WIFI_FALSE = "1";// 写入配置失败
    private final String SET_WIFI_ERROR = "2";// 写入配置出错

    private String cameraIdStr;

    /**
     * Network id and Wi-Fi state from before setup, passed in by the caller; a status of 0 means
     * Wi-Fi was off, and it is turned off again after a successful write.
     */
    private int oldWifiId = -1;
    private int oldWifiStatus = 1;

    private WifiManager wifiManager = null;
    
    /**
     * At one tick per second, 180 ticks is the three-minute limit after which the handler reports
     * failure.
     */
    private final int MAX_TIME = 180; // 3分钟
    
    /**
     * Floor on progress before a still-visible hotspot counts as failure; the bar lags the ticks,
     * so the earliest failure comes around the 53rd tick.
     */
    private final int MIN_TIME = 50;
    
    private String cameraCodeStr;
    
    // 当前配置状态 成功-失败-连接出错
    private String currenConfStatus = SET_WIFI_ERROR;
    
    private CloseReceiver closeReceiver;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_linking);
        
        closeReceiver = new CloseReceiver();
        IntentFilter intentFilter = new IntentFilter("com.ralviria.CloseReceiver");
        // Registered so that a close broadcast from the result screen finishes this activity; it
        // is unregistered in onDestroy.
        registerReceiver(closeReceiver, intentFilter);
        
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        
        String ssid;
        String password;
        String securityMode;
        Intent intent = getIntent();
        cameraIdStr = intent.getStringExtra("CAMERA_ID");
        cameraCodeStr = intent.getStringExtra("CAMERA_CODE");
        oldWifiId = intent.getIntExtra("oldWifiId", -1);
        oldWifiStatus = intent.getIntExtra("oldWifiStatus", 1);
        
        bckBtn = (ImageButton)findViewById(R.id.btn_bck);
        bckBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        reconf_btn = (Button)findViewById(R.id.reconf_btn);
        reconf_btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        progress_tip = (TextView) findViewById(R.id.progress_tip);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // The maximum equals MAX_TIME, so each tick moves the bar one step.
        progressBar.setMax(MAX_TIME);
        
        ssid = intent.getStringExtra("SSID");
        password = intent.getStringExtra("Password");
        securityMode = intent.getStringExtra("Security");
        // The POST runs off the main thread while polling starts a second later; until the task
        // reports success, each poll only sends a progress tick.
        new CameraLinkTask().execute(ssid,password,securityMode);
        
        timer.schedule(task, 1000, 1000);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled Timer cannot be rescheduled, so this instance stops polling for good.
        timer.cancel();
        unregisterReceiver(closeReceiver);
    }
    
    Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            
            // A what of 1 comes from WsUtil.getDeviceStatus and means the camera is online; -99 is
            // the hotspot-still-present failure; any other value, including the default -1, counts
            // as a plain tick.
            if(msg.what==1 ){
                // The timer is stopped before the result screen opens; this activity stays open
                // until that screen's close broadcast arrives.
                timer.cancel();
                progressBar.setProgress(progressBar.getMax());
                Intent  intent = new Intent();
                intent.putExtra("isSuccess", true);
                intent.putExtra("CAMERA_ID", cameraIdStr);
                intent.putExtra("CAMERA_CODE", cameraCodeStr);
                intent.setClass(getApplicationContext(), CameraConfCompleteActivity.class);
                startActivity(intent);
            }else if(msg.what==-99){
                timer.cancel();
                progressBar.setProgress(progressBar.getMax());
                Intent  intent = new Intent();
                intent.putExtra("isSuccess", false);
                intent.putExtra("CAMERA_ID", cameraIdStr);
                intent.putExtra("CAMERA_CODE", cameraCodeStr);
                intent.setClass(getApplicationContext(), CameraConfCompleteActivity.class);
                startActivity(intent);
            }else{
                // Example: on the 180th tick the bar is set to 179 and progressValue becomes 180,
                // which reaches MAX_TIME and opens the failure screen.
                progressBar.setProgress(progressValue++);
                
                if(progressValue>=MAX_TIME){
                    timer.cancel();
                    Intent  intent = new Intent();
                    intent.putExtra("isSuccess", false);
                    intent.putExtra("CAMERA_ID", cameraIdStr);
                    intent.putExtra("CAMERA_CODE", cameraCodeStr);
                    intent.setClass(getApplicationContext(), CameraConfCompleteActivity.class);
                    startActivity(intent);
                }
            }
            
            super.handleMessage(msg);
        };
    };
    
    Timer timer = new Timer();
    TimerTask task = new TimerTask() {

        @Override
        public void run() {
            // Runs on the Timer thread, so it only works out a code and leaves the UI work to the
            // handler.
            Message message = new Message();
            message.what = -1;
            
            try {
                // Nothing is checked until CameraLinkTask records a successful write. After that,
                // any device status other than 1 or -99 is handled as another tick, so polling
                // continues.
                if(currenConfStatus.equals(SET_WIFI_SUCCESS)){
                    // 检测摄像机热点是否存在
                    if(!checkAPExist(cameraIdStr)){
                        // 热点已经不存在，检测摄像机状态如果在线，配置成功。
                        message.what = WsUtil.getDeviceStatus(cameraIdStr);
                    }else{
                        if(progressBar.getProgress()>MIN_TIME){// 热点仍存在且已超过最短等待时间，配置失败
                            message.what = -99;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A message is sent on every tick, even after an exception, so the bar keeps moving
            // toward the timeout.
            handler.sendMessage(message);
        }
    };
    
    /**
     * 检测soft ap Wifi网络是否存在
     */
    private boolean checkAPExist(String SSID){
        boolean result = false;
        try {
            // startScan only requests a scan; getScanResults returns the latest results available,
            // which may be older than this request.
            wifiManager.startScan();
            ArrayList<ScanResult> list = (ArrayList<ScanResult>) wifiManager.getScanResults();
            if(list!=null && list.size()>0){
                for(int i = 0; i< list.size(); i++){
                    ScanResult scanResult = list.get(i);
                    // The camera id must match the SSID exactly, including case.
                    if(scanResult.SSID.equals(SSID)){
                        result = true;
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure returns false, which counts as the hotspot being gone and sends the poll
            // on to the device status check.
            e.printStackTrace();
        }
        return result;
    }
    
    // 转义XML特殊字符
    private static String escapeXml(String value){
        if(value == null){
            return value;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    private class CameraLinkTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            progress_tip.setText("正在写入配置...");
            super.onPreExecute();
        }
        
        @Override
        protected String doInBackground(String... params) {
            // Starts as failure; becomes success only on HTTP 200 with Result 0, and any exception
            // turns it into the error code.
            String result = SET_WIFI_FALSE;
            String ssid = params[0];
            String password = params[1];
            String securityMode = params[2];
            String setwifi = "";
            // The IP, mask, gateway and DNS elements are sent empty, with both Configure flags set
            // to 0.
            setwifi = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                    + "<SET_WIFI_REQ>"
                    + "<SSID>" + escapeXml(ssid) + "</SSID>"
                    + "<Security>" + escapeXml(securityMode) + "</Security>"
                    + "<Password>" + escapeXml(password) + "</Password>"
                    + "<ConfigureIPv4>0</ConfigureIPv4>"
                    + "<IP></IP><Mask></Mask>"
                    + "<Gateway></Gateway>"
                    + "<ConfigureDNS>0</ConfigureDNS>"
                    + "<DNS></DNS>"
                    + "<BackupDNS></BackupDNS>"
                    + "</SET_WIFI_REQ>";
            try {
                HttpPost httpRequest = new HttpPost(httpUrl);
                // UTF-8 matches the encoding declared in the XML header.
                StringEntity myEntity = new StringEntity(setwifi,"UTF-8");
                httpRequest.addHeader("Content-Type", "text/xml");
                httpRequest.setEntity(myEntity);
                httpclient = new DefaultHttpClient();
                
                HttpResponse httpResponse = httpclient.execute(httpRequest);
                // Any other status keeps the failure code, which shows the read-failure message.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String strResult = EntityUtils.toString(httpResponse.getEntity());
                    System.out.println("setWIFIRes:"+strResult);
                    
                    // A missing Result element makes toString throw, and the catch turns that into
                    // SET_WIFI_ERROR.
                    Map<String, Object> map = XmlUtils.Dom2Map(strResult);
                    String resultStr = map.get("Result").toString();
                    if(resultStr.equalsIgnoreCase("0")){
                        result = SET_WIFI_SUCCESS;
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
                result = SET_WIFI_ERROR;
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            
            // Only success is stored in currenConfStatus, and that is what lets the timer start
            // checking the hotspot and the device status.
            if(result.equals(SET_WIFI_SUCCESS)){
                currenConfStatus = result;
                
                progress_tip.setText("正在接入网络...");
                
                // 恢复输入配置前的网络
                try {
                    // A saved status of 0 means Wi-Fi was off before setup, so it is turned off
                    // again; otherwise the earlier network is reselected, and enableNetwork's true
                    // argument disables the other networks.
                    if (oldWifiStatus == 0) {
                        wifiManager.setWifiEnabled(false);
                    } else {
                        wifiManager.enableNetwork(oldWifiId, true);
                        wifiManager.saveConfiguration();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(result.equals(SET_WIFI_ERROR)){
                // Error and failure end the same way and differ only in the message: the bar is
                // filled and hidden, the reconfigure button is shown, and polling stops.
                progressBar.setProgress(progressBar.getMax());
                progressBar.setVisibility(View.INVISIBLE);
                reconf_btn.setVisibility(View.VISIBLE);
                progress_tip.setText("写入配置失败，请重新选择网络");
                timer.cancel();
            }else{
                progressBar.setProgress(progressBar.getMax());
                progressBar.setVisibility(View.INVISIBLE);
                reconf_btn.setVisibility(View.VISIBLE);
                progress_tip.setText("读取配置失败，请重新选择网络");
                timer.cancel();
            }
        }
    }

    public class CloseReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // CameraConfCompleteActivity sends this broadcast when the user leaves the result
            // screen, so this screen closes too.
            finish();
        }
    }
}
