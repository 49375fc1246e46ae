/*
 * Holds one event record: the terminal id, event code, app key, version and channel number, when
 * the event opened and, once set, when it closed and how long it lasted.
 */
package com.zendetro.ubap.model;

/**
 * 事件数据，开始时保存，结束时补上关闭时间和事件时长；立即事件一次记全
 */
public class EventData {

	private String uuid;

	/** 事件标识 */
	private String eventCode;

	private String appKey;

	private String appVersion;

	private String channelNo;

	/** 开始时间(毫秒) */
	private long openedTime;

	/** 结束时间(毫秒) */
	private Long closedTime;

	/** 事件时长(毫秒) */
	private Long operatingTime;

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setEventCode(String eventCode) {
		this.eventCode = eventCode;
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
	 * closedTime and operatingTime are boxed, so they stay null until these setters run, which
	 * marks an event that is still open.
	 */
	public void setClosedTime(long closedTime) {
		this.closedTime = closedTime;
	}

	public void setOperatingTime(long operatingTime) {
		this.operatingTime = operatingTime;
	}
}
