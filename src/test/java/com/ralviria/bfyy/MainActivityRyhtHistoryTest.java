package com.ralviria.bfyy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PageBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** SD-card record list of a P2P camera sent to the page (getRYHTHistoryFile), and the toast handler. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageBridge.Recorder.class)
public class MainActivityRyhtHistoryTest {

	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		System.setProperty("bfyy.p2p.sdcard", sdcard.getRoot().getAbsolutePath());
		// cameras CAM-1 and CAM-2: one record file an hour on 2015-01-01, one the day before and one the day after
		List<String> names = new ArrayList<String>();
		names.add("201412311200.h264");
		for (int h = 0; h < 24; h++)
			names.add(String.format("201501%02d%02d00.h264", 1, h));
		names.add("201501021200.h264");
		for (String camera : new String[] { "CAM-1", "CAM-2" }) {
			File dir = sdcard.newFolder(camera);
			for (int i = 0; i < names.size(); i++) {
				FileOutputStream out = new FileOutputStream(new File(dir, names.get(i)));
				out.write(new byte[100 + i]);
				out.close();
			}
		}
		activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		shadowOf(Looper.getMainLooper()).idle();
		activity.startTime = 201501010500L;
		activity.endTime = 201501012300L;
		activity.pageindex = 0;
		activity.pageFileNum = 100;
	}

	@After
	public void tearDown() {
		System.clearProperty("bfyy.p2p.sdcard");
	}

	/** The getRYHTFile calls the page received since the last look, as "hour:size:count". */
	private List<String> page(int[] seen) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> scripts = PageBridge.scripts(activity);
		List<String> files = new ArrayList<String>();
		for (String js : scripts.subList(seen[0], scripts.size())) {
			if (js.startsWith("getRYHTFile(")) {
				String[] a = js.substring(12, js.length() - 2).split(",");
				files.add(a[0].substring(9, 11) + ":" + a[1] + ":" + a[2]);
			}
		}
		seen[0] = scripts.size();
		return files;
	}

	private static List<String> hours(int from, int to, int count) {
		List<String> list = new ArrayList<String>();
		for (int h = from; h <= to; h++)
			list.add(String.format("%02d:%d:%d", h, 100 + 1 + h, count));
		return list;
	}

	@Test
	public void firstCallConnectsAndSendsTheFirstTenInTheWindow() {
		int[] seen = {PageBridge.scripts(activity).size()};
		activity.getRYHTHistoryFile("CAM-1", "admin", "", true);
		assertEquals(hours(5, 14, 26), page(seen));
		// a second camera's first call, after the first camera's list was shown
		activity.getRYHTHistoryFile("CAM-2", "admin", "", true);
		assertEquals(hours(5, 14, 26), page(seen));
	}

	@Test
	public void laterCallsPageThroughTheCachedList() {
		int[] seen = {PageBridge.scripts(activity).size()};
		activity.getRYHTHistoryFile("CAM-1", "admin", "", true);
		page(seen);
		// false goes on with the next ten: 15..23 are left inside the window, the next day is outside
		activity.getRYHTHistoryFile("CAM-1", "admin", "", false);
		assertEquals(hours(15, 23, 26), page(seen));
		activity.getRYHTHistoryFile("CAM-1", "admin", "", false);
		assertEquals(new ArrayList<String>(), page(seen));
		// true starts again from the first ten
		activity.getRYHTHistoryFile("CAM-1", "admin", "", true);
		assertEquals(hours(5, 14, 26), page(seen));
		activity.getRYHTHistoryFile("CAM-1", "admin", "", false);
		assertEquals(hours(15, 23, 26), page(seen));
	}

	@Test
	public void toastHandlerShowsTheMessagesSentToIt() {
		Message.obtain(activity.getToastHandler(), 0, "已保存").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
	}
}
