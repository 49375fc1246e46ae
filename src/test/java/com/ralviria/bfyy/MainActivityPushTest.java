/*
 * Tests how MainActivity reacts to broadcasts that carry a push message as XML, and to
 * data-connection changes. The xml helper builds a message with a type, device id and result.
 * receive broadcasts it, idles the main looper so the receiver runs, and returns only the scripts
 * that this broadcast sent to the page. P00 rows are read back through DbUtil, and the telephony
 * listener's states are checked by their toasts.
 */
package com.ralviria.bfyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.PageBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's push-message receiver and its data-connection listener. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = PageBridge.Recorder.class)
public class MainActivityPushTest {

	private MainActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Values are concatenated in without XML escaping, and the tests put quotes into devId and
	 * exeResult to see how the activity quotes them for JavaScript.
	 */
	private static String xml(String type, String devId, String exeResult) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Message><MessageType>" + type
				+ "</MessageType><MessageTitle>t</MessageTitle><MessageContent>c</MessageContent><MessageData><DevID>"
				+ devId + "</DevID><ExeResult>" + exeResult + "</ExeResult></MessageData></Message>";
	}

	/** Broadcasts the tapped notification's intent and gives the scripts the page got from it. */
	private List<String> receive(Intent intent) {
		// The count is taken first, so the result holds only what this broadcast caused even when
		// one test calls receive several times.
		int before = PageBridge.scripts(activity).size();
		activity.sendBroadcast(intent);
		// The receiver runs on the main looper, so the looper must be idled before the scripts are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> scripts = PageBridge.scripts(activity);
		return scripts.subList(before, scripts.size());
	}

	private List<String> receive(String type, String devId, String exeResult) {
		return receive(new Intent(MainActivity.MY_NOTIFICATION_ACTION).putExtra("XML", xml(type, devId, exeResult)));
	}

	@Test
	public void p00StoresTheMessageRowAndOpensTheList() throws Exception {
		Intent intent = new Intent(MainActivity.MY_NOTIFICATION_ACTION).putExtra("XML", xml("P00", "D1", "0"))
				.putExtra("account", "o'neil").putExtra("msgtitle", "It's 门铃").putExtra("msgcontent", "a','b")
				.putExtra("url", "http://h/m?id=1&t='2'");
		// the same broadcast from another app is ignored
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other";
		shadowOf(activity.getPackageManager()).installPackage(other);
		// This broadcast from another installed package's context is not idled on its own, so it
		// would be counted by the next receive. The single gotoSysMsgList there and the single
		// stored row show it changed nothing.
		activity.createPackageContext("com.other", 0).sendBroadcast(intent);

		assertEquals(Arrays.asList("gotoSysMsgList()"), receive(intent));

		// The title, content and URL, with apostrophes, commas and query characters, must come
		// back from the database unchanged.
		JSONArray rows = DbUtil.querySysMsgList("o'neil");
		assertEquals(1, rows.length());
		JSONObject row = rows.getJSONObject(0);
		assertEquals("It's 门铃", row.getString("msgtitle"));
		assertEquals("a','b", row.getString("msgcontent"));
		assertEquals("http://h/m?id=1&t='2'", row.getString("url"));
	}

	@Test
	public void otherTypesRunTheirPageFunctionsWithQuotedValues() {
		// P01 sends nothing to the page. P02 passes the device id as a double-quoted string with
		// its embedded double quote escaped, and P03 and P04 both go to the index.
		assertEquals(Arrays.asList(), receive("P01", "D1", "0"));
		assertEquals(Arrays.asList("gotoHisEventList(\"D\\\"1\")"), receive("P02", "D\"1", "0"));
		assertEquals(Arrays.asList("gotoIndex()"), receive("P03", "D1", "0"));
		assertEquals(Arrays.asList("gotoIndex()"), receive("P04", "D1", "0"));
		// P05, P07 and P08 share one page function. A single quote and a bracket inside the
		// double-quoted id need no escaping.
		for (String type : new String[] { "P05", "P07", "P08" })
			assertEquals(Arrays.asList("gotoLocalStoreStatus(\"D')\")"), receive(type, "D')", "0"));
		// P06 passes ExeResult bare when it reads as a number or a boolean, like 2 or true. Other
		// text becomes an escaped string, so a quote in it stays inside the argument.
		assertEquals(Arrays.asList("devUpgradeResult(\"D1\",2)"), receive("P06", "D1", "2"));
		assertEquals(Arrays.asList("devUpgradeResult(\"D1\",true)"), receive("P06", "D1", "true"));
		assertEquals(Arrays.asList("devUpgradeResult(\"D1\",\"ok\\\");x(\")"), receive("P06", "D1", "ok\");x("));
	}

	@Test
	public void dataConnectionChangesAreToasted() {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// The activity registered this listener during setup. The test takes it from the shadow
		// and calls it directly for each data state.
		PhoneStateListener listener = shadowOf(tm).getListener();
		assertTrue(listener instanceof PhoneChangedStateListener);

		listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED);
		assertEquals("当前无网络连接", ShadowToast.getTextOfLatestToast());
		listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTING);
		assertEquals("网络连接中……", ShadowToast.getTextOfLatestToast());
		listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		assertEquals("网络连接上。可正常使用平安云", ShadowToast.getTextOfLatestToast());
	}
}
