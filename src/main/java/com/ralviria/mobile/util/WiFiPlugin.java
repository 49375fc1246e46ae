/*
 * For "queryWifi", returns the last Wi-Fi scan as a JSON array of objects holding BSSID,
 * frequency, level, a security code and SSID. It returns the string "WIFI_STATE_DISABLED" when
 * Wi-Fi is not enabled, and null for any other action. The static context is refreshed from the
 * application context on every call.
 */
package com.ralviria.mobile.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.phonegap.api.Plugin;

import java.util.List;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WiFiPlugin extends Plugin {
	public static Context context;
	@SuppressLint("NewApi")
	@Override
	public PluginResult execute(String action, JSONArray data, String callback) {		
		context = ctx.getApplicationContext();

		PluginResult result = null;

		if ("queryWifi".equals(action)) {
			
			WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			if (wifimanager.getWifiState()!= WifiManager.WIFI_STATE_ENABLED) {
				result = new PluginResult(Status.OK, "WIFI_STATE_DISABLED");
				return result;
		    }

			// * 获取的WIFI列表
			List<ScanResult> list = wifimanager.getScanResults();
			JSONArray array = new JSONArray();
			for (ScanResult res : list) {
				JSONObject o = new JSONObject();
				try {
					o.put("BSSID", res.BSSID);
					o.put("frequency", res.frequency);
					o.put("level", res.level);
					// The security code is a string: empty capabilities give 0, WEP gives 1,
					// WPA-PSK only gives 2, both WPA-PSK and WPA2-PSK give 3, WPA2-PSK only gives
					// 4, and anything else gives 5. WEP is checked first, so a network listing
					// both WEP and WPA gets 1, while "[WPA2-PSK-CCMP][ESS]" gives 4.
					if (res.capabilities.isEmpty()) {
						o.put("capabilities", "0");
					} else if(res.capabilities.contains("WEP")){
						o.put("capabilities", "1");
					}else{
						boolean wpa = res.capabilities.contains("WPA-PSK");
						boolean wpa2 =  res.capabilities.contains("WPA2-PSK");
						if(!wpa && !wpa2){
							o.put("capabilities", "5");
						}else if(wpa && wpa2){
							o.put("capabilities", "3");
						}else if(wpa){
							o.put("capabilities", "2");
						}else{
							o.put("capabilities", "4");
						}
					}
					o.put("SSID", res.SSID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				array.put(o);
			}

			result = new PluginResult(Status.OK, array);
		}
		return result;
	}
}
