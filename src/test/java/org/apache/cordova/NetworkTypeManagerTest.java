/*
 * Drives the NetworkTypeManager plugin through the page bridge of a running MainActivity. Its
 * answers are checked against a telephony provider registered in setUp, a wap gateway on port
 * 8080, and Robolectric's connectivity and telephony shadows. Every action goes through call,
 * which finds the new cordova.callback script and parses its JSON argument; ok also requires an OK
 * status. The APN tests build rows through the plugin's insert actions or directly in the
 * provider, then switch and read the preferred APN. tearDown clears the proxy system properties
 * and the default Authenticator, which are JVM-wide and would otherwise carry into later tests.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.providers.telephony.TelephonyProvider;
import com.ralviria.bfyy.MainActivity;

import java.net.Authenticator;
import java.net.BindException;
import java.util.List;

import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import standins.StandIns;
import standins.WapGateway;

/** The APN plugin called from the page: APN rows, the preferred APN, the phone number through the wap proxy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageBridge.Recorder.class)
public class NetworkTypeManagerTest {

	private static final String NUMBER_URL = "http://wap.ctnet.example/getPhoneNumber";

	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		try {
			WapGateway.start(8080);
		} catch (BindException e) {
			// already running (the stand-ins of this or another run)
		}
		Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
		activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		// Runs the main-looper tasks queued during start-up before any test calls the plugin.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		System.clearProperty("proxySet");
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		Authenticator.setDefault(null);
	}

	/** Calls the plugin as the page does and waits (up to 20 s) for its answer: {status, message}. */
	private JSONObject call(String action, String args) throws Exception {
		// Only scripts recorded after this index count, so an answer to an earlier call is never
		// taken for this one.
		int before = PageBridge.scripts(activity).size();
		// exec already waits for a script carrying this callbackId. When it gives null, the loop
		// idles the looper for up to 20 s and keeps the last cordova.callback script that appeared
		// after 'before'.
		String js = PageBridge.exec(activity, "NetworkTypeManager", action, args);
		for (long end = System.currentTimeMillis() + 20000; js == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			List<String> scripts = PageBridge.scripts(activity);
			for (String s : scripts.subList(before, scripts.size()))
				if (s.startsWith("cordova.callback"))
					js = s;
		}
		assertNotNull(action + " answered", js);
		// For cordova.callbackSuccess('NetworkTypeManager_3',{"status":…,"message":"ctwap"}), the
		// text between the first comma and the last ')' is the JSON object. This relies on
		// callback ids holding no comma.
		return new JSONObject(js.substring(js.indexOf(',') + 1, js.lastIndexOf(')')));
	}

	private Object ok(String action, String args) throws Exception {
		JSONObject answer = call(action, args);
		// The page gets the status as a number, so it is compared by ordinal. The message may be a
		// String, Boolean or Integer.
		assertEquals(answer.toString(), PluginResult.Status.OK.ordinal(), answer.getInt("status"));
		return answer.get("message");
	}

	private Uri addApn(String name, String user, String password, String proxy) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("user", user);
		values.put("password", password);
		values.put("proxy", proxy);
		// Rows inserted here bypass the plugin, so a test can build APN rows the plugin itself
		// would not write.
		return activity.getContentResolver().insert(Uri.parse(NetworkTypeManager.allApnUri), values);
	}

	@Test
	public void insertItemsAddRowsAndPreferTheWapRow() throws Exception {
		// Each test starts with an empty carriers table, so AUTOINCREMENT gives the net row id 1
		// and the wap row id 2.
		assertEquals("content://telephony/carriers/1", ok("insertNetItemValue", "[]"));
		assertEquals("content://telephony/carriers/2", ok("insertWapItemValue", "[]"));
		// The preferapn URI returns the carriers row whose _id is stored as preferred; inserting
		// the wap row made that row 2.
		Cursor c = activity.getContentResolver().query(Uri.parse(NetworkTypeManager.preferApnUri), null, null, null, null);
		c.moveToFirst();
		// the wap row carries the proxy of the settings
		assertEquals("ctwap", c.getString(c.getColumnIndex("apn")));
		assertEquals("127.0.0.1", c.getString(c.getColumnIndex("proxy")));
		assertEquals("8080", c.getString(c.getColumnIndex("port")));
		c.close();
		assertEquals("ctwap", ok("getPreferAPN", "[]"));
	}

	@Test
	public void setPreferAPN() throws Exception {
		ok("insertNetItemValue", "[]");
		// no wap row yet: the switch fails, answered as OK false
		assertEquals(false, ok("setPreferAPN", "[\"ctwap\"]"));
		ok("insertWapItemValue", "[]");
		// ctnet is set, then the network probe finds no server
		JSONObject answer = call("setPreferAPN", "[\"ctnet\"]");
		// IO_EXCEPTION comes after the switch to ctnet has been stored, as the next check shows.
		assertEquals(PluginResult.Status.IO_EXCEPTION.ordinal(), answer.getInt("status"));
		assertEquals("ctnet", ok("getPreferAPN", "[]"));
		assertEquals(true, ok("setPreferAPN", "[\"ctwap\"]"));
		assertEquals("ctwap", ok("getPreferAPN", "[]"));
	}

	@Test
	public void getPhoneNumberAsksThroughTheWapProxy() throws Exception {
		ok("insertNetItemValue", "[]");
		ok("insertWapItemValue", "[]");
		// from ctwap: asks, then switches to net
		assertEquals("13311112222", ok("getPhoneNumber", "[\"" + NUMBER_URL + "\"]"));
		assertEquals("ctnet", ok("getPreferAPN", "[]"));
		// from ctnet: switches to wap, asks, switches back
		assertEquals("13311112222", ok("getPhoneNumber", "[\"" + NUMBER_URL + "\"]"));
		assertEquals("ctnet", ok("getPreferAPN", "[]"));
		// back on ctnet, later connections do not go through the wap proxy
		assertNull(System.getProperty("http.proxyHost"));
	}

	@Test
	public void apnRowsMatchByUserPasswordAndProxy() throws Exception {
		// Only the later rows 4 and 5 match. Row 1 has no user, row 2 the wrong password and row 3
		// the wrong proxy, so this first switch to ctwap finds no row.
		addApn("no-user", null, null, null);
		addApn("net-other-password", "ctnet@mycdma.cn", "other", null);
		addApn("wap-other-proxy", "ctwap@mycdma.cn", "vnet.mobi", "10.9.9.9");
		assertEquals(false, ok("setPreferAPN", "[\"ctwap\"]"));
		addApn("net", "ctnet@mycdma.cn", "vnet.mobi", null);
		addApn("wap", "ctwap@mycdma.cn", "vnet.mobi", "127.0.0.1");
		assertEquals(true, ok("setPreferAPN", "[\"ctwap\"]"));
		assertEquals("ctwap", ok("getPreferAPN", "[]"));
		// Adds row 6; preferring it below leaves getPreferAPN seeing a row that is neither the
		// first ctnet row (4) nor a ctwap row.
		ok("insertNetItemValue", "[]");
		// getPreferAPN takes the first ctnet row, so the preferred second one is neither
		activity.getContentResolver().update(Uri.parse(NetworkTypeManager.preferApnUri), values("apn_id", "6"), null, null);
		assertEquals("unknown", ok("getPreferAPN", "[]"));
	}

	private static ContentValues values(String key, String value) {
		ContentValues values = new ContentValues();
		values.put(key, value);
		return values;
	}

	@Test
	public void checkNetWifi() throws Exception {
		ok("insertNetItemValue", "[]");
		ok("insertWapItemValue", "[]");
		// mobile data connected: the APN's name
		assertEquals("ctwap", ok("checkNetWifi", "[]"));
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With mobile down and Wi-Fi up the plugin answers "wifi"; once Wi-Fi also drops it
		// answers "-1".
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("wifi", ok("checkNetWifi", "[]"));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals("-1", ok("checkNetWifi", "[]"));
	}

	@Test
	public void getMobileTypeByOperatorCode() throws Exception {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Worked through: 46000 and 46002 give 2, 46001 gives 1, 46003 gives 3, and 46011 or an
		// empty code give 0. The message must arrive as a JSON integer, since it is compared with
		// a boxed Integer.
		String[] codes = {"46000", "46002", "46001", "46003", "46011", ""};
		int[] types = {2, 2, 1, 3, 0, 0};
		for (int i = 0; i < codes.length; i++) {
			shadowOf(tm).setSimOperator(codes[i]);
			assertEquals(codes[i], types[i], ok("getMobileType", "[]"));
		}
	}
}
