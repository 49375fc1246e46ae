/*
 * Starts WebSocketCService in Robolectric with the bfyy.websocket system property pointing at a
 * PushServer on a free local port. The tests check the register message, pushed notifications,
 * reconnecting and teardown. Each test builds MainActivity, then creates the service and sends it
 * a start command. The page signs in through PageBridge.exec on WebSocketPlugin, and assertions
 * read what PushServer received or what its push returned. The server is started once and shared
 * through the static pushUrl, and the property is restored after each test.
 */
package com.ralviria.bfyy.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.ralviria.bfyy.DbUtil;
import com.ralviria.bfyy.MainActivity;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.apache.cordova.PageBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import standins.PushServer;

/** The push service as Android starts it, pointed by its setting at a push stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = PageBridge.Recorder.class)
public class WebSocketCServiceTest {

	private MainActivity activity;
	private ServiceController<WebSocketCService> service;

	/** this class's own push stand-in, so that the pushes and messages checked here are its own */
	private static String pushUrl;
	/**
	 * Holds the value the property had before this test, so that stop can put it back or clear it.
	 */
	private final String setting = System.getProperty("bfyy.websocket");

	@Before
	public void start() throws Exception {
		if (pushUrl == null) {
			// Binding port 0 makes the OS pick a free port; the socket is closed so that
			// PushServer can bind that port itself.
			ServerSocket free = new ServerSocket(0);
			free.close();
			PushServer.start(free.getLocalPort());
			pushUrl = "ws://127.0.0.1:" + free.getLocalPort() + "/websocket";
		}
		System.setProperty("bfyy.websocket", pushUrl);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Flags 0 and start ID 1; a later startCommand in the reconnect test uses ID 2.
		service = Robolectric.buildService(WebSocketCService.class).create().startCommand(0, 1);
	}

	@After
	public void stop() {
		if (service.get().getWebSocketClient() != null)
			service.destroy();
		if (setting == null)
			System.clearProperty("bfyy.websocket");
		else
			System.setProperty("bfyy.websocket", setting);
	}

	/**
	 * Checks once, then up to 200 rounds of idling the main looper and sleeping 50 ms, about 10 s,
	 * before failing with the given text.
	 */
	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		boolean met = condition.call();
		for (int i = 0; i < 200 && !met; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			met = condition.call();
		}
		assertTrue(what, met);
	}

	/** The page hands the account and session over through WebSocketPlugin. */
	private void signIn(String account, String session) {
		// The plugin gets its arguments as a JSON array of account and session.
		PageBridge.exec(activity, "WebSocketPlugin", "register", new JSONArray().put(account).put(session).toString());
	}

	/**
	 * The caller passes the account already XML-escaped, because the match is against the raw text
	 * of each received message.
	 */
	private static int registers(String escapedAccount) {
		int n = 0;
		for (String m : PushServer.received())
			if (m.contains("<Account>" + escapedAccount + "</Account>"))
				n++;
		return n;
	}

	@Test
	public void registersTheAccountOnceWithXmlEscaped() throws Exception {
		// The account holds all five XML special characters and the session holds an ampersand, so
		// escaping is checked in both fields.
		signIn("li<&>\"'", "s&1");

		waitFor("register message", () -> registers("li&lt;&amp;&gt;&quot;&apos;") > 0);
		// The wait after the first register gives a second register time to arrive; the count must
		// still be exactly one.
		Thread.sleep(2500);
		assertEquals(1, registers("li&lt;&amp;&gt;&quot;&apos;"));
		String register = null;
		for (String m : PushServer.received())
			if (m.contains("li&lt;"))
				register = m;
		// Fixes the element order Cmd, Account, LoginSession, ClientType and the escaping, for
		// example < becoming &lt; and & becoming &amp;.
		assertTrue(register, register.endsWith("<Message><Cmd>1</Cmd><Account>li&lt;&amp;&gt;&quot;&apos;</Account>"
				+ "<LoginSession>s&amp;1</LoginSession><ClientType>1</ClientType></Message>"));
	}

	@Test
	public void pushedP00IsNotifiedAndItsTapStoresTheMessage() throws Exception {
		signIn("wang", "s1");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Message><MessageType>P00</MessageType>"
				+ "<MessageTitle>门铃</MessageTitle><MessageContent>有人 &amp; 离开</MessageContent>"
				+ "<Url>http://h/m?id=1&amp;t=2</Url><MessageData><DevID>D1</DevID><ExeResult>0</ExeResult></MessageData></Message>";
		// push returns a positive number while the account is registered on a live connection and
		// 0 once it is gone, so retrying it also waits for registration.
		waitFor("registered", () -> PushServer.push("wang", xml) > 0);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());

		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("门铃", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The &amp; entity in the pushed content must show up decoded in the notification text.
		assertEquals("有人 & 离开", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification stores the message, with its URL decoded, and sends the page to
		// the system message list.
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();

		JSONArray rows = DbUtil.querySysMsgList("wang");
		assertEquals(1, rows.length());
		JSONObject row = rows.getJSONObject(0);
		assertEquals("门铃", row.getString("msgtitle"));
		assertEquals("有人 & 离开", row.getString("msgcontent"));
		assertEquals("http://h/m?id=1&t=2", row.getString("url"));
		assertTrue(PageBridge.scripts(activity).contains("gotoSysMsgList()"));
	}

	@Test
	public void afterTheConnectionClosesAStartAgainConnectsAndTheNextSignInRegisters() throws Exception {
		signIn("zhou", "s1");
		waitFor("registered", () -> PushServer.push("zhou", "<ping/>") > 0);
		// Closing from the client side must drop the registration on the server, which is seen as
		// push returning 0.
		service.get().getWebSocketClient().close();
		waitFor("socket closed", () -> PushServer.push("zhou", "<ping/>") == 0);
		Thread.sleep(500); // the client's thread ends with its connection

		// The sign-in happens while disconnected; only the new start command should reconnect and
		// send exactly one register for the new account.
		signIn("qian", "s2");
		service.startCommand(0, 2);
		waitFor("registered after the start", () -> registers("qian") == 1);
	}

	@Test
	public void onDestroyClosesTheSocketAndUnregistersTheReceiver() throws Exception {
		signIn("zhao", "s1");
		waitFor("registered", () -> PushServer.push("zhao", "<ping/>") > 0);

		service.destroy();

		waitFor("socket closed", () -> PushServer.push("zhao", "<ping/>") == 0);
		// After destroy, no registered receiver may still filter WEBSOCKET_ACTION.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			assertFalse(w.getIntentFilter().hasAction(WebSocketCService.WEBSOCKET_ACTION));
	}
}
