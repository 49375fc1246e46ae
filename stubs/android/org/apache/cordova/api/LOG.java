// Stands in for Cordova 2's org.apache.cordova.api.LOG (not served by any registry at that version):
// the log calls the app makes, passed on to android.util.Log.
package org.apache.cordova.api;

import android.util.Log;

public class LOG {

	public static void d(String tag, String s) {
		Log.d(tag, s);
	}

	public static void i(String tag, String s) {
		Log.i(tag, s);
	}

	public static void w(String tag, String s) {
		Log.w(tag, s);
	}
}
