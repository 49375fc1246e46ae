/*
 * Holds one queued report row with an id, a type code, JSON content, the time it was saved and a
 * status. NettyClient.report sends the id, type and content. time has no getter or setter, so only
 * the full constructor sets it.
 */
package com.zendetro.ubap.model;

/**
 * 待上报的一条数据，对应表 report_data 的一行
 */
public class ReportData {

	/** 唯一标识 */
	private String id;

	/** 数据类型：0 首次运行 1 运行 2 页面 3 事件 4 事件路径 5 请求配置 */
	private int type;

	/** JSON 内容 */
	private String content;

	/** 保存时间 */
	private long time;

	/** 状态：0 未完成，1 待上报 */
	private int status;

	public ReportData() {
	}

	public ReportData(String id, int type, String content, long time, int status) {
		this.id = id;
		this.type = type;
		this.content = content;
		this.time = time;
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
