/*
 * Covers AlarmImgActivity, which downloads the picture named by the picUrl extra into a folder on
 * external storage, shows it and offers share and save-as. The screen deletes its copy when
 * destroyed. FileBrowserActivity is tested as the save-as target. Each test first calls
 * StandIns.start. An unknown picture id or an unreachable port must show the failure text. A name
 * that would leave the folder must be neither written nor offered.
 */
package com.ralviria.bfyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zendetro.mobile.image.FileBrowserActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standins.StandIns;

/** The alarm picture screen on the files stand-in, with its share and save-as. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AlarmImgActivityTest {

	/**
	 * Robolectric's emulated external storage root; every file path below is built from it.
	 */
	private File sd;

	@Before
	public void start() {
		StandIns.start();
		sd = Environment.getExternalStorageDirectory();
	}

	/**
	 * setup runs create through resume, and the tests assert right after it, so the screen must
	 * have finished its download by then.
	 */
	private static ActivityController<AlarmImgActivity> open(String picUrl) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmImgActivity.class).putExtra("picUrl", picUrl);
		return Robolectric.buildActivity(AlarmImgActivity.class, intent).setup();
	}

	/**
	 * Finds a file's row by name in the browser's adapter and fails the test when it is missing;
	 * some calls use it only to assert that the row exists.
	 */
	private static int row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((File) list.getAdapter().getItem(i)).getName().equals(name))
				return i;
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void showsTheAlarmPictureSharesItAndSavesItAs() throws Exception {
		// Creates the target folder beforehand so the browser has a Camera folder to pick.
		new File(sd, "DCIM/Camera").mkdirs();
		ActivityController<AlarmImgActivity> screen = open("http://127.0.0.1:9100/alarm/getPic.action?picId=1001");
		AlarmImgActivity a = screen.get();
		// The copy is stored in the app's folder under the name =1001, taken from this URL.
		File copy = new File(sd, "pinganyun/=1001");
		assertTrue(copy.length() > 0);
		assertNotNull(((ImageView) a.findViewById(R.id.qrcode)).getDrawable());
		assertEquals(View.GONE, a.findViewById(R.id.progressbar).getVisibility());

		// Share must go through a chooser that wraps an intent whose stream is the file URI of the
		// local copy.
		a.findViewById(R.id.shareBtn).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(copy), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// Save-as opens FileBrowserActivity; its intent is used twice below, once to save and once
		// to cancel.
		a.findViewById(R.id.saveAsBtn).performClick();
		Intent saveAs = shadowOf(a).getNextStartedActivity();
		assertEquals(FileBrowserActivity.class.getName(), saveAs.getComponent().getClassName());
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, saveAs).setup().get();
		ListView list = (ListView) browser.findViewById(R.id.filelist);
		// The app's own folder must appear in the root listing; the returned row is not used.
		row(list, "pinganyun");
		// Clicking DCIM opens it, so the next lookups see its Camera subfolder.
		shadowOf(list).performItemClick(row(list, "DCIM"));
		// The row view is taken from the adapter so that its file_check box can be clicked to mark
		// Camera as the target.
		View camera = list.getAdapter().getView(row(list, "Camera"), null, list);
		camera.findViewById(R.id.file_check).performClick();
		browser.findViewById(R.id.fileok).performClick();
		assertTrue(browser.isFinishing());
		// An equal length shows the copy was written into DCIM/Camera under the same name.
		assertEquals(copy.length(), new File(sd, "DCIM/Camera/=1001").length());

		// Cancel must also close the browser; nothing on disk is checked for it.
		FileBrowserActivity cancelled = Robolectric.buildActivity(FileBrowserActivity.class, saveAs).setup().get();
		cancelled.findViewById(R.id.filecancel).performClick();
		assertTrue(cancelled.isFinishing());

		// Destroying the screen must delete the downloaded copy.
		screen.destroy();
		assertFalse(copy.exists());
	}

	@Test
	public void showsTheFailureTextOnAnUnknownPicture() {
		// An id the server does not know must show the failure text with the image hidden.
		AlarmImgActivity a = open("http://127.0.0.1:9100/alarm/getPic.action?picId=9999").get();

		TextView msg = (TextView) a.findViewById(R.id.msgtv);
		assertEquals(View.VISIBLE, msg.getVisibility());
		assertEquals("抱歉，获取报警图片失败。", msg.getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.qrcode).getVisibility());
	}

	@Test
	public void showsTheFailureTextWhenTheServerCannotBeReached() {
		// Port 1 on loopback refuses connections, so the download fails and the spinner must still
		// end up hidden.
		AlarmImgActivity a = open("http://127.0.0.1:1/alarm/getPic.action?picId=1001").get();

		assertEquals("抱歉，获取报警图片失败。", ((TextView) a.findViewById(R.id.msgtv)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.progressbar).getVisibility());
	}

	@Test
	public void refusesANameThatLeavesItsFolder() throws Exception {
		// a server that answers every url with a picture, and a folder "=" that lets "=/../../x" resolve
		final byte[] picture = Files.readAllBytes(new File("stubs/servers/standins/alarmpics/1001.jpg").toPath());
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, picture.length);
			OutputStream out = ex.getResponseBody();
			out.write(picture);
			out.close();
		});
		server.start();
		// With the = folder present the escaping path resolves, so only the screen's own check can
		// stop the write.
		new File(sd, "pinganyun/=").mkdirs();
		try {
			AlarmImgActivity a = open("http://127.0.0.1:" + server.getAddress().getPort() + "/pic?id=/../../evil.jpg").get();

			// The picture must not end up two levels up, at the storage root.
			assertFalse(new File(sd, "evil.jpg").exists());
			a.findViewById(R.id.shareBtn).performClick();
			a.findViewById(R.id.saveAsBtn).performClick();
			// Neither share nor save-as may start an activity for a refused name.
			assertNull(shadowOf(a).getNextStartedActivity());
		} finally {
			server.stop(0);
		}
	}
}
