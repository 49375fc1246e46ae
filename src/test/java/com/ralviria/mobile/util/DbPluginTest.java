/*
 * Drives the database plugin the way the page does, through PageBridge.exec on a Robolectric-built
 * MainActivity, after seeding rows directly with DbUtil. call turns the generated callback script
 * back into its message, rows narrows a query answer to its row array, snapshot writes a small
 * image file together with its record, and flow inserts traffic rows. Each test seeds only after
 * start has built a fresh activity, and then checks both the plugin's answer and what is left on
 * disk or in the tables.
 */
package com.ralviria.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralviria.bfyy.DbUtil;
import com.ralviria.bfyy.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import org.apache.cordova.PageBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** DbPlugin called by the page on MainActivity's database. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = PageBridge.Recorder.class)
public class DbPluginTest {

	private MainActivity activity;

	@Before
	public void start() {
		// setup() runs the activity through create, start and resume, so everything it prepares in
		// those steps exists before a test seeds rows.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Calls the plugin as the page does and gives the message of its success answer. */
	private Object call(String action, JSONArray args) throws Exception {
		// The answer is a script such as cordova.callbackSuccess(id,{...}); an error callback or a
		// null answer fails here, with the script itself as the failure message.
		String js = PageBridge.exec(activity, "DbPlugin", action, args.toString());
		assertTrue(js, js != null && js.startsWith("cordova.callbackSuccess("));
		// The text after the first comma and before the last parenthesis is the JSON result
		// object, so this parsing assumes the callback id holds no comma.
		return new JSONObject(js.substring(js.indexOf(',') + 1, js.lastIndexOf(')'))).get("message");
	}

	/**
	 * A null mac leaves the device filter out: the "all" query below returns the rows of both cam1
	 * and cam2.
	 */
	private JSONArray rows(String cmd, String mac) throws Exception {
		JSONArray args = new JSONArray().put(cmd);
		if (mac != null)
			args.put(mac);
		return ((JSONObject) call("query", args)).getJSONArray("rows");
	}

	/**
	 * Stores type 0 with the absolute path, the same path that delFiles is later given, so the
	 * file and its record can be matched.
	 */
	private File snapshot(String did, String name) throws Exception {
		File f = new File(MainActivity.IMG_PATH, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		DbUtil.insertRecord(did, 0, name, f.getAbsolutePath());
		return f;
	}

	@Test
	public void delFilesRemovesTheFilesAndTheirRecords() throws Exception {
		File a = snapshot("cam1", "cam1-a.jpg");
		File b = snapshot("cam1", "cam1-b.jpg");

		// Only a's path is passed, so b has to survive both on disk and as a row in the table.
		call("delFiles", new JSONArray().put(a.getAbsolutePath()));

		assertFalse(a.exists());
		assertTrue(b.exists());
		// Reading the rows back shows that the record was removed together with the file, not just
		// the file.
		JSONArray left = rows("image", "cam1");
		assertEquals(1, left.length());
		assertEquals("cam1-b.jpg", left.getJSONObject(0).getString("filename"));
	}

	@Test
	public void mediaQueryOfOneDeviceAndOfAllNewestFirst() throws Exception {
		snapshot("cam1", "cam1-1.jpg");
		snapshot("cam2", "cam2-1.jpg");
		DbUtil.insertRecord("cam1", 1, "cam1-1.mp4", MainActivity.VIDEO_PATH + "/cam1-1.mp4");

		JSONArray cam1 = rows("image", "cam1");
		assertEquals(1, cam1.length());
		assertEquals("cam1", cam1.getJSONObject(0).getString("deviceid"));
		// The stored filepath equals IMG_PATH + "/" + name, which is the absolute path snapshot
		// recorded.
		assertEquals(MainActivity.IMG_PATH + "/cam1-1.jpg", cam1.getJSONObject(0).getString("filepath"));
		JSONArray all = rows("image", null);
		assertEquals(2, all.length());
		// cam2-1 was inserted after cam1-1 and comes first, which is how newest-first is shown;
		// the type 1 mp4 does not appear in image results.
		assertEquals("cam2-1.jpg", all.getJSONObject(0).getString("filename"));
		JSONArray videos = rows("video", null);
		assertEquals(1, videos.length());
		assertEquals(1, videos.getJSONObject(0).getInt("type"));
		// A media kind with no rows answers an empty array rather than an error.
		assertEquals(0, rows("audio", "cam1").length());
	}

	/**
	 * bytes is a double, so the value is written as text such as "1048576.0"; nettype 0 is the
	 * value the next test counts, and 1 is the one it leaves out.
	 */
	private void flow(double bytes, int nettype, Calendar when) {
		// the row as PlayActivity and PlaybackActivity write it
		DbUtil.execMySQL("INSERT INTO data_flow (id, deviceid, dataflow, nettype, createdtime) values ('"
				+ UUID.randomUUID() + "','cam1','" + bytes + "','" + nettype + "','"
				+ new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(when.getTime()) + "')");
	}

	@Test
	public void dataFlowWarnCountsThisMonthsMobileDataOnly() throws Exception {
		Calendar now = Calendar.getInstance();
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		// Counted rows: 1048576 + 648000 = 1696576 bytes, and 1696576 / 1048576 gives the expected
		// "1.62"; adding either 5242880-byte row would push the result above 6.
		flow(1048576, 0, now);
		flow(648000, 0, now);
		flow(5242880, 1, now);
		flow(5242880, 0, lastMonth);

		// (1048576 + 648000) B = 1.618 MB
		assertEquals("1.62", call("dataFlowWarn", new JSONArray()));
	}

	@Test
	public void sysMsgListKeepsToItsAccount() throws Exception {
		// Three messages are written, two for one account and one for another; only the first
		// account's two should come back.
		for (String[] m : new String[][] { { "alice", "a1" }, { "bob", "b1" }, { "alice", "a2" } })
			DbUtil.execMySQL("insert into MSG (id, account, msgtitle, msgcontent, url) values ('" + UUID.randomUUID()
					+ "','" + m[0] + "','" + m[1] + "','c','u')");

		// For sysMsgList the message is the array itself, not an object with a rows field, so
		// rows() cannot be used here.
		JSONArray list = (JSONArray) call("query", new JSONArray().put("sysMsgList").put("alice"));

		assertEquals(2, list.length());
		for (int i = 0; i < 2; i++)
			assertEquals("alice", list.getJSONObject(i).getString("account"));
	}
}
