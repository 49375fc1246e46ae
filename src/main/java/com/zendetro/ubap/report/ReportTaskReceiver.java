/*
 * On each alarm broadcast, starts a new plain thread that calls UbapAgent.report, so onReceive
 * returns at once and the report does not run on the main thread.
 */
package com.zendetro.ubap.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zendetro.ubap.UbapAgent;

/**
 * 定时上报的接收器，由定时上报策略(策略1)的闹钟按上报频次触发
 */
public class ReportTaskReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 上报要连接网络并等待，不能在主线程中进行
		new Thread() {
			@Override
			public void run() {
				UbapAgent.report();
			}
		}.start();
	}
}
