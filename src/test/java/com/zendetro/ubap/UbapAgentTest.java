/*
 * Runs the UBAP reporting started by MainActivity: each start saves report records through
 * ReportDataDao, asks the data centre for its strategy and saves it in the UBAP_PREFERENCES
 * preferences, then either sends the finished records over NettyClient at once (strategy 0) or
 * schedules ReportTaskReceiver with AlarmManager at the saved frequency (strategy 1). System
 * properties choose the server's answer and the file where it writes what it received, and
 * tearDown clears them. The network work runs on another thread, so tests poll with await. Record
 * types seen here: 0 first use, 1 runtime, 2 page, 3 event, 4 trace; status 1 marks a finished
 * record and 0 an open one.
 */
package com.zendetro.ubap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import com.ralviria.bfyy.MainActivity;
import com.zendetro.ubap.io.MessageHandler;
import com.zendetro.ubap.io.MessageProtocol.UbapMessage;
import com.zendetro.ubap.io.NettyClient;
import com.zendetro.ubap.model.ReportData;
import com.zendetro.ubap.model.ReportDataDao;
import com.zendetro.ubap.report.ReportTaskReceiver;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.cordova.PageBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * UBAP jobs from MainActivity's start, against the data-centre stand-in (its strategy is set by the
 * system property ubap.dc.reportStrategy).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = PageBridge.Recorder.class)
public class UbapAgentTest {

	private Application app;
	private SharedPreferences prefs;
	private ReportDataDao dao;

	@Before
	public void setUp() {
		standins.StandIns.start();
		app = RuntimeEnvironment.getApplication();
		// The same preferences file the agent writes, so the strategy, frequency, uuid and trace
		// id can be read back.
		prefs = app.getSharedPreferences("UBAP_PREFERENCES", Context.MODE_PRIVATE);
		dao = new ReportDataDao(app);
		// the alarm of an earlier test's timed strategy belongs to that test's application
		UbapAgent.pi = null;
	}

	@After
	public void tearDown() {
		// System properties are process-wide, so without clearing them one test's strategy or
		// output file would carry into the next.
		System.clearProperty("ubap.dc.reportStrategy");
		System.clearProperty("ubap.dc.frequency");
		System.clearProperty("ubap.dc.file");
	}

