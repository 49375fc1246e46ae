/*
 * Shows each message's obj as a short toast, handled on the activity's main looper; messages whose
 * obj is null are ignored.
 */
package com.zendetro.mobile.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * 绑定到界面的 Handler：发来的消息（msg.obj）以 toast 显示
 */
public class ToastHandler extends Handler {

	private Activity activity;

	public ToastHandler(Activity activity) {
		super(activity.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null)
			Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
	}
}
