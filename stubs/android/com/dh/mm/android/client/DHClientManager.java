/*
 * Stand-in for the client manager of the Dahua client SDK (not available here): keeps what the app
 * hands it; no platform is reached.
 */
package com.dh.mm.android.client;

import com.mm.android.tplayer.INetStatisticsListener;

public class DHClientManager {

	private static String packageName;
	private static INetStatisticsListener netStatisticsListener;

	public static void init(String strPackageName) {
		packageName = strPackageName;
	}

	public static void setNetStatisticsListener(INetStatisticsListener listener) {
		netStatisticsListener = listener;
	}
}
