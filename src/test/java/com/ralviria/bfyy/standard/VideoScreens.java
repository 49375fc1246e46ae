package com.ralviria.bfyy.standard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceView;

import com.ralviria.bfyy.MainActivity;
import com.ralviria.bfyy.R;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

/** Test helper for the video screens: the main page they are opened from, their surface, and waiting on the player. */
public final class VideoScreens {
	/** A 30 s recording and live video on the camera stream stand-in; nothing listens on port 1 or 2. */
	public static final String RECORDING = "rtsp://127.0.0.1:8554/22812251005-record?starttime=20240101100000&endtime=20240101100030";
	public static final String LIVE = "rtsp://127.0.0.1:8554/22812251005-live";
	public static final String CLOSED = "rtsp://127.0.0.1:1/22812251005-live";
	public static final String CLOSED2 = "rtsp://127.0.0.1:2/22812251005-live";

	private VideoScreens() {
	}

	/** The stand-ins and the main page, which sets up the database and the page the screens report to. */
	public static MainActivity main() {
		standins.StandIns.start();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Opens a screen with string extras (name, value, ...) and gives it its surface. */
	public static <T extends Activity> T open(Class<T> screen, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		SurfaceView surface = activity.findViewById(R.id.playSurface);
		shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 320, 240);
		return activity;
	}

	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + ", dialog " + dialog());
			Thread.sleep(20);
		}
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the progress dialog on screen, or null. */
	public static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof ProgressDialog && d.isShowing() ? String.valueOf(((ShadowProgressDialog) Shadow.extract(d)).getMessage()) : null;
	}

	/** Rows of the app's database that match the query. */
	public static int count(String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(MainActivity.DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor c = db.rawQuery(sql, args);
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			db.close();
		}
	}

	/** Width and height from a PNG's header. */
	public static int[] pngSize(String path) throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream(path));
		try {
			in.skipBytes(16);
			return new int[] { in.readInt(), in.readInt() };
		} finally {
			in.close();
		}
	}
}
