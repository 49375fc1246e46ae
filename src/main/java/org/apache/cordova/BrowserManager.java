/*
 * Cordova plugin that either opens a URL with a title in WebPageActivity or starts
 * ZebraCaptureActivity and reports the scanned text later. execute stores callbackId in a field,
 * and onActivityResult and failScan answer through it. A second scan started before the first
 * returns therefore replaces the callback that gets the answer.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class BrowserManager extends Plugin {

	public String callbackId;
	public static final int OK = 0;// 正确
	public static final int CANCELED = 1;// 出错或取消
	
	/**
	 * 打开内置浏览器页面
	 */
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult.Status status = PluginResult.Status.OK;
		String result = "";
		this.callbackId = callbackId;
		try {
			if (action.equals("openBrowser")) {
				// Index 0 of args is the URL and index 1 is the title. A missing index throws, and
				// the catch turns that into an ERROR result.
				openBrowser(args.getString(0),args.getString(1));
			} else if (action.equals("scanZebra")) {
				// Answered later by onActivityResult with the same callbackId.
				scanZebra();
				return null;
			}
			// Any action other than the two named ones also ends here and gets OK with an empty
			// string.
			return new PluginResult(status, result);
			
			
		} catch (Exception e) {
			Log.d("...ex", e.getMessage());
			return new PluginResult(PluginResult.Status.ERROR);
		}

	}

	public boolean isSynch(String action) {
		return action.equals("scanZebra");
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 0 is the one scanZebra passes, so only scan results are handled. A result
        // code other than OK or CANCELED sends no answer.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");

                // Handle successful scan
                try {
                	contents = new String(contents.getBytes("GBK"));
				} catch (Exception e) {
					Log.d(BrowserManager.class.getClass().getName(), e.toString());
				}
                
				this.success(new PluginResult(PluginResult.Status.OK, contents), callbackId);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Handle cancel
                failScan(String.valueOf(CANCELED));
            }
        }
    }

	private void openBrowser(String url,String title) {
		Intent intent = new Intent();
        intent.setClass(cordova.getContext(), WebPageActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        ctx.startActivity(intent);
	}
	
	
	public void scanZebra(){
		Intent intent = new Intent();
		intent.setClass(ctx.getContext(), org.apache.cordova.ZebraCaptureActivity.class);
		// Starting the activity through cordova with this plugin routes its result back to
		// onActivityResult.
		cordova.startActivityForResult(this, intent, 0);
	}
	
	
	/**
     * 错误输出处理,无关具体业务
     *
     * @param err
     */
    public void failScan(String err) {
    	error(new PluginResult(PluginResult.Status.ERROR, err), callbackId);
    }

	

}
