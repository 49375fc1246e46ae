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
	public static final int MediaPlayerBuffering = 259;
	public static final int MediaPlayerPlaying = 260;
	public static final int MediaPlayerPaused = 261;
	public static final int MediaPlayerStopped = 262;
	public static final int MediaPlayerEndReached = 265;
	public static final int MediaPlayerEncounteredError = 266;
	public static final int MediaPlayerPositionChanged = 268;
	public static final int MediaPlayerVout = 274;
	public static final int MediaPlayerRecording = 276;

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
