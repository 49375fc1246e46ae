/*
 * Sets up MainActivity fully before each test and exercises its page side. The back and menu keys
 * become document events, and the options menu has an exit item. Two plugin actions are called
 * through PageBridge.exec, the way the web page would call them. PageBridge.Recorder captures the
 * JavaScript the activity sends back, and the tests read it from PageBridge.scripts or from exec's
 * return value.
 */
package com.ralviria.bfyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

import org.apache.cordova.PageBridge;
import org.apache.cordova.WebPageActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/** MainActivity's keys and menu, and QrCodePlugin and BrowserManager called from its page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageBridge.Recorder.class)
public class MainActivityPageTest {
	private MainActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void keysFireDocumentEventsAndMenuExits() {
		// Both keys are consumed, since onKeyDown returns true, and reach the page as cordova
		// document events in the order they were pressed.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals("[cordova.fireDocumentEvent('backbutton');, cordova.fireDocumentEvent('menubutton');]",
				PageBridge.scripts(activity).toString());
		// The menu item with id 1 is the exit entry, and selecting it finishes the activity.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("退出", menu.findItem(1).getTitle().toString());
		assertFalse(activity.isFinishing());
		activity.onOptionsItemSelected(menu.findItem(1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void encodeQrCodeWritesPngAndDeletesOldOne() throws Exception {
		File old = new File(Environment.getExternalStorageDirectory(), "old_qrcode.png");
		old.getParentFile().mkdirs();
		assertTrue(old.createNewFile());
		String js = PageBridge.exec(activity, "QrCodePlugin", "EncodeQrCode", "[\"WIFI:S:家里;P:12345678;;\",\"file:///" + old.getPath() + "\"]");
		assertTrue(js, js.startsWith("cordova.callbackSuccess("));
		// The success script has the form cordova.callbackSuccess(id,{...}). Cutting from after
		// the first comma up to the last two characters leaves the JSON result, whose message
		// field is the path of the new PNG.
		File png = new File(new JSONObject(js.substring(js.indexOf(',') + 1, js.length() - 2)).getString("message"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "pinganyun"), png.getParentFile());
		assertFalse(old.exists());
		// Reading the pixels back and decoding them with ZXing must give exactly the input text,
		// non-ASCII characters included.
		Bitmap bitmap = BitmapFactory.decodeFile(png.getPath());
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
		assertEquals("WIFI:S:家里;P:12345678;;", new MultiFormatReader().decode(image).getText());
	}

	@Test
	public void openBrowserPageClosesWithMainActivityMap() {
		// openBrowser starts another activity rather than loading the page in place. Building the
		// started WebPageActivity from that intent shows it already finishing after setup.
		PageBridge.exec(activity, "BrowserManager", "openBrowser", "[\"http://127.0.0.1/\",\"t\"]");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertTrue(Robolectric.buildActivity(WebPageActivity.class, intent).setup().get().isFinishing());
	}
}
