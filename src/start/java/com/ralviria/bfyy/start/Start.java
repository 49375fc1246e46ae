/*
 * main calls StandIns.start, then runs the nested Host class through JUnitCore so that
 * RobolectricTestRunner supplies the Android sandbox. Failures print their traces, and the exit
 * code is 0 only when the run passed.
 */
package com.ralviria.bfyy.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.providers.telephony.TelephonyProvider;
import com.ralviria.bfyy.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.StandIns;

/**
 * 启动：以 Robolectric 为宿主，像 Android 一样启动应用（清单中的 Application，然后启动器 Activity 的
 * create、start、resume），替身服务器在本机运行，并打印启动后的界面所显示的页面地址。
 */
public class Start {

	public static void main(String[] args) {
		StandIns.start();
		Result result = new JUnitCore().run(Host.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** 宿主：Robolectric 在其沙箱中运行此类 */
	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		@Test
		public void start() {
			// 手机自带的 APN 表（替身）
			Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
			// Runs the tasks queued on the paused main looper, so work posted during startup is
			// done before the URL is read.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("MainActivity shows: " + shadowOf(activity.appView).getLastLoadedUrl());
		}
	}
}
