// Stands in for Cordova 2's org.apache.cordova.api.Plugin (not served by any registry at that version):
// the base of the page plugins; DroidGap hands it the activity as ctx and cordova and calls execute.
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;

public abstract class Plugin {

	/** The activity that made this plugin. */
	public DroidGap ctx;
	public DroidGap cordova;

	/**
	 * Runs an action called from the page. A null result answers nothing (the plugin may answer
	 * later through success or error with the same callbackId).
	 */
	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	/** True when the action must run on the calling thread. */
	public boolean isSynch(String action) {
		return false;
	}

	public void sendJavascript(String statement) {
		ctx.sendJavascript(statement);
	}

	public void success(PluginResult result, String callbackId) {
		ctx.sendJavascript(result.toSuccessCallbackString(callbackId));
	}

	public void error(PluginResult result, String callbackId) {
		ctx.sendJavascript(result.toErrorCallbackString(callbackId));
	}

	/** Result of an activity started with cordova.startActivityForResult(this, intent, code). */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public void onDestroy() {
	}
}
