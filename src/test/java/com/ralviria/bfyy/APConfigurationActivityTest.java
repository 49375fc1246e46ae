/*
 * Drives APConfigurationActivity with CameraHotspot shadowing the Wi-Fi side. On setup the screen
 * joins a camera access point. The configure button fetches a network list shown in a dialog, and
 * choosing a network and a password sends the settings. err_msg then reports success or an error
 * code. choose is the shared helper that walks the list dialog and then the password dialog.
 */
package com.ralviria.bfyy;

import static com.ralviria.confdev.CameraHotspot.CAMERA;
import static com.ralviria.confdev.CameraHotspot.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ralviria.confdev.CameraHotspot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.StandIns;

/** APConfigurationActivity against the camera stand-in, the camera's hotspot in the scan results. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHotspot.class)
public class APConfigurationActivityTest {

	@Test
	public void joinsHotspotListsNetworksAndSetsTheChosenOne() {
		StandIns.start();
		// The returned object's connected() is used later to check which access point the screen
		// joined.
		CameraHotspot wifi = CameraHotspot.atHome(HOME, CAMERA);
		APConfigurationActivity a = Robolectric.buildActivity(APConfigurationActivity.class).setup().get();
		TextView msg = a.findViewById(R.id.err_msg);
		assertEquals("已连接设备：" + CAMERA, msg.getText().toString());
		assertEquals(CAMERA, wifi.connected());

		// The password wrong-pass is answered with error code 1, and the configure button is then
		// disabled until refresh is pressed.
		choose(a, 0, "wrong-pass");
		assertEquals("设备：" + CAMERA + "无线网络配置失败，错误代码：1", msg.getText().toString());
		assertFalse(a.findViewById(R.id.conf_btn).isEnabled());

		// Refresh re-enables configuring, so choose can open the list again.
		a.findViewById(R.id.refresh_btn).performClick();
		choose(a, 2, "p&<\"'>w"); // "Tom & Jerry's <5G>": SSID and password go escaped
		assertEquals("设备：" + CAMERA + "无线网络配置成功！", msg.getText().toString());
	}

	@Test
	public void joinsTheAccessPointTheIntentNames() {
		// A second camera access point is present; the SSID and wifiPwd extras of the intent make
		// the screen join it instead of CAMERA.
		CameraHotspot wifi = CameraHotspot.atHome(HOME, CAMERA, "Cam-2");
		Intent in = new Intent().putExtra("SSID", "Cam-2").putExtra("wifiPwd", "cam2pass");
		APConfigurationActivity a = Robolectric.buildActivity(APConfigurationActivity.class, in).setup().get();
		assertEquals("已连接设备：Cam-2", ((TextView) a.findViewById(R.id.err_msg)).getText().toString());
		assertEquals("Cam-2", wifi.connected());
	}

	@Test
	public void unreachableDeviceShowsTheListFailed() {
		CameraHotspot.atHome(HOME, CAMERA);
		// The device address comes from the bfyy.device system property. Port 1 on loopback
		// refuses the connection, and finally puts the old value back so that later tests reach
		// the usual device.
		String device = System.getProperty("bfyy.device");
		System.setProperty("bfyy.device", "http://127.0.0.1:1/wifi");
		try {
			APConfigurationActivity a = Robolectric.buildActivity(APConfigurationActivity.class).setup().get();
			a.findViewById(R.id.conf_btn).performClick();
			assertEquals("获取接设备：" + CAMERA + "可连接wifi热点失败，请刷新连接并重新点击配置摄像机",
					((TextView) a.findViewById(R.id.err_msg)).getText().toString());
		} finally {
			System.setProperty("bfyy.device", device);
		}
	}

	/**
	 * Opens the network list, picks one row, types the password into the next dialog and confirms.
	 * Idling the main looper then lets the result reach err_msg.
	 */
	private static void choose(APConfigurationActivity a, int network, String password) {
		a.findViewById(R.id.conf_btn).performClick();
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Every call also checks that three networks are listed and that the third is the name
		// with quote, ampersand and angle characters.
		assertEquals(3, list.getItems().length);
		assertEquals("Tom & Jerry's <5G>", list.getItems()[2].toString());
		list.clickOnItem(network);
		// The password dialog is now the latest dialog, and its whole view is cast to EditText, so
		// that dialog's view must be a single edit field.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText(password);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
