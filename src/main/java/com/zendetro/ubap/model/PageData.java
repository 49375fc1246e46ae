/*
 * Holds one page visit: terminal id, page code, app key, version, channel number and opening time,
 * plus, once the visit ends, its close time, stay length and whether it ended by quitting.
 */
package com.zendetro.ubap.model;

/**
 * 页面访问数据，进入时保存，离开或退出应用时补上关闭时间和停留时长
 */
public class PageData {

	private String uuid;

	/** 页面标识 */
	private String pageCode;

	private String appKey;

	private String appVersion;

	private String channelNo;

	/** 进入时间(毫秒) */
	private long openedTime;

	/** 离开时间(毫秒) */
	private Long closedTime;

	/** 停留时长(毫秒) */
	private Long operatingTime;

	/** true：退出应用时离开，false：正常离开页面 */
	private Boolean quit;

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setPageCode(String pageCode) {
		this.pageCode = pageCode;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}

	public long getOpenedTime() {
		return openedTime;
	}

	public void setOpenedTime(long openedTime) {
		this.openedTime = openedTime;
	}

	/**
	 * closedTime, operatingTime and quit are boxed, so they stay null while the visit is still
	 * open.
	 */
	public void setClosedTime(long closedTime) {
		this.closedTime = closedTime;
	}

	public void setOperatingTime(long operatingTime) {
		this.operatingTime = operatingTime;
	}

	public void setQuit(boolean quit) {
		this.quit = quit;
	}
}
