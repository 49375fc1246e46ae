/*
 * Exercises the dialog, Wi-Fi and WebSocket page plugins through PageBridge.exec on a Robolectric
 * MainActivity whose controller is kept, so a test can also run the activity's teardown. exec
 * idles the main looper after each call, so a dialog the plugin shows on the UI thread exists
 * before ShadowDialog looks it up. PageBridge.scripts lists the JavaScript that plugins send back
 * to the page, which is how button callbacks are checked. Dialog arguments are JSON arrays of
 * title and message, optionally followed by callback names and button labels.
 */
package com.ralviria.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.ralviria.bfyy.MainActivity;
import com.ralviria.bfyy.R;
import com.ralviria.bfyy.websocket.WebSocketCService;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PageBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** DialogPlugin, WiFiPlugin and WebSocketPlugin called from MainActivity's page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageBridge.Recorder.class)
public class PagePluginsTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		// The controller is kept so that the alert test can destroy the activity while one of its
		// dialogs is still open.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private String exec(String service, String action, String args) {
		String js = PageBridge.exec(activity, service, action, args);
		// Without idling, a dialog posted to the main thread would not be shown yet, and
		// getLatestDialog would return an older dialog or none.
		shadowOf(Looper.getMainLooper()).idle();
		return js;
	}

	@Test
	public void confirmShowsDialogAndRunsCallback() {
		// Arguments: title, message, callbacks [ok, cancel], labels [ok, cancel]; the assertions
		// below tie the first name and first label to the ok button.
		String js = exec("DialogPlugin", "confirm", "[\"解绑\",\"确定解绑?\",[\"doUnbind\",\"stay\"],[\"是\",\"否\"]]");
		assertTrue(js, js.startsWith("cordova.callbackSuccess("));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("解绑", ((TextView) dialog.findViewById(R.id.confirm_dialog_title)).getText().toString());
		assertEquals("确定解绑?", ((TextView) dialog.findViewById(R.id.confirm_dialog_msg)).getText().toString());
		assertEquals("否", ((Button) dialog.findViewById(R.id.confirm_dialog_cancel)).getText().toString());
		Button ok = dialog.findViewById(R.id.confirm_dialog_ok);
		assertEquals("是", ok.getText().toString());
		// Clicking ok runs the callback name with "()" appended in the page and dismisses the
		// dialog.
		ok.performClick();
		assertTrue(PageBridge.scripts(activity).contains("doUnbind()"));
		assertFalse(dialog.isShowing());

		// later dialogs without callbacks or names run none of the old ones and still close
		int scripts = PageBridge.scripts(activity).size();
		exec("DialogPlugin", "confirm", "[\"提示\",\"继续?\"]");
		dialog = ShadowDialog.getLatestDialog();
		Button cancel = dialog.findViewById(R.id.confirm_dialog_cancel);
		// With no labels passed, the cancel button must not keep the label from the previous
		// dialog.
		assertFalse("否".equals(cancel.getText().toString()));
		cancel.performClick();
		assertFalse(dialog.isShowing());
		exec("DialogPlugin", "alert", "[\"提示\",\"再见\"]");
		dialog = ShadowDialog.getLatestDialog();
		ok = dialog.findViewById(R.id.alert_dialog_ok);
		ok.performClick();
		assertFalse(dialog.isShowing());
		String later = PageBridge.scripts(activity).subList(scripts, PageBridge.scripts(activity).size()).toString();
		assertFalse(later, later.contains("doUnbind()") || later.contains("stay()"));
	}

	@Test
	public void alertShowsDialogAndRunsCallback() {
		// Alert arguments: title, message, callback name, button label.
		exec("DialogPlugin", "alert", "[\"提示\",\"已保存\",\"saved\",\"知道了\"]");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("提示", ((TextView) dialog.findViewById(R.id.alert_dialog_title)).getText().toString());
		assertEquals("已保存", ((TextView) dialog.findViewById(R.id.alert_dialog_msg)).getText().toString());
		Button ok = dialog.findViewById(R.id.alert_dialog_ok);
		assertEquals("知道了", ok.getText().toString());
		ok.performClick();
		assertTrue(PageBridge.scripts(activity).contains("saved()"));
		assertFalse(dialog.isShowing());

		exec("DialogPlugin", "alert", "[\"提示\",\"再见\"]");
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Destroying the activity dismisses a dialog that is still showing.
		controller.pause().stop().destroy();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void dialogErrors() {
		// Too few arguments give an error callback whose result object carries status 3; an empty
		// array for prompt gives status 2.
		String js = exec("DialogPlugin", "alert", "[\"提示\"]");
		assertTrue(js, js.startsWith("cordova.callbackError(") && js.endsWith("{\"status\":3,\"message\":\"输入参数有误\"});"));
		js = exec("DialogPlugin", "prompt", "[]");
		assertTrue(js, js.startsWith("cordova.callbackError(") && js.contains("\"status\":2"));
	}

	/**
	 * BSSID and signal level are derived from the SSID's length, e.g. "netxxxxxx" (9 characters)
	 * gives BSSID 00:11:22:33:44:09 and level -49, so each network in the list is distinct.
	 */
	private static ScanResult scan(String ssid, String capabilities) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = "00:11:22:33:44:0" + ssid.length();
		r.capabilities = capabilities;
		r.level = -40 - ssid.length();
		r.frequency = 2412;
		return r;
	}

	@Test
	public void queryWifi() throws Exception {
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off the message is the state name rather than a list of networks.
		wifi.setWifiEnabled(false);
		String js = exec("WiFiPlugin", "queryWifi", "[]");
		assertTrue(js, js.endsWith("\"message\":\"WIFI_STATE_DISABLED\"});"));

		wifi.setWifiEnabled(true);
		List<ScanResult> list = new ArrayList<ScanResult>();
		// Six capability strings, from open to enterprise; the plugin must report them as codes
		// "0" to "5" in this order.
		String[] caps = { "", "[WEP][ESS]", "[WPA-PSK-TKIP][ESS]", "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]", "[WPA2-PSK-CCMP][ESS]", "[WPA2-EAP-CCMP][ESS]" };
		for (int i = 0; i < caps.length; i++) {
			// substring(i) drops one "x" per index, from "netxxxxxx" at 0 to "netx" at 5, so
			// lengths and the derived fields differ.
			list.add(scan("net" + "xxxxxx".substring(i), caps[i]));
		}
		shadowOf(wifi).setScanResults(list);
		js = exec("WiFiPlugin", "queryWifi", "[]");
		// Cutting off the final ");" and everything up to the first comma leaves the result object
		// whose message is the network array.
		JSONArray array = new JSONObject(js.substring(js.indexOf(',') + 1, js.length() - 2)).getJSONArray("message");
		assertEquals(6, array.length());
		for (int i = 0; i < caps.length; i++) {
			JSONObject o = array.getJSONObject(i);
			assertEquals(String.valueOf(i), o.getString("capabilities"));
			assertEquals(list.get(i).SSID, o.getString("SSID"));
			assertEquals(list.get(i).BSSID, o.getString("BSSID"));
			assertEquals(list.get(i).level, o.getInt("level"));
			assertEquals(2412, o.getInt("frequency"));
		}
	}

	@Test
	public void webSocketHandsAccountToService() throws Exception {
		// The service is created before register is called, and its fields are read afterwards to
		// see what the plugin handed to this instance.
		ServiceController<WebSocketCService> service = Robolectric.buildService(WebSocketCService.class).create();
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other";
		shadowOf(activity.getPackageManager()).installPackage(other);
		final List<Intent> heard = new ArrayList<Intent>();
		// The receiver is registered through another package's context, so an empty list shows
		// that no WEBSOCKET_ACTION broadcast reached it.
		activity.createPackageContext("com.other", 0).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, new IntentFilter(WebSocketCService.WEBSOCKET_ACTION));
		exec("WebSocketPlugin", "register", "[\"18900000000\",\"S-123\"]");
		assertTrue(heard.isEmpty());
		// The first argument becomes the service's account, and the second appears as the
		// LoginSession element in its xml.
		assertEquals("18900000000", ReflectionHelpers.getField(service.get(), "account"));
		String xml = ReflectionHelpers.getField(service.get(), "xml");
		assertTrue(xml, xml.contains("<LoginSession>S-123</LoginSession>"));
		service.destroy();
	}
}
