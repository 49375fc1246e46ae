/*
 * Passes the account and login session from the first two arguments to a WebSocket service through
 * an in-app broadcast that requires a permission. The action name is ignored.
 */
package com.ralviria.mobile.util;

import android.app.Activity;
import android.content.Intent;

import com.phonegap.api.Plugin;
import com.ralviria.bfyy.Manifest;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class WebSocketPlugin extends Plugin{

	private String TAG = WebSocketPlugin.class.getCanonicalName();
	Activity activity;
	
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		activity = this.cordova.getActivity();
		try {
			// Hand the account and session over to the WebSocket service by a broadcast kept inside the app
			Intent intent = new Intent();
			intent.setAction("WebSocketCService");
			intent.setPackage(activity.getPackageName());
			intent.putExtra("Account", data.getString(0));
			intent.putExtra("Loginsession", data.getString(1));
			activity.sendBroadcast(intent, Manifest.permission.JPUSH_MESSAGE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns null in every case, whether the broadcast was sent or a missing argument was
		// only printed.
		return null;
	}
}
