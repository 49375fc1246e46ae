/*
 * Bridges JavaScript calls to DbUtil: "delFiles" removes files, "dataFlowWarn" reports this
 * month's data flow in megabytes, and any other action runs a DbUtil query named by the first
 * argument. Every exception becomes an ERROR result carrying its message.
 */
package com.ralviria.mobile.util;

import android.util.Log;

import com.ralviria.bfyy.DbUtil;
import com.phonegap.api.Plugin;

import java.io.File;
import java.util.Map;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;

public class DbPlugin extends Plugin {

	@Override
	public PluginResult execute(final String action, final JSONArray data,
			final String callbackId) {

		PluginResult r = null;

		try {
			if (action.equals("delFiles")) {
				int len = data.length();
				
				// Each path is passed to DbUtil.delFile even when no file exists on disk, and an
				// empty array returns OK with nothing done.
				for (int i = 0; i < len; i++) {
					String path = data.getString(i);
					File f = new File(path);
					if (f.exists()) {
						f.delete();
					}
					DbUtil.delFile(path, f.getName());
				}
				r = new PluginResult(Status.OK);
			} else if (action.equals("dataFlowWarn")) {
				Map dataFlow = DbUtil.queryDataFlowCurrMonth(0);
				// A missing "dataflow" value unboxes as null and throws, which lands in the ERROR
				// branch.
				r = new PluginResult(Status.OK,toMBSize((Double)dataFlow.get("dataflow")).toString());
			}else {
				String cmd = data.getString(0);
				if(cmd.equals("sysMsgList")){
					String account  = data.getString(1);
					Log.i("LISE", "-------------------account---"+account);
					r = new PluginResult(Status.OK, DbUtil.querySysMsgList(account));
				}else{
					// mac stays null when only the command is sent.
					String mac = null;
					if (data.length() > 1) {
						mac = data.getString(1);
					}
					r = new PluginResult(Status.OK, DbUtil.query(cmd, mac));
				}
			}
		} catch (Exception e) {
			r = new PluginResult(Status.ERROR, e.getLocalizedMessage());
		}
		return r;
	}

	/**
	 * Divides bytes by 1048576 and rounds to two decimals: 1000000 bytes is 0.9537 MB, times 100
	 * rounds to 95, giving 0.95.
	 */
	private Double toMBSize(Double Bsize) {
		return Math.round(Bsize / (1024 * 1024) * 100) / 100d;
	}
}
