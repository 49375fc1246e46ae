/*
 * Drives AlarmVideoActivity under Robolectric through the VideoScreens helpers. Each screen test
 * boots MainActivity and opens the alarm screen on VideoScreens.RECORDING. It waits for the seek
 * bar to show a 30000 ms length, then clicks buttons. The checks read the LibVLC player, the time
 * label, dialogs and toasts, the media table and the music stream volume. The last test calls the
 * static millisToString of three screens directly.
 */
package com.ralviria.bfyy;

import static com.ralviria.bfyy.standard.VideoScreens.click;
import static com.ralviria.bfyy.standard.VideoScreens.dialog;
import static com.ralviria.bfyy.standard.VideoScreens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralviria.bfyy.standard.VideoScreens;

import org.apache.cordova.PageBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.LibVLC;
import org.videolan.vlc.Util;

/** The alarm video screen playing a 30 s recording from the camera stream stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageBridge.Recorder.class)
public class AlarmVideoActivityTest {
	/**
	 * Passed as the did extra, and the media-table count in the snapshot test looks its row up by
	 * the same id, so the two must match.
	 */
	private static final String DID = "22812251005";

	/**
	 * MainActivity is set up first by VideoScreens.main(), then the alarm screen opens with its
	 * extras given as alternating keys and values.
	 */
	private AlarmVideoActivity open() throws Exception {
		VideoScreens.main();
		final AlarmVideoActivity a = VideoScreens.open(AlarmVideoActivity.class, "videoUrl", VideoScreens.RECORDING,
				"videoTitle", "door", "did", DID);
		final SeekBar bar = a.findViewById(R.id.play_seekbar);
		// Returning only once the seek bar max is 30000 means the player knows the recording's
		// length before any test clicks, so rewind, seek and fast-forward act on a known duration.
		waitFor("the length on the seek bar", () -> bar.getMax() == 30000);
		return a;
	}

	@Test
	public void pausesRewindsSeeksAndClosesAtTheEnd() throws Exception {
		AlarmVideoActivity a = open();
		final LibVLC vlc = Util.getLibVlcInstance();
		SeekBar bar = a.findViewById(R.id.play_seekbar);
		TextView time = a.findViewById(R.id.progress_tv);

		// The pause button toggles, and the first click stops playback. The 600 ms sleep checks
		// that the play position really froze, not just the playing flag.
		click(a, R.id.btn_pause);
		assertFalse(vlc.isPlaying());
		long paused = vlc.getTime();
		Thread.sleep(600);
		assertEquals(paused, vlc.getTime());
		click(a, R.id.btn_pause);
		assertTrue(vlc.isPlaying());

		// After rewind the label reads zero of thirty seconds. The player time is only required to
		// be under 1000 ms, since playback may already have moved on a little.
		click(a, R.id.btn_rew);
		assertEquals("00:00:00/00:00:30", time.getText().toString());
		assertTrue(vlc.getTime() < 1000);

		// Calls the seek bar's listener directly with fromUser true, as a drag would. A seek to
		// 20000 ms must move the player at least that far.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
		assertTrue(vlc.getTime() >= 20000);
		// Fast-forward jumps to the full length. Reaching the end then brings up the end dialog,
		// and after it the activity finishes itself.
		click(a, R.id.btn_ff);
		assertEquals("00:00:30/00:00:30", time.getText().toString());

		waitFor("the end message", () -> "历史录像播放完毕".equals(dialog()));
		waitFor("the screen to close", a::isFinishing);
	}

	@Test
	public void snapshotMuteFullScreenAndBack() throws Exception {
		AlarmVideoActivity a = open();
		// The snapshot toast is a fixed prefix followed by the saved path. The file is a PNG under
		// MainActivity.IMG_PATH, named after the videoTitle extra, with a type 0 media row for
		// this device.
		click(a, R.id.btn_photo);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("图片保存在" + MainActivity.IMG_PATH + "/door-"));
		String path = toast.substring("图片保存在".length());
		assertArrayEquals(new int[] { 640, 360 }, VideoScreens.pngSize(path));
		assertEquals(1, VideoScreens.count("select count(*) from media where deviceid = ? and type = 0 and filepath = ?", DID, path));

		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// The volume is set to 5 first, so that the second toggle can be seen to restore that
		// level, not some default.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		click(a, R.id.btn_volume);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		click(a, R.id.btn_volume);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// After two clicks on the video surface the screen is landscape and the title bar is gone.
		click(a, R.id.playSurface);
		click(a, R.id.playSurface);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertEquals(View.GONE, a.findViewById(R.id.big_title_rl).getVisibility());

		// The player is taken before leaving so it can be checked as stopped once the activity has
		// finished.
		LibVLC vlc = Util.getLibVlcInstance();
		click(a, R.id.btn_bck);
		waitFor("the screen to close", a::isFinishing);
		assertFalse(vlc.isPlaying());
	}

	@Test
	public void millisToStringInEachScreen() {
		// The result is hours, minutes and seconds, two digits each at least: 3723000 ms is 1 h 2
		// min 3 s. A negative value gets a leading minus before the formatted magnitude.
		assertEquals("01:02:03", AlarmVideoActivity.millisToString(3723000));
		assertEquals("-00:00:05", AlarmVideoActivity.millisToString(-5000));
		// Hours do not wrap at 24, so 90000000 ms gives 25 h.
		assertEquals("25:00:00", com.ralviria.bfyy.standard.PlayActivity.millisToString(90000000));
		// Milliseconds are dropped toward zero: 61999 ms is 61 whole seconds, one minute and one
		// second, with the minus sign kept.
		assertEquals("-00:01:01", com.ralviria.bfyy.standard.PlaybackActivity.millisToString(-61999));
	}
}