	/** Starts MainActivity and waits until the data centre's strategy answer is saved. */
	private ActivityController<MainActivity> start() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The strategy key appears only once the data centre's answer is saved; a second start has
		// to remove it first for this wait to mean anything.
		await("strategy answer saved", () -> prefs.contains("UBAP_REPORT_STRATEGY"));
		return controller;
	}

	private static void await(String what, Callable<Boolean> condition) throws Exception {
		// The condition is polled every 50 ms for up to 20 seconds, then the test fails, naming
		// what it waited for.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for: " + what);
			Thread.sleep(50);
		}
	}

	/**
	 * Fails when no record of the type exists or when more than one does.
	 */
	private ReportData only(List<ReportData> reports, int type) {
		ReportData found = null;
		for (ReportData report : reports) {
			if (report.getType() == type) {
				assertNull("one record of type " + type, found);
				found = report;
			}
		}
		assertNotNull("record of type " + type, found);
		return found;
	}

	@Test
	public void startSavesTheRecordsAndTheDataCentreStrategy() throws Exception {
		System.setProperty("ubap.dc.reportStrategy", "1"); // timed: the records stay to be looked at
		System.setProperty("ubap.dc.frequency", "90000");
		start();
		assertEquals(1, prefs.getInt("UBAP_REPORT_STRATEGY", -1));
		assertEquals(90000, prefs.getInt("UBAP_REPORT_FREQUENCY", -1));

		// getAll(-1) returns records of every status: first use, runtime and trace after one
		// start.
		List<ReportData> all = dao.getAll(-1);
		assertEquals(3, all.size());
		ReportData runtime = only(all, 1);
		// The runtime record stays open (status 0, no closedTime) while the app runs; first use
		// and trace are finished.
		assertEquals(0, runtime.getStatus());
		JSONObject content = new JSONObject(runtime.getContent());
		assertEquals("1.0", content.getString("appVersion"));
		assertEquals(Build.MODEL, content.getString("deviceModel"));
		assertEquals(Build.VERSION.RELEASE, content.getString("osVersion"));
		assertEquals(prefs.getString("UBAP_UUID", null), content.getString("uuid"));
		assertTrue(content.getLong("openedTime") > 0);
		assertFalse(content.has("closedTime"));
		ReportData firstUse = only(all, 0);
		assertEquals(1, firstUse.getStatus());
		assertTrue(new JSONObject(firstUse.getContent()).getLong("regTime") > 0);
		ReportData trace = only(all, 4);
		assertEquals(1, trace.getStatus());
		assertEquals(trace.getId(), prefs.getString("UBAP_EVENT_TRACE_ID", null));
		assertEquals("bfyy-android", new JSONObject(trace.getContent()).getString("appKey"));

		// an answer without reportStrategy saves nothing and closes the channel
		EmbeddedChannel channel = new EmbeddedChannel(new MessageHandler());
		channel.writeInbound(UbapMessage.newBuilder().setType(6).setMessage("{\"frequency\":5}").build());
		assertFalse(channel.isOpen());
		assertEquals(90000, prefs.getInt("UBAP_REPORT_FREQUENCY", -1));

		// a second start: the open runtime record is replaced and a new trace opened, the first-use record stays the only one
		prefs.edit().remove("UBAP_REPORT_STRATEGY").commit();
		start();
		all = dao.getAll(-1);
		// Four records: the one first-use record, the replacing runtime record and two traces.
		assertEquals(4, all.size());
		assertEquals(firstUse.getId(), only(all, 0).getId());
		assertFalse(runtime.getId().equals(only(all, 1).getId()));
	}

	@Test
	public void immediateStrategySendsTheFinishedRecordsAndClosesAfterTheLastAcknowledgement() throws Exception {
		// With no strategy property the answer is 0, immediate.
		start();
		assertEquals(0, prefs.getInt("UBAP_REPORT_STRATEGY", -1));
		// the first-use record and the trace are acknowledged and deleted, the open runtime record stays
		await("acknowledged records deleted", () -> dao.getAll(1).isEmpty());
		await("connection closed", () -> NettyClient.getInstance().isClosed());
		List<ReportData> all = dao.getAll(-1);
		// Only the open runtime record remains, since it is not finished and so is never sent.
		assertEquals(1, all.size());
		assertEquals(1, all.get(0).getType());
	}

	/**
	 * A new folder is made for each test and removed afterwards, so the received-records file
	 * starts empty.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The content of the record of this type that reached the data centre, or null. */
	private static JSONObject received(File file, int type) throws Exception {
		// One line per received record, tab-separated, with the type first and the content JSON as
		// the fourth field; the split limit of 4 keeps any tabs inside the content.
		if (file.isFile())
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				if (line.startsWith(type + "\t"))
					return new JSONObject(line.split("\t", 4)[3]);
		return null;
	}

	@Test
	public void reportedRecordsCarryTheCityOfThisMachinesAddress() throws Exception {
		File file = new File(folder.getRoot(), "datacentre.txt");
		System.setProperty("ubap.dc.file", file.getPath());
		// the first-run record goes at once, the runtime record once a later start finds it closed
		ActivityController<MainActivity> controller = start();
		await("the first start's records sent", () -> dao.getAll(1).isEmpty() && NettyClient.getInstance().isClosed());
		// Destroying the activity closes the runtime record, and removing the key makes the next
		// start wait for a fresh answer.
		controller.pause().stop().destroy();
		prefs.edit().remove("UBAP_REPORT_STRATEGY").commit();
		start();
		await("the closed runtime record sent", () -> dao.getAll(1).isEmpty() && NettyClient.getInstance().isClosed());
		for (int type : new int[] { 0, 1 }) {
			JSONObject content = received(file, type);
			// Both the first-use and runtime records carry the same location fields that the data
			// centre received.
			assertEquals("中国", content.getString("country"));
			assertEquals("广东", content.getString("province"));
			assertEquals("深圳", content.getString("city"));
		}
	}

	@Test
	public void timedStrategySchedulesTheReceiverWhoseBroadcastReportsTheRecords() throws Exception {
		System.setProperty("ubap.dc.reportStrategy", "1");
		System.setProperty("ubap.dc.frequency", "120000");
		start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// the strategy is saved before the alarm is set, on the network thread
		await("the timed-report alarm", () -> alarms.peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The repeat interval equals the frequency that the data centre answered.
		assertEquals(120000, alarm.interval);
		assertEquals(ReportTaskReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// three records await reporting: the connection must stay open until the third acknowledgement
		UbapAgent.triggerEvent("E0101");
		// Three finished records: first use, trace and the triggered event.
		assertEquals(3, dao.getAll(1).size());
		alarms.fireAlarm(alarm);
		// Firing delivers the broadcast, and idling runs the receiver on the main looper so that
		// it starts the report.
		shadowOf(Looper.getMainLooper()).idle();
		await("all three acknowledged and deleted", () -> dao.getAll(1).isEmpty());
		await("connection closed", () -> NettyClient.getInstance().isClosed());
		// The open runtime record is the only one left after the reported ones are deleted.
		assertEquals(1, dao.getAll(-1).size());
	}

	@Test
	public void timedStrategyAfterImmediateSchedulesTheAlarmAgain() throws Exception {
		System.setProperty("ubap.dc.reportStrategy", "1");
		start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		await("the timed-report alarm", () -> alarms.peekNextScheduledAlarm() != null);
		// immediate: the alarm is cancelled and the finished records sent on the open connection
		UbapAgent.saveReportStrategy(0, 0);
		assertNull(alarms.peekNextScheduledAlarm());
		await("records acknowledged, connection closed", () -> dao.getAll(1).isEmpty() && NettyClient.getInstance().isClosed());
		// The alarm is set again by this call itself, as the check right after it shows without
		// waiting.
		UbapAgent.saveReportStrategy(1, 120000);
		assertNotNull("the alarm is set again", alarms.peekNextScheduledAlarm());
	}

	@Test
	public void pagePluginCallsRecordPagesEventsAndTheTrace() throws Exception {
		System.setProperty("ubap.dc.reportStrategy", "1");
		MainActivity activity = start().get();
		assertTrue(PageBridge.exec(activity, "UbapPlugin", "enterPage", "[\"P01\"]").contains("callbackSuccess"));
		// The 40 ms sleeps give the page and the timed event a measurable duration to check below.
		Thread.sleep(40);
		PageBridge.exec(activity, "UbapPlugin", "leavePage", "[]");
		PageBridge.exec(activity, "UbapPlugin", "startEvent", "[\"A\"]");
		Thread.sleep(40);
		PageBridge.exec(activity, "UbapPlugin", "endEvent", "[]");
		PageBridge.exec(activity, "UbapPlugin", "triggerEvent", "[\"B\"]");
		String script = PageBridge.exec(activity, "UbapPlugin", "findReport", "[]");

		// The JSON result object is taken from the first "{" to the last "}" of the callback
		// script.
		JSONArray reports = new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1))
				.getJSONArray("message");
		assertEquals(dao.getAll(-1).size(), reports.length());
		int events = 0;
		for (int i = 0; i < reports.length(); i++) {
			JSONObject report = reports.getJSONObject(i);
			JSONObject content = new JSONObject(report.getString("content"));
			switch (report.getInt("type")) {
			// leavePage finishes the page record without quit, and its operatingTime is closedTime
			// minus openedTime.
			case 2:
				assertEquals("P01", content.getString("pageCode"));
				assertEquals(1, report.getInt("status"));
				assertFalse(content.getBoolean("quit"));
				assertTrue(content.getLong("operatingTime") >= 40);
				assertEquals(content.getLong("closedTime") - content.getLong("openedTime"), content.getLong("operatingTime"));
				break;
			case 3:
				events++;
				assertEquals(1, report.getInt("status"));
				// The timed event A lasts at least the 40 ms sleep, while the triggered event B
				// has no duration.
				if (content.getString("eventCode").equals("A"))
					assertTrue(content.getLong("operatingTime") >= 40);
				else
					assertEquals(0, content.getLong("operatingTime"));
				break;
			case 4:
				// The trace adds each event code followed by "|" in the order the events happened.
				assertEquals("A|B|", content.getString("trace"));
				break;
			}
		}
		assertEquals(2, events);
	}

	@Test
	public void exitAppClosesTheOpenRuntimeAndPageRecords() throws Exception {
		System.setProperty("ubap.dc.reportStrategy", "1");
		ActivityController<MainActivity> controller = start();
		// The page is entered but never left, so only the activity's teardown can close it.
		UbapAgent.enterPage("P07");
		Thread.sleep(40);
		controller.pause().stop().destroy();

		List<ReportData> all = dao.getAll(-1);
		ReportData runtime = only(all, 1);
		// The runtime record is finished by teardown, with its duration measured across the 40 ms
		// sleep.
		assertEquals(1, runtime.getStatus());
		JSONObject content = new JSONObject(runtime.getContent());
		assertTrue(content.getLong("operatingTime") >= 40);
		assertEquals(content.getLong("closedTime") - content.getLong("openedTime"), content.getLong("operatingTime"));
		ReportData page = only(all, 2);
		assertEquals(1, page.getStatus());
		content = new JSONObject(page.getContent());
		// A page closed by exiting the app is marked quit, unlike one closed by leavePage.
		assertTrue(content.getBoolean("quit"));
		assertTrue(content.getLong("operatingTime") >= 40);
	}
}
