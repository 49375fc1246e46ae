// Stands in for Cordova 2's org.apache.cordova.api.PluginResult (not served by any registry at that
// version): a plugin's answer, a status and a JSON message that DroidGap hands to cordova.js.
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

	public enum Status {
		OK, IO_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
	}

	private final Status status;
	private final String message;

	public PluginResult(Status status) {
		this.status = status;
		this.message = "null";
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = JSONObject.quote(message);
	}

	public PluginResult(Status status, JSONArray message) {
		this.status = status;
		this.message = message.toString();
	}

	public PluginResult(Status status, JSONObject message) {
		this.status = status;
		this.message = message.toString();
	}

	public PluginResult(Status status, int i) {
		this.status = status;
		this.message = Integer.toString(i);
	}

	public PluginResult(Status status, boolean b) {
		this.status = status;
		this.message = Boolean.toString(b);
	}

	public Status getStatus() {
		return status;
	}

	/** The message as JSON text. */
	public String getMessage() {
		return message;
	}

	/** Script for the page: cordova.callbackSuccess('id',{"status":…,"message":…}). */
	public String toSuccessCallbackString(String callbackId) {
		return "cordova.callbackSuccess('" + callbackId + "'," + toJSONString() + ");";
	}

	/** Script for the page: cordova.callbackError('id',{"status":…,"message":…}). */
	public String toErrorCallbackString(String callbackId) {
		return "cordova.callbackError('" + callbackId + "'," + toJSONString() + ");";
	}

	private String toJSONString() {
		return "{\"status\":" + status.ordinal() + ",\"message\":" + message + "}";
	}
}
