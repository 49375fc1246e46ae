/*
 * Bridges Cordova JavaScript calls to UbapAgent: execute maps each action name to the matching
 * page or event method, taking the code from the first argument, or returns every stored record
 * for findReport. It relies on UbapAgent having been initialised and creates its own ReportDataDao
 * on first use.
 */
package com.zendetro.ubap;

import com.google.gson.Gson;
import com.zendetro.ubap.model.ReportData;
import com.zendetro.ubap.model.ReportDataDao;

import java.util.List;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于PhoneGap的js调用java的插件
 */
public class UbapPlugin extends Plugin {

	/**
	 * Created lazily from the Cordova activity on the first call and then reused.
	 */
	private ReportDataDao reportDataDao;
	
	@Override
	public PluginResult execute(String action, JSONArray data,
			String callbackId) {
		// Stays null for an unrecognised action, and that null is returned.
		PluginResult result = null;
		
		try {
			if (reportDataDao == null) {
				reportDataDao = new ReportDataDao(
						cordova.getActivity());
			}
			
			if("enterPage".equals(action)){//到达新页面
				UbapAgent.enterPage(data.getString(0));
				result = new PluginResult(PluginResult.Status.OK);
			} else if("leavePage".equals(action)){//离开一个页面
				UbapAgent.leavePage();
				result = new PluginResult(PluginResult.Status.OK);
			} else if("startEvent".equals(action)){//开始一个事件
				UbapAgent.startEvent(data.getString(0));
				result = new PluginResult(PluginResult.Status.OK);
			} else if("endEvent".equals(action)){//结束一个事件
				UbapAgent.endEvent();
				result = new PluginResult(PluginResult.Status.OK);
			} else if("triggerEvent".equals(action)){//触发一个立即事件
				UbapAgent.triggerEvent(data.getString(0));
				result = new PluginResult(PluginResult.Status.OK);
			} else if("findReport".equals(action)){//查询
				List<ReportData> reports = reportDataDao.getAll(-1);
				
				JSONArray array = new JSONArray();
				Gson gson = new Gson();
				for(ReportData report : reports){
					// Each record goes through Gson to a string and back into a JSONObject, so the
					// array holds objects rather than strings.
					array.put(new JSONObject(gson.toJson(report)));
				}

				result = new PluginResult(PluginResult.Status.OK, array);
			}
		} catch (JSONException e) {
			// A missing first argument for the page and event actions raises JSONException and is
			// reported with this status.
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getLocalizedMessage());
		} catch (Exception e2) {
			result = new PluginResult(PluginResult.Status.ERROR, e2.getLocalizedMessage());
		}
		
		return result;
	}

}
