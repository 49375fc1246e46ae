/*
 * Drives PlaybackActivity in Robolectric against a local RTSP server and STUN ports. The tests
 * check which play URL the screen settles on, its controls in both layouts, its timeout and end
 * messages, and the rows it writes to the app database. Each test opens the screen through
 * VideoScreens.open, which fills the intent extras and feeds the screen a surface. It then polls
 * with VideoScreens.waitFor, which idles the main looper between checks so that posted work runs.
 * Private fields such as playUrlType, publicIpAddress, mVideoWidth and handler are read by
 * reflection, so renaming them breaks these tests.
 */
package com.ralviria.bfyy.standard;

import static com.ralviria.bfyy.standard.VideoScreens.CLOSED;
import static com.ralviria.bfyy.standard.VideoScreens.LIVE;
import static com.ralviria.bfyy.standard.VideoScreens.RECORDING;
import static com.ralviria.bfyy.standard.VideoScreens.click;
import static com.ralviria.bfyy.standard.VideoScreens.dialog;
import static com.ralviria.bfyy.standard.VideoScreens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralviria.bfyy.MainActivity;
import com.ralviria.bfyy.R;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Calendar;
import java.util.TimeZone;

import org.apache.cordova.PageBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.LibVLC;
import org.videolan.vlc.Util;

