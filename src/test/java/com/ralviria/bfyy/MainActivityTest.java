/*
 * Launches MainActivity after StandIns.start(), with an intent holding notification extras. It
 * then checks what setup leaves behind: the manifest's ClientApplication as the application and
 * the load page in the web view. It also checks that two services were started in order, that the
 * database file and the image and video folders exist, and that the notification id was saved in
 * preferences.
 */
package com.ralviria.bfyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralviria.bfyy.ryht.BridgeService;
import com.ralviria.bfyy.websocket.WebSocketCService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsFromTheManifestsApplicationAndLoadsTheLoadPage() {
		StandIns.start();
		// Of these extras only notificationId is checked, and it must be saved under
		// notification_preferences.
		Intent fromNotification = new Intent().putExtra("notificationId", 7).putExtra("notificationContent", "告警")
				.putExtra("extra", "{}");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, fromNotification).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getApplication() instanceof ClientApplication);
		assertEquals("file:///android_asset/www/pages/load.html", shadowOf(activity.appView).getLastLoadedUrl());

		ShadowApplication app = shadowOf(activity.getApplication());
		// Started services come off the queue in start order, WebSocketCService first and
		// BridgeService second.
		assertEquals(WebSocketCService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertEquals(BridgeService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertTrue(new File(MainActivity.DB_PATH).isFile());
		assertTrue(new File(MainActivity.IMG_PATH).isDirectory() && new File(MainActivity.VIDEO_PATH).isDirectory());
		assertEquals(7, activity.getSharedPreferences("notification_preferences", Context.MODE_PRIVATE).getInt("notificationId", 0));
	}
}
