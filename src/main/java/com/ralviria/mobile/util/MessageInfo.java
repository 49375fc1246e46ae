/*
 * Shared constants: integer message codes for logon, playback, recording, buffering, overlay and
 * zoom events, plus one shared-preferences name. The integers are all distinct, so any of them can
 * sit as cases in one switch without clashing.
 */
package com.ralviria.mobile.util;

public class MessageInfo {
	/**
	 * A new code must avoid the existing values, and within this class the ranges 90–96, 106–111,
	 * 122–127 and 138–143 are unused.
	 */
	public final static int MSG_LOGON_SUCCESS = 97;
	public final static int MSG_LOGON_FAILED = 98;
	public final static int MSG_INIT_FAILED = 99;
	public final static int MSG_PIC_SUCCESS = 100;
	public final static int MSG_EXIT = 101; // 退出程序
	public final static int MSG_REW_FINISH = 102;
	public final static int MSG_FF_FINISH = 103;
	public final static int MSG_PLAY_ERROR = 104;
	public final static int MSG_RECORD_ERROR = 85;
	public final static int MSG_UPDATING_SEEKBAR = 105;
	public final static int MSG_PLAY_END = 89; // 播放完毕
	public final static int MSG_FILE_NOTFOUND = 112;
	public final static int MSG_DEVICE_ON_LINE = 115; // 设备在线
	public final static int MSG_NETWORK_BROKEN = 113; // 网络好像已经断开
	public final static int MSG_TOAST_BUFFERING = 132;

	public final static int MSG_H264_DATA = 116;
	public final static int MSG_MJPEG = 117;
	public final static int MSG_TIMEOUT = 119;

	public final static int MSG_SHOWPROGRESS = 83;
	public final static int MSG_HIDEPROGRESS = 84;
	public final static int MSG_PLAYING = 88; // 正在播放
	public final static int MSG_RECORD_END = 120;
	public final static int MSG_SET_VOLUME = 86;
	public final static int MSG_START_PLAY = 87; // 开始播放
	public final static int MSG_RECORDING = 82;
	public final static int MSG_FRESH_SPEED = 81;
	
	public final static int MSG_PPP_INIT = 114;
	public final static String SHARED_PREFERENCE_NAME = "189eys";
	/**
	 * It lacks the MSG_ prefix but takes its value from the same numbering, between 117 and 119.
	 */
	public final static int SURFACE_SIZE = 118;
	public final static int MSG_HIDE_OVERLAY_V = 121;

	public final static int MSG_RYHT_SHOW_BMAP = 129;
	public final static int MSG_HIDE_OVERLAY_H = 128;

	
	public final static int MSG_SHOW_BUFFERING = 130;
	public final static int MSG_HIDE_BUFFERING = 131;
	public final static int MSG_NOT_SUPPORT_PTZ = 133;
	
	public final static int MSG_ZOOM_IN = 134;
	public final static int MSG_ZOOM_OUT = 135;
	public final static int MSG_ZOOM_IN_LIMIT = 136;
	public final static int MSG_ZOOM_OUT_LIMIT = 137;	
	public final static int MSG_ZOOM_FAULT = 144;
	
	public final static int MSG_VIDEO_PROGRESS = 145;
}
