/*
 * Stand-in for LibVLC's org.videolan.libvlc.EventHandler: hands each player event to the registered handlers as a
 * message whose Bundle carries "event" (the codes the video screens switch on) and, for some events, "data".
 */
package org.videolan.libvlc;

import java.util.ArrayList;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class EventHandler {
	static final int MediaPlayerPlaying = 260;
	static final int MediaPlayerPaused = 261;
	static final int MediaPlayerStopped = 262;
	static final int MediaPlayerEndReached = 265;
	static final int MediaPlayerEncounteredError = 266;
	static final int MediaPlayerPositionChanged = 268;
	static final int MediaPlayerVout = 274;
	static final int MediaPlayerRecording = 276;

	private static EventHandler mInstance;
	private final ArrayList<Handler> mEventHandler = new ArrayList<Handler>();

	public static synchronized EventHandler getInstance() {
		if (mInstance == null)
			mInstance = new EventHandler();
		return mInstance;
	}

	public synchronized void addHandler(Handler handler) {
		if (!mEventHandler.contains(handler))
			mEventHandler.add(handler);
	}

	public synchronized void removeHandler(Handler handler) {
		mEventHandler.remove(handler);
	}

	synchronized void callback(int event, Bundle b) {
		b.putInt("event", event);
		for (Handler h : mEventHandler) {
			Message msg = Message.obtain();
			msg.setData(new Bundle(b));
			h.sendMessage(msg);
		}
	}
}
