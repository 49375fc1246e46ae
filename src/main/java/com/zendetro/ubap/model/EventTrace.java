/*
 * Holds the terminal id, app key, version and channel number with a trace string of event codes.
 * Callers read the trace through getTrace, extend it and store it back with setTrace.
 */
package com.zendetro.ubap.model;

/**
 * 事件调用路径，事件标识依次追加，以"|"分隔
 */
public class EventTrace {

	private String uuid;

	private String appKey;

	private String appVersion;

	private String channelNo;

	/** 调用路径，如 "A|B|" */
	private String trace;

	public void setUuid(String uuid) {
		this.uuid = uuid;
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

	public String getTrace() {
		return trace;
	}

	public void setTrace(String trace) {
		this.trace = trace;
	}
}
