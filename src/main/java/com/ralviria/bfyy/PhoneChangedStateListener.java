/*
 * Shows a toast whenever the mobile data connection state changes: short for disconnected, long
 * for connecting and connected; suspended and other states show nothing. MainActivity registers it
 * with LISTEN_DATA_CONNECTION_STATE.
 */
package com.ralviria.bfyy;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

/**
 * 手机网络状态监听
 */
public class PhoneChangedStateListener extends PhoneStateListener {
	
	/**
	 * The context passed in (the activity in MainActivity), used only to show toasts.
	 */
	private Context context;
	
	public PhoneChangedStateListener(Context context) {
		this.context = context;
	}
	
	 @Override public void onDataConnectionStateChanged(int state) {
		 super.onDataConnectionStateChanged(state);
		 //状态包括：DATA_DISCONNECTED、DATA_CONNECTING、DATA_CONNECTED、DATA_SUSPENDED
		 if (state == TelephonyManager.DATA_DISCONNECTED){
			 Toast.makeText(context,"当前无网络连接",Toast.LENGTH_SHORT).show();
		 }
		 else if (state ==TelephonyManager.DATA_CONNECTING){
			 Toast.makeText(context,"网络连接中……",Toast.LENGTH_LONG).show();
		 }
		 else if (state ==TelephonyManager.DATA_CONNECTED){
			 Toast.makeText(context,"网络连接上。可正常使用平安云",Toast.LENGTH_LONG).show();
		 }
	}
	 
	 private String getState(int dataState) {
		   String state;
		   switch (dataState) {
		   case TelephonyManager.DATA_DISCONNECTED:
		    state = "DATA_DISCONNECTED";
		    break;
		   case TelephonyManager.DATA_CONNECTING:
		    state = "DATA_CONNECTING";
		    break;
		   case TelephonyManager.DATA_CONNECTED:
		    state = "DATA_CONNECTED";
		    break;
		   case TelephonyManager.DATA_SUSPENDED:
		    state = "DATA_SUSPENDED";
		    break;
		   default:
		    state = "DATA_<UNKNOWN>";
		    break;
		   }
		   return state;
		}
}
