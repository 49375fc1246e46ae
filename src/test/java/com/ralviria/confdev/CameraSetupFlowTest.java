/*
 * Runs each screen of the camera setup flow in Robolectric: manual ID entry, joining the camera
 * hotspot, the camera's Wi-Fi list, linking and the completion screen. They run against services
 * started by StandIns and the CameraHotspot Wi-Fi shadow. setUp puts the phone on HOME with HOME
 * and CAMERA both in the scan, and tests narrow the scan or join networks to steer a screen.
 * Screens are built from intents carrying CAMERA_ID and CAMERA_CODE. The next screen is not
 * launched; it is read from the shadow's started-activity queue. Page effects are checked through
 * the scripts PageBridge.Recorder captured for MainActivity.
 */
package com.ralviria.confdev;

import static com.ralviria.confdev.CameraHotspot.CAMERA;
import static com.ralviria.confdev.CameraHotspot.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralviria.bfyy.MainActivity;
import com.ralviria.bfyy.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.cordova.PageBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** The camera setup flow, each screen run as the app opens it, against the MobileService and camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CameraHotspot.class, PageBridge.Recorder.class })
public class CameraSetupFlowTest {
	// mobile_service.txt: demo_user's live session; CAMERA is bound to demo_user, its code CODE1003
	static final String ACCOUNT = "demo_user", SESSION = "S-DEMO-LIVE", CODE = "CODE1003";

	// The shared WifiManager shadow, through which tests read the joined network and the scan
	// count.
	private CameraHotspot wifi;

	@Before
	public void setUp() {
		StandIns.start();
		// HOME's network ID from atHome is what the flow must later carry as oldWifiId.
		wifi = CameraHotspot.atHome(HOME, CAMERA);
	}

	// ---------- CameraManualConfActivity ----------

	@Test
	public void manualConfEmptyIdOrCodeOnlyToasts() {
		CameraManualConfActivity a = manualConf(ACCOUNT, SESSION);
		a.findViewById(R.id.bind_camera).performClick();
		// An empty ID is reported first; with an ID but no code, the code message follows, and
		// neither case opens a dialog.
		assertEquals("请输入摄像机摄像机ID", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.camera_id)).setText(CAMERA);
		a.findViewById(R.id.bind_camera).performClick();
		assertEquals("请输入摄像机摄像机验证码", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void manualConfBoundDeviceYesGoesOnNoClosesFlowAndRefreshesPage() {
		MainActivity main = startMain();
		// A camera already bound asks before going on. OK starts SoftApLinkActivity with the ID
		// and code and leaves this screen open.
		CameraManualConfActivity a = bind(manualConf(ACCOUNT, SESSION), CAMERA, CODE);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("设备已绑定,是否继续进行配置?", text(dlg, R.id.confirm_dialog_msg));
		dlg.getWindow().findViewById(R.id.confirm_dialog_ok).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SoftApLinkActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(CAMERA, next.getStringExtra("CAMERA_ID"));
		assertEquals(CODE, next.getStringExtra("CAMERA_CODE"));
		assertFalse(a.isFinishing());

		a = bind(manualConf(ACCOUNT, SESSION), CAMERA, CODE);
		// Cancel finishes the screen without starting anything and makes the main page reload its
		// first page in descending order.
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.confirm_dialog_cancel).performClick();
		idle();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(page(main).contains("refreshPage(1, 'desc')"));
	}

	@Test
	public void manualConfRefusalsSendPageToLoginOrHotline() {
		MainActivity main = startMain();
		// An account the service does not know ends in a dialog whose OK closes the screen and
		// sends the page to login.
		CameraManualConfActivity a = bind(manualConf("nobody", SESSION), CAMERA, CODE);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("用户名不存在，请重新登录客户端", text(dlg, R.id.alert_dialog_msg));
		dlg.getWindow().findViewById(R.id.alert_dialog_ok).performClick();
		idle();
		assertTrue(a.isFinishing());
		assertTrue(page(main).contains("$.mobile.changePage('login.html')"));

		// An ID the service does not know sends the page to the hotline page instead.
		bind(manualConf(ACCOUNT, SESSION), "99999999999", CODE);
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("设备不存在，请联系客服", text(dlg, R.id.alert_dialog_msg));
		dlg.getWindow().findViewById(R.id.alert_dialog_ok).performClick();
		idle();
		assertTrue(page(main).contains("$.mobile.changePage('hotline.html')"));
	}

