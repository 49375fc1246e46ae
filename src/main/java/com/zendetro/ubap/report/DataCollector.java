/*
 * Gathers the values the report models need from the Android context and from the properties
 * loaded into UbapConstants. getRuntimeData and collectFirstRunData fill the same four fields: app
 * version, Build model, OS release and terminal id, so both records carry the same uuid. getUUID
 * creates that id once and keeps it in shared preferences, so it stays the same across runs until
 * the app's data is cleared.
 */
package com.zendetro.ubap.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.zendetro.ubap.model.FirstRunData;
import com.zendetro.ubap.model.RuntimeData;
import com.zendetro.ubap.util.UbapConstants;

import java.util.UUID;

/**
 * 数据采集，取应用、设备和终端标识信息
 */
public class DataCollector {

	private Context context;

	/** 日志标识 */
	private static final String TAG = DataCollector.class.getCanonicalName();

	public DataCollector(Context context) {
		this.context = context;
	}

	/**
	 * 采集运行数据：应用版本、设备型号、系统版本和终端标识
	 * @return 运行数据
	 */
	public RuntimeData getRuntimeData() {
		RuntimeData runtimeData = new RuntimeData();
		runtimeData.setAppVersion(getVersion());
		runtimeData.setDeviceModel(Build.MODEL);
		runtimeData.setOsVersion(Build.VERSION.RELEASE);
		runtimeData.setUuid(getUUID());
		return runtimeData;
	}

	/**
	 * 采集首次运行数据：应用版本、设备型号、系统版本和终端标识
	 * @return 首次运行数据
	 */
	public FirstRunData collectFirstRunData() {
		FirstRunData firstRunData = new FirstRunData();
		firstRunData.setAppVersion(getVersion());
		firstRunData.setDeviceModel(Build.MODEL);
		firstRunData.setOsVersion(Build.VERSION.RELEASE);
		firstRunData.setUuid(getUUID());
		return firstRunData;
	}

	/**
	 * 获取应用版本名称
	 * @return 应用的 versionName，取不到时为null
	 */
	public String getVersion() {
		try {
			// Flag 0 asks for no extra package info. A missing package is logged and gives null,
			// which then becomes the record's appVersion.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * @return ubap.properties 中的应用标识 UBAP_APPKEY
	 */
	public String getAppKey() {
		// getProperty gives null when the key is absent, and also before UbapConstants.properties
		// has been loaded.
		return UbapConstants.properties.getProperty("UBAP_APPKEY");
	}

	/**
	 * @return ubap.properties 中的渠道号 UBAP_CHANNEL
	 */
	public String getChannel() {
		return UbapConstants.properties.getProperty("UBAP_CHANNEL");
	}

	/**
	 * 获取终端唯一标识，第一次取时生成并保存到 UBAP 共享参数中
	 * @return 终端唯一标识
	 */
	public String getUUID() {
		// The lock is on the class, not the instance, so two collectors cannot each generate a
		// different id on their first call.
		synchronized (DataCollector.class) {
			SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("UBAP_PREFERENCES", Context.MODE_PRIVATE);
			String uuid = prefs.getString("UBAP_UUID", null);
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
				// commit writes synchronously before returning, so the id is stored before it is
				// handed out; its boolean result is not checked.
				prefs.edit().putString("UBAP_UUID", uuid).commit();
			}
			return uuid;
		}
	}
}
