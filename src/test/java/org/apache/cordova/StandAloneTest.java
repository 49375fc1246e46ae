/*
 * Starts StandAlone under Robolectric, checks the index page and splash, then drives
 * BrowserManager through the page bridge. openBrowser must launch WebPageActivity showing the
 * given title and URL, and fail when the title is missing. scanZebra must answer its own
 * callbackId only after ZebraCaptureActivity's result comes back. The scan test feeds the capture
 * screen an image through the bfyy.scan.frame system property, which clearFrame removes after each
 * test because it is JVM-wide.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralviria.bfyy.R;
import com.zxing.encoding.EncodingHandler;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** StandAlone's start, and BrowserManager's openBrowser and scanZebra called from its page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageBridge.Recorder.class)
public class StandAloneTest {

	@After
	public void clearFrame() {
		System.clearProperty("bfyy.scan.frame");
	}

	private StandAlone start() {
		// setup runs the activity through create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(StandAlone.class).setup().get();
	}

	@Test
	public void loadsIndexBehindSplash() {
		StandAlone activity = start();
		String url = "file:///android_asset/www/index.html";
		assertEquals(url, shadowOf(activity.appView).getLastLoadedUrl());
		// Robolectric does not finish page loads by itself, so the test calls onPageFinished to
		// close the splash.
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		shadowOf(activity.appView).getWebViewClient().onPageFinished(activity.appView, url);
		assertFalse(splash.isShowing());
	}

	@Test
	public void openBrowserShowsTitleAndUrl() {
		StandAlone activity = start();
		String js = PageBridge.exec(activity, "BrowserManager", "openBrowser", "[\"http://127.0.0.1/help.html\",\"帮助\"]");
		assertTrue(js, js.startsWith("cordova.callbackSuccess("));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebPageActivity.class.getName(), intent.getComponent().getClassName());
		WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
		// WebPageActivity is looked up through these R.dimen ids: one for the title text, one for
		// the WebView and one for the control that finishes the page.
		assertEquals("帮助", ((TextView) page.findViewById(R.dimen.appkefu_popup_menu_yoff)).getText().toString());
		WebView web = page.findViewById(R.dimen.appkefu_header_footer_left_right_padding);
		assertEquals("http://127.0.0.1/help.html", shadowOf(web).getLastLoadedUrl());
		assertFalse(page.isFinishing());
		page.findViewById(R.dimen.appkefu_popup_menu_width).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void openBrowserWithoutTitleIsAnError() {
		String js = PageBridge.exec(start(), "BrowserManager", "openBrowser", "[\"http://127.0.0.1/\"]");
		// A call with only a URL fails with status 4 in the callback's JSON.
		assertTrue(js, js.startsWith("cordova.callbackError(") && js.contains("\"status\":4"));
	}

	@Test
	public void scanZebraAnswersTheSameCall() throws Exception {
		File frame = File.createTempFile("frame", ".png");
		frame.deleteOnExit();
		FileOutputStream out = new FileOutputStream(frame);
		// Writes a 300-pixel QR code of CAM-20150101 as PNG; the capture screen decodes it back to
		// the same text.
		EncodingHandler.createQRCode("CAM-20150101", 300).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.setProperty("bfyy.scan.frame", frame.getPath());
		assertEquals("cordova.callbackSuccess('scan1',{\"status\":0,\"message\":\"CAM-20150101\"});", scan("scan1"));

		// A path with no file makes the capture screen cancel, which reaches the page as
		// callbackError with message "1".
		System.setProperty("bfyy.scan.frame", frame.getPath() + ".none");
		assertEquals("cordova.callbackError('scan2',{\"status\":4,\"message\":\"1\"});", scan("scan2"));
	}

	/** Calls scanZebra with callbackId id, runs the capture screen and hands its result back. */
	private String scan(String id) {
		StandAlone activity = start();
		DroidGap.Bridge bridge = (DroidGap.Bridge) shadowOf(activity.appView).getJavascriptInterface("cordovaBridge");
		bridge.exec("BrowserManager", "scanZebra", id, "[]");
		// No script yet: scanZebra answers only once the capture result comes back.
		assertTrue(PageBridge.scripts(activity).isEmpty());
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ZebraCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		Activity capture = Robolectric.buildActivity(ZebraCaptureActivity.class, started.intent).setup().get();
		// Runs the tasks the capture screen posted, after which it must be finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(capture.isFinishing());
		// Hands the capture's result code and intent back to StandAlone for the request it
		// started.
		shadowOf(activity).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// Each scan starts a fresh activity, so its first script is the scan answer.
		return PageBridge.scripts(activity).get(0);
	}
}
