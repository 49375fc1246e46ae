/*
 * Holds the one-off first-run record: terminal id, app version, device model, OS version, location
 * and first-use time.
 */
package com.zendetro.ubap.model;

/**
 * 首次运行数据，安装后第一次使用时采集一次
 */
public class FirstRunData {

	private String uuid;

	private String appVersion;

	/** 设备型号 */
	private String deviceModel;

	/** 系统版本 */
	private String osVersion;

	private String country;

	private String province;

	private String city;

	/** 首次使用(注册)时间(毫秒) */
	private long regTime;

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
	 * DataCollector.collectFirstRunData fills only version, model, OS and uuid; location and
	 * regTime stay null or 0 unless other code sets them.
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

	public void setRegTime(long regTime) {
		this.regTime = regTime;
	}
}
