/*
 * Holds one app run: terminal id, app version, device model, OS version, location, start time and,
 * after the app quits, the close time and run length.
 */
package com.zendetro.ubap.model;

/**
 * 一次运行的数据：启动时保存，退出应用时补上关闭时间和运行时长
 */
public class RuntimeData {

	private String uuid;

	private String appVersion;

	/** 设备型号 */
	private String deviceModel;

	/** 系统版本 */
	private String osVersion;

	private String country;

	private String province;

	private String city;

	/** 启动时间(毫秒) */
	private long openedTime;

	/** 关闭时间(毫秒) */
	private Long closedTime;

	/** 运行时长(毫秒) */
	private Long operatingTime;

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	/**
	 * DataCollector.getRuntimeData fills version, model, OS and uuid; country, province, city and
	 * openedTime are left for the caller to set.
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public long getOpenedTime() {
		return openedTime;
	}

	public void setOpenedTime(long openedTime) {
		this.openedTime = openedTime;
	}

	/**
	 * closedTime and operatingTime are boxed, so they stay null while the run is still going.
	 */
	public void setClosedTime(long closedTime) {
		this.closedTime = closedTime;
	}

	public void setOperatingTime(long operatingTime) {
		this.operatingTime = operatingTime;
	}
}
