/*
 * Stand-in for the traffic statistics callback of the Dahua player SDK (not available here).
 */
package com.mm.android.tplayer;

public interface INetStatisticsListener {
	void onSendDataLength(long dataLength);

	void onRecieveDataLength(long dataLength);
}
