/*
 * Stand-in for the platform event callback of the Dahua client SDK (not available here).
 */
package com.dh.mm.android.client;

import java.nio.ByteBuffer;
import java.util.List;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

public interface NetEventListener {
	void deviceGPS(String arg0, long arg1, long arg2);

	void deviceStatusChange(String arg0, int arg1);

	int disconnect();

	void funMessage(int arg0, String arg1, String arg2, String arg3, String arg4);

	void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> arg0);

	void pictureData(String arg0, int arg1, ByteBuffer arg2);

	int reconnect();
}