/** History playback of the camera 22812251005; STUN is coturn on 127.0.0.1:3478, nothing answers on UDP port 1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageBridge.Recorder.class)
public class PlaybackActivityTest {
	/**
	 * Matches the ID in the VideoScreens stream paths, and is the deviceid that the database
	 * counts filter on.
	 */
	private static final String DID = "22812251005";

	@Before
	public void start() {
		// The main page has to be built before any screen, because it sets up the database and the
		// page the screen reports to.
		VideoScreens.main();
	}

	/**
	 * Extras go in name/value pairs whose keys must match the ones the activity reads. direct and
	 * relay fill the two play URLs, and the two ports pick the primary and backup STUN server on
	 * the same host.
	 */
	private PlaybackActivity open(String direct, String relay, String stunPort, String subStunPort) {
		return VideoScreens.open(PlaybackActivity.class, "videoTitle", "rec", "did", DID, "derictPlayUrl", direct, "relayPlayUrl",
				relay, "stunIp", "127.0.0.1", "stunPort", stunPort, "subStunIp", "127.0.0.1", "subStunPort", subStunPort);
	}

	/**
	 * Waits until the player runs with no progress dialog left, so connecting has finished before
	 * playUrlType is read. It then leaves through the back button, so the next open in the same
	 * test starts only after this screen is finishing.
	 */
	private void playsUrlType(final PlaybackActivity a, int type) throws Exception {
		final LibVLC vlc = Util.getLibVlcInstance();
		waitFor("video", () -> vlc.isPlaying() && dialog() == null);
		assertEquals(type, (int) (Integer) ReflectionHelpers.getField(a, "playUrlType"));
		click(a, R.id.btn_bck);
		waitFor("the screen to close", a::isFinishing);
	}

	@Test
	public void stunPrimaryElseBackupAndDirectElseRelayElseTimeout() throws Exception {
		// The primary STUN port answers, the direct URL is live and the relay is closed, so the
		// direct URL (type 0) must win.
		PlaybackActivity a = open(LIVE, CLOSED, "3478", "1");
		assertEquals("127.0.0.1", ReflectionHelpers.getField(a, "publicIpAddress"));
		playsUrlType(a, 0);

		// The primary STUN port gets no answer, so the address must come from the backup port; the
		// direct URL is closed, so the relay (type 1) must win.
		a = open(CLOSED, LIVE, "1", "3478");
		assertEquals("127.0.0.1", ReflectionHelpers.getField(a, "publicIpAddress"));
		// A positive mapped port shows that a STUN answer really arrived through the backup.
		assertTrue((Integer) ReflectionHelpers.getField(a, "publicPort") > 0);
		playsUrlType(a, 1);

		// Both STUN ports are dead and the relay is empty, so no public address is set and the
		// screen ends in the timeout message and closes itself.
		final PlaybackActivity none = open(CLOSED, "", "1", "1");
		assertNull(ReflectionHelpers.getField(none, "publicIpAddress"));
		waitFor("the timeout message", () -> "连接设备超时".equals(dialog()));
		waitFor("the screen to close", none::isFinishing);
	}

	@Test
	public void controlsInBothLayoutsEndAndUsageRow() throws Exception {
		// The direct URL is the 30 s recording, so the seek bar maximum becomes 30000 once the
		// player knows the length.
		final PlaybackActivity a = open(RECORDING, CLOSED, "3478", "3478");
		final LibVLC vlc = Util.getLibVlcInstance();
		final SeekBar bar = a.findViewById(R.id.play_progressbar);
		waitFor("the length on the seek bar", () -> bar.getMax() == 30000);
		TextView time = a.findViewById(R.id.progress_tv);

		click(a, R.id.btn_pause);
		assertFalse(vlc.isPlaying());
		click(a, R.id.btn_pause);
		assertTrue(vlc.isPlaying());
		click(a, R.id.btn_rew);
		// The time text reads elapsed/length as hh:mm:ss, and rewind brings the elapsed part back
		// to zero.
		assertEquals("00:00:00/00:00:30", time.getText().toString());
		bar.setProgress(12000);
		// setProgress alone does not seek; the screen acts in onStopTrackingTouch, so the test
		// fires that by hand. The time is checked with >= because playback keeps moving.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertTrue(vlc.getTime() >= 12000);
		assertEquals("00:00:12/00:00:30", time.getText().toString());

		click(a, R.id.btn_photo);
		// Cutting the toast's fixed prefix leaves the saved file path. Its name must start with
		// rec-, the same text the screen got as videoTitle.
		String photo = ShadowToast.getTextOfLatestToast().substring("图片保存在".length());
		assertTrue(photo, photo.startsWith(MainActivity.IMG_PATH + "/rec-"));
		// The snapshot is 640 by 360, read from the PNG header, not the 320 by 240 surface size
		// that open reported.
		assertArrayEquals(new int[] { 640, 360 }, VideoScreens.pngSize(photo));
		// Type 0 rows in media are counted per device; one click must add exactly one row.
		assertEquals(1, VideoScreens.count("select count(*) from media where deviceid = ? and type = 0", DID));

		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// The volume is set to 4 first, so that muting to 0 and restoring it to 4 through
		// btn_volume2 can be told apart.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		click(a, R.id.btn_volume);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Fullscreen turns the screen to landscape, hides the title bar and shows the second
		// control row. The buttons ending in 2 belong to that row and must act like their portrait
		// twins.
		click(a, R.id.btn_fulScrn);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertEquals(View.GONE, a.findViewById(R.id.big_title_rl).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.process_rl2).getVisibility());
		click(a, R.id.btn_volume2);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		click(a, R.id.btn_pause2);
		assertFalse(vlc.isPlaying());
		click(a, R.id.btn_pause2);
		click(a, R.id.btn_ff2);
		// Two fast-forward steps from about 12 s must reach the 30 s end.
		click(a, R.id.btn_ff2);
		assertEquals("00:00:30/00:00:30", ((TextView) a.findViewById(R.id.progress_tv2)).getText().toString());

		// Reaching the end shows the end-of-recording message and closes the screen; exactly one
		// data_flow row for the device must exist by then.
		waitFor("the end message", () -> "历史录像播放完毕".equals(dialog()));
		waitFor("the screen to close", a::isFinishing);
		assertEquals(1, VideoScreens.count("select count(*) from data_flow where deviceid = ?", DID));
	}

	@Test
	public void relayFailingTooTimesOutAndLaterInputIsIgnored() throws Exception {
		// TimeZone.setDefault is JVM-wide, so the old zone is kept and restored in finally;
		// without that it would leak into later tests.
		TimeZone zone = TimeZone.getDefault();
		// Example: at 09 UTC, (15 - 9 + 36) % 24 - 12 = 6 gives GMT+06:00. At 20 UTC, the result
		// is -5, giving GMT-05:00. Both make local time 15, and the offset stays between -12 and
		// +11.
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// a zone where it is now 15 o'clock
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (15 - hour + 36) % 24 - 12)));
		try {
			// STUN answers, but the direct port 1 and the relay port 2 both refuse, so the screen
			// must still reach the timeout message.
			final PlaybackActivity a = open(CLOSED, VideoScreens.CLOSED2, "3478", "3478");
			assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("enable_iomx", false));
			waitFor("the timeout message", () -> "连接设备超时".equals(dialog()));
			waitFor("the screen to close", a::isFinishing);
			// createdtime is matched against the hour 15, so the row's time must be written in the
			// default zone set above.
			assertEquals(1, VideoScreens.count("select count(*) from data_flow where deviceid = ? and createdtime like '% 15:%'", DID));
			// After the screen has closed, a late surface change and clicks on the controls must
			// not throw.
			shadowOf((SurfaceView) a.findViewById(R.id.playSurface)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 480);
			for (int id : new int[] { R.id.btn_pause, R.id.btn_rew, R.id.btn_ff2, R.id.btn_photo })
				click(a, id);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void trafficTicksEndWithTheScreen() throws Exception {
		final PlaybackActivity a = open(RECORDING, CLOSED, "3478", "3478");
		waitFor("video", () -> Util.getLibVlcInstance().isPlaying() && ReflectionHelpers.getField(a, "mVideoWidth") != null);
		// Fullscreen is toggled on and off after the video size is known, so both layout changes
		// have run before the screen closes.
		click(a, R.id.btn_fulScrn);
		click(a, R.id.btn_fulScrn2);
		click(a, R.id.btn_bck);
		waitFor("the screen to close", a::isFinishing);
		// Robolectric does not destroy an activity because it is finishing, so onDestroy is called
		// here.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
		// The sleep, idle and sleep sequence lets a tick posted just before destroy run and repost
		// itself if it would. Message 81 must no longer be queued afterwards.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1500);
		assertFalse(ReflectionHelpers.<Handler>getField(a, "handler").hasMessages(81));
	}
}