	@Test
	public void manualConfTouchWithNothingFocusedDoesNotCrash() {
		CameraManualConfActivity a = manualConf(ACCOUNT, SESSION);
		assertNull(a.getCurrentFocus());
		// With no view focused, a touch must return false rather than throw.
		assertFalse(a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
	}

	// ---------- SoftApLinkActivity ----------

	@Test
	public void softApLinkJoinsHotspotThenLeavesWifiAsItWas() {
		// The screen must find CAMERA in the scan and join it; the button text changes once it
		// has, within 20 s.
		ActivityController<SoftApLinkActivity> c = Robolectric.buildActivity(SoftApLinkActivity.class, camera(new Intent())).setup();
		final Button btn = c.get().findViewById(R.id.conf_dev_btn);
		waitFor(() -> btn.getText().toString().equals("开始配置摄像机"), 20000);
		assertEquals(CAMERA, wifi.connected());
		btn.performClick();
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(CameraWIFIConfActivity.class.getName(), next.getComponent().getClassName());
		// oldWifiId carries HOME's ID onward, and destroying this screen must rejoin HOME.
		assertEquals(wifi.homeId, next.getIntExtra("oldWifiId", -5));
		c.pause().stop().destroy();
		assertEquals(HOME, wifi.connected());
	}

	@Test
	public void softApLinkHotspotMissingRetriesThenOffersSearch() {
		wifi.show(HOME);
		SoftApLinkActivity a = Robolectric.buildActivity(SoftApLinkActivity.class, camera(new Intent())).setup().get();
		// one search of five attempts, though onCreate and onResume both run
		waitFor(() -> wifi.scans >= 5, 20000);
		// The extra wait would show a sixth scan if one came; after five failed attempts the
		// screen offers to search again and stays on HOME.
		sleep(1500);
		idle();
		assertEquals(5, wifi.scans);
		assertEquals("摄像机热点不存在，请确认指示灯闪烁或摄像机语音提示响", text(a, R.id.tips));
		assertEquals("重新搜索", text(a, R.id.conf_dev_btn));
		assertEquals(HOME, wifi.connected());
	}

	// ---------- CameraWIFIConfActivity ----------

	@Test
	public void wifiConfListsNetworksAndAsksPasswordOfSecuredOnes() {
		CameraWIFIConfActivity a = Robolectric.buildActivity(CameraWIFIConfActivity.class, camera(new Intent())).setup().get();
		final ListView list = a.findViewById(R.id.wifi_list);
		waitFor(() -> list.getAdapter() != null, 10000);
		shadowOf(list).populateItems();
		// Three networks come from the camera's list, each shown as name plus security label; the
		// third name keeps &, ' and < > as they are.
		assertEquals(3, list.getChildCount());
		assertEquals("Home-WiFi WPA2-PSK", row(list, 0));
		assertEquals("Cafe Free 无", row(list, 1));
		assertEquals("Tom & Jerry's <5G> WPA-PSK /WPA2-PSK", row(list, 2));

		list.performItemClick(list.getChildAt(0), 0, 0);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.getWindow().findViewById(R.id.pwd_inp)).setText("  ");
		dlg.getWindow().findViewById(R.id.positiveBtn).performClick();
		assertEquals("请输入WIFI密码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		((EditText) dlg.getWindow().findViewById(R.id.pwd_inp)).setText("home8888");
		dlg.getWindow().findViewById(R.id.positiveBtn).performClick();
		// Example: Home-WiFi with WPA2-PSK goes on as security "4" with the typed password. The
		// open Cafe Free, tapped next, goes on as "0" with an empty password and no dialog.
		assertLinking(shadowOf(a).getNextStartedActivity(), HOME, "home8888", "4");

		list.performItemClick(list.getChildAt(1), 1, 1);
		assertLinking(shadowOf(a).getNextStartedActivity(), "Cafe Free", "", "0");
	}

	@Test
	public void wifiConfFailedListRetriesThenOffersRefresh() throws Exception {
		final AtomicInteger requests = new AtomicInteger();
		// A local server answers 500 on /wifi, and the bfyy.device property is pointed at it so
		// the screen's list request fails while the requests are counted.
		HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		broken.createContext("/wifi", ex -> {
			requests.incrementAndGet();
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		broken.start();
		String device = System.getProperty("bfyy.device");
		System.setProperty("bfyy.device", "http://127.0.0.1:" + broken.getAddress().getPort() + "/wifi");
		try {
			CameraWIFIConfActivity a = Robolectric.buildActivity(CameraWIFIConfActivity.class, camera(new Intent())).setup().get();
			final View refresh = a.findViewById(R.id.refrash_btn);
			waitFor(() -> refresh.getVisibility() == View.VISIBLE, 20000);
			// Exactly five requests are made before the refresh button shows, and no adapter is
			// ever set.
			assertEquals(5, requests.get());
			assertEquals("获取摄像机可使用WIFI列表失败,刷新一下试试", text(a, R.id.wifiListTip));
			assertNull(((ListView) a.findViewById(R.id.wifi_list)).getAdapter());
		} finally {
			System.setProperty("bfyy.device", device);
			broken.stop(0);
		}
	}

	// ---------- CameraLinkingActivity ----------

	@Test
	public void linkingSendsEscapedSettingsThenCompletesWhenCameraIsOnline() {
		// The phone starts on the camera hotspot under network ID 7.
		wifi.join(CAMERA, 7);
		// The SSID and password carry XML special characters, so the settings sent to the camera
		// must be escaped.
		Intent in = linking("Tom & Jerry's <5G>", "p&<\"'>w", "3");
		CameraLinkingActivity a = Robolectric.buildActivity(CameraLinkingActivity.class, in).setup().get();
		waitFor(() -> text(a, R.id.progress_tip).equals("正在接入网络..."), 10000);
		// After sending the settings, the phone must be back on HOME.
		assertEquals(HOME, wifi.connected());
		wifi.show(HOME); // the camera has joined the home network and closed its hotspot
		// Once CAMERA leaves the scan, the screen must move to the completion screen with
		// isSuccess true.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CameraConfCompleteActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isSuccess", false));
		assertEquals(CAMERA, next.getStringExtra("CAMERA_ID"));
	}

	@Test
	public void linkingRefusedSetShowsReconfigure() {
		// The camera refuses the wrong password, so the reconfigure button appears; pressing it
		// finishes the screen and starts nothing.
		CameraLinkingActivity a = Robolectric.buildActivity(CameraLinkingActivity.class, linking(HOME, "wrong-pass", "4")).setup().get();
		final View reconf = a.findViewById(R.id.reconf_btn);
		waitFor(() -> reconf.getVisibility() == View.VISIBLE, 10000);
		assertEquals("读取配置失败，请重新选择网络", text(a, R.id.progress_tip));
		reconf.performClick();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void linkingBackStopsTheHotspotChecks() {
		ActivityController<CameraLinkingActivity> c = Robolectric.buildActivity(CameraLinkingActivity.class, linking(HOME, "home8888", "4")).setup();
		waitFor(() -> wifi.scans > 0, 10000);
		c.get().findViewById(R.id.btn_bck).performClick();
		c.pause().stop().destroy();
		// The first wait lets a scan already under way finish. After that, 2.5 s must pass with no
		// new scan.
		sleep(200);
		int scans = wifi.scans;
		sleep(2500);
		assertEquals(scans, wifi.scans);
	}

	// ---------- CameraConfCompleteActivity ----------

	@Test
	public void completeSuccessStartClosesFlowAndRefreshesPage() {
		MainActivity main = startMain();
		// The manual entry screen stands for the start of the flow, so completion can be seen to
		// finish it as well.
		CameraManualConfActivity flow = manualConf(ACCOUNT, SESSION);
		Intent in = camera(new Intent()).putExtra("isSuccess", true);
		CameraConfCompleteActivity a = Robolectric.buildActivity(CameraConfCompleteActivity.class, in).setup().get();
		assertEquals("完成配置", text(a, R.id.big_title_tv));
		// On success, the tip names the camera ID. The button closes the whole flow and makes the
		// page reload its first page in descending order.
		assertEquals("主人，你好！摄像机:" + CAMERA + "绑定成功！", text(a, R.id.successTip));
		a.findViewById(R.id.complete_btn).performClick();
		idle();
		assertTrue(a.isFinishing());
		assertTrue(flow.isFinishing());
		assertTrue(page(main).contains("refreshPage(1, 'desc')"));
	}

	@Test
	public void completeFailureReconfigureReopensSoftApLink() {
		CameraManualConfActivity flow = manualConf(ACCOUNT, SESSION);
		Intent in = camera(new Intent()).putExtra("isSuccess", false);
		CameraConfCompleteActivity a = Robolectric.buildActivity(CameraConfCompleteActivity.class, in).setup().get();
		assertEquals("配置失败", text(a, R.id.big_title_tv));
		assertEquals(View.VISIBLE, a.findViewById(R.id.fail_content).getVisibility());
		assertEquals("重新配置", text(a, R.id.complete_btn));
		// On failure, the button reopens SoftApLinkActivity with FLAG_ACTIVITY_CLEAR_TOP and
		// finishes both this screen and the flow's first screen.
		a.findViewById(R.id.complete_btn).performClick();
		idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SoftApLinkActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(CAMERA, next.getStringExtra("CAMERA_ID"));
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(a.isFinishing());
		assertTrue(flow.isFinishing());
	}

	// ---------- helpers ----------

	static Intent camera(Intent in) {
		return in.putExtra("CAMERA_ID", CAMERA).putExtra("CAMERA_CODE", CODE);
	}

	private Intent linking(String ssid, String password, String security) {
		// oldWifiStatus 1 and HOME's ID stand for the Wi-Fi state the linking screen returns to.
		return camera(new Intent()).putExtra("SSID", ssid).putExtra("Password", password).putExtra("Security", security)
				.putExtra("oldWifiId", wifi.homeId).putExtra("oldWifiStatus", 1);
	}

	private static void assertLinking(Intent next, String ssid, String password, String security) {
		assertNotNull(next);
		assertEquals(CameraLinkingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ssid, next.getStringExtra("SSID"));
		assertEquals(password, next.getStringExtra("Password"));
		assertEquals(security, next.getStringExtra("Security"));
	}

	private static CameraManualConfActivity manualConf(String account, String session) {
		Intent in = new Intent().putExtra("account", account).putExtra("loginSession", session);
		return Robolectric.buildActivity(CameraManualConfActivity.class, in).setup().get();
	}

	private static CameraManualConfActivity bind(CameraManualConfActivity a, String id, String code) {
		((EditText) a.findViewById(R.id.camera_id)).setText(id);
		((EditText) a.findViewById(R.id.camera_code)).setText(code);
		a.findViewById(R.id.bind_camera).performClick();
		return a;
	}

	private static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static String page(MainActivity main) {
		// Idling first lets scripts the page posted get recorded before they are joined.
		idle();
		return String.join("\n", PageBridge.scripts(main));
	}

	private static String row(ListView list, int i) {
		View v = list.getChildAt(i);
		// Gives name and security label joined by one space, for example "Cafe Free 无".
		return ((TextView) v.findViewById(R.id.wifi_name)).getText() + " " + ((TextView) v.findViewById(R.id.security)).getText();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(AlertDialog dlg, int id) {
		return ((TextView) dlg.getWindow().findViewById(id)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper until the condition holds. */
	static void waitFor(BooleanSupplier condition, long ms) {
		// Idles the main looper before each check, so posted work runs; it fails once ms
		// milliseconds have passed without the condition holding.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}
}
