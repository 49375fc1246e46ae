/*
 * Drives PlayActivity's live view under Robolectric, with MainActivity set up first. open builds
 * the intent extras, playing waits for video and reports which URL won, and back leaves the screen
 * and waits for it to finish. VideoScreens supplies URLs that play (LIVE) and URLs that do not
 * (CLOSED, CLOSED2), so each test chooses which of the local, direct and relay URLs can play. The
 * checks read the player, private fields by reflection, toasts, the music stream volume, database
 * counts and the scripts recorded for the main page.
 */
package com.ralviria.bfyy.standard;

import static com.ralviria.bfyy.standard.VideoScreens.CLOSED;
import static com.ralviria.bfyy.standard.VideoScreens.CLOSED2;
import static com.ralviria.bfyy.standard.VideoScreens.LIVE;
import static com.ralviria.bfyy.standard.VideoScreens.click;
import static com.ralviria.bfyy.standard.VideoScreens.dialog;
import static com.ralviria.bfyy.standard.VideoScreens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralviria.bfyy.MainActivity;
import com.ralviria.bfyy.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.cordova.PageBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.LibVLC;
import org.videolan.vlc.Util;

/** Live view of the camera 22812251005 (tiny_user) on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageBridge.Recorder.class)
public class PlayActivityTest {
	/**
	 * The device whose flags are all on in the default extras. The database and page checks filter
	 * by this id.
	 */
	private static final String DID = "22812251005";
	/**
	 * Kept so tests can read the scripts that PlayActivity's exit sends to the main page.
	 */
	private MainActivity main;

	@Before
	public void start() {
		main = VideoScreens.main();
	}

	/**
	 * The base defaults go in first, then more. A key repeated in more replaces the default value
	 * but keeps the default's position. The map is then flattened back into alternating keys and
	 * values for VideoScreens.open, and more must have an even length.
	 */
	private PlayActivity open(String local, String direct, String relay, String... more) {
		Map<String, String> extras = new LinkedHashMap<String, String>();
		String[] base = { "videoTitle", "cam", "did", DID, "localPlayUrl", local, "derictPlayUrl", direct, "relayPlayUrl", relay,
				"account", "tiny_user", "loginSession", "S-TINY-LIVE", "channelNo", "1", "devType", "1", "cloudsControlFlag", "Y",
				"ptzFlag", "1", "focusFlag", "1", "voicePlayFlag", "1", "voiceBaseUrl", "http://127.0.0.1:9100/", "limitTime", "" };
		for (String[] kv : new String[][] { base, more })
			for (int i = 0; i < kv.length; i += 2)
				extras.put(kv[i], kv[i + 1]);
		String[] flat = new String[extras.size() * 2];
		int i = 0;
		for (Map.Entry<String, String> e : extras.entrySet()) {
			flat[i++] = e.getKey();
			flat[i++] = e.getValue();
		}
		return VideoScreens.open(PlayActivity.class, flat);
	}

	/** Waits until the video shows (the loading dialog gone), then gives the URL type that plays. */
	private int playing(final PlayActivity a) throws Exception {
		final LibVLC vlc = Util.getLibVlcInstance();
		// The player reporting play is not enough. The mVideoWidth field must also be set and the
		// loading dialog gone before the video counts as showing.
		waitFor("video", () -> vlc.isPlaying() && ReflectionHelpers.getField(a, "mVideoWidth") != null && dialog() == null);
		// As the first test shows, 2 means the local URL plays, 0 the direct one and 1 the relay.
		return (Integer) ReflectionHelpers.getField(a, "playUrlType");
	}

	private void back(PlayActivity a) throws Exception {
		click(a, R.id.btn_bck);
		waitFor("the screen to close", a::isFinishing);
	}

	@Test
	public void playsLocalElseDirectElseRelayElseTimesOut() throws Exception {
		// Each open makes a different one of the three URLs LIVE, and the type returned names that
		// one.
		PlayActivity a = open(LIVE, CLOSED, CLOSED2);
		assertEquals(2, playing(a));
		back(a);
		a = open(CLOSED, LIVE, CLOSED2);
		assertEquals(0, playing(a));
		back(a);
		a = open(CLOSED, CLOSED2, LIVE);
		assertEquals(1, playing(a));
		back(a);
		// With no URL LIVE, the timeout message appears and the screen closes itself without a
		// back click.
		final PlayActivity none = open(CLOSED, CLOSED2, "rtsp://127.0.0.1:3/x");
		waitFor("the timeout message", () -> "连接设备超时".equals(dialog()));
		waitFor("the screen to close", none::isFinishing);
	}

	@Test
	public void qualitySwitchPlaysTheServiceUrls() throws Exception {
		PlayActivity a = open(CLOSED, LIVE, CLOSED2);
		assertEquals(0, playing(a));
		// The quality button replaces the local and relay URLs with ones built from the device id
		// and plays again. This time the local URL wins (type 2).
		click(a, R.id.btn_quality);
		assertEquals("rtsp://127.0.0.1:8554/22812251005-local", ReflectionHelpers.getField(a, "localPlayUrl"));
		assertEquals("rtsp://127.0.0.1:8554/22812251005-relay", ReflectionHelpers.getField(a, "relayPlayUrl"));
		assertEquals(2, playing(a));
		back(a);
	}

	/**
	 * Builds an event with one pointer for each x,y pair, with ids 0, 1 and so on. down is the
	 * gesture's start time, and the event time is now.
	 */
	private static MotionEvent touch(long down, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The trailing arguments are metaState 0, buttonState 0, precision 1 in x and y, deviceId
		// 0, edgeFlags 0, source 0 and flags 0.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A fling to the left and a pinch apart on the video. */
	private static void flingAndPinch(PlayActivity a) throws Exception {
		View surface = a.findViewById(R.id.playSurface);
		long down = SystemClock.uptimeMillis();
		// The pointer goes down at x 250, moves to 180 and comes up at 100, 20 ms apart, which
		// makes a quick leftward drag along one line.
		surface.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 250, 100));
		SystemClock.sleep(20);
		surface.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 180, 100));
		SystemClock.sleep(20);
		surface.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 100, 100));
		pinchApart(a);
	}

	private static void pinchApart(PlayActivity a) throws Exception {
		View surface = a.findViewById(R.id.playSurface);
		long down = SystemClock.uptimeMillis();
		// Shifted into the action's pointer-index bits, this marks pointer 1 as the one going down
		// or up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		surface.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | second, 150, 100, 170, 100));
		// The two pointers start 20 px apart and end 220 px apart, which is a spread.
		surface.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | second, 50, 100, 270, 100));
		// The condition is true already, so waitFor ends after its first check. The callers read
		// the toasts only after this call.
		waitFor("the answers", () -> true);
	}

	@Test
	public void ptzAndZoomOnlyWhereTheFlagsAllow() throws Exception {
		// 22812251004 has neither cradle head nor zoom: the service refuses both
		String[] noPtz = { "did", "22812251004", "account", "demo_user", "loginSession", "S-DEMO-LIVE" };
		// With both flags off, neither gesture produces any toast at all.
		PlayActivity a = open(LIVE, CLOSED, CLOSED2, concat(noPtz, "cloudsControlFlag", "N", "focusFlag", "0"));
		ShadowToast.reset();
		flingAndPinch(a);
		assertEquals(0, ShadowToast.shownToastCount());
		back(a);

		// With the flags on but a device the service refuses, the two gestures give the two toasts
		// checked below.
		a = open(LIVE, CLOSED, CLOSED2, noPtz);
		ShadowToast.reset();
		flingAndPinch(a);
		assertTrue(ShadowToast.showedToast("该设备不支持云台控制"));
		assertTrue(ShadowToast.showedToast("操作失败"));
		back(a);

		// 22812251005 zooms in 3 steps; each pinch's stop, 2 s later, leaves the focus where it is
		a = open(LIVE, CLOSED, CLOSED2);
		// Each of three pinches gives the zooming toast, and the 2.2 s sleep outlasts the stop
		// sent 2 s after each pinch. A fourth pinch then gets the limit toast.
		for (int i = 0; i < 3; i++) {
			ShadowToast.reset();
			pinchApart(a);
			assertEquals("焦距放大中...", ShadowToast.getTextOfLatestToast());
			Thread.sleep(2200);
		}
		pinchApart(a);
		assertEquals("已达最大焦距", ShadowToast.getTextOfLatestToast());
		back(a);
	}

	/**
	 * Appends b to a in a new array, leaving both inputs as they were.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	public void recordsSnapshotsAndMutes() throws Exception {
		final PlayActivity a = open(LIVE, CLOSED, CLOSED2);
		playing(a);
		// The record button toggles. The first click starts recording and puts a mark in msg_tv,
		// and the second stops it and reports the file path after the toast's prefix.
		click(a, R.id.btn_record);
		assertEquals("开始录像……", ShadowToast.getTextOfLatestToast());
		final TextView msg = a.findViewById(R.id.msg_tv);
		waitFor("the recording mark", () -> msg.getText().toString().startsWith("录像中."));
		click(a, R.id.btn_record);
		waitFor("the recording", () -> ShadowToast.getTextOfLatestToast().startsWith("录像完毕，视频文件保存在"));
		String video = ShadowToast.getTextOfLatestToast().substring("录像完毕，视频文件保存在".length());
		// The video goes under VIDEO_PATH, named after videoTitle, and must be non-empty with a
		// type 1 media row. Photos use type 0.
		assertTrue(video, video.startsWith(MainActivity.VIDEO_PATH + "/cam-") && new File(video).length() > 0);
		assertEquals(1, VideoScreens.count("select count(*) from media where deviceid = ? and type = 1 and filepath = ?", DID, video));

		click(a, R.id.btn_photo);
		String photo = ShadowToast.getTextOfLatestToast().substring("图片保存在".length());
		assertTrue(photo, photo.endsWith(".png"));
		assertArrayEquals(new int[] { 640, 360 }, VideoScreens.pngSize(photo));
		assertEquals(1, VideoScreens.count("select count(*) from media where deviceid = ? and type = 0 and filepath = ?", DID, photo));

		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// The level is set to 6 before the volume button mutes, so the restore by volume3 can be
		// told apart from a default.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		click(a, R.id.volume);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		click(a, R.id.volume3);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		back(a);
	}

	@Test
	public void voiceTalkUploadsListsAndPlaysBack() throws Exception {
		// the microphone: a 1 kHz tone at 8 kHz, delivered in real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int n;

			@Override
			public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
				// Each pair of bytes is one 16-bit sample, low byte first. n counts samples across
				// calls so the sine stays continuous. 8000·sin(2πn/8) repeats every 8 samples,
				// which is 1 kHz at 8 kHz, and its peaks sit near 8000.
				for (int i = 0; i + 1 < size; i += 2, n++) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * n / 8));
					buf[offset + i] = (byte) s;
					buf[offset + i + 1] = (byte) (s >> 8);
				}
				// 8 kHz 16-bit audio is 16000 bytes a second, so size bytes take size/16 ms.
				// Sleeping that long hands them over at real-time pace.
				SystemClock.sleep(size / 16);
				return size;
			}
		});
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Gathers every buffer written to any AudioTrack, so the playback of the recorded voice
		// can be measured.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));

		PlayActivity a = open(LIVE, CLOSED, CLOSED2);
		playing(a);
		// The speak button shows the voice list. Holding btnSpeaking for 600 ms records, and
		// releasing it should save, upload and list the clip.
		click(a, R.id.speak);
		assertEquals(View.VISIBLE, a.findViewById(R.id.vioce_list_ly).getVisibility());
		View speaking = a.findViewById(R.id.btnSpeaking);
		long down = SystemClock.uptimeMillis();
		speaking.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 10, 10));
		Thread.sleep(600);
		speaking.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 10, 10));

		final ListView list = a.findViewById(R.id.vioce_list);
		waitFor("the voice in the list", () -> list.getAdapter().getCount() == 1);
		@SuppressWarnings("unchecked")
		Map<String, String> voice = (Map<String, String>) list.getAdapter().getItem(0);
		byte[] wav = Files.readAllBytes(new File(voice.get("filepath")).toPath());
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		// Byte 20 is the low byte of the format code in the fmt chunk, right after the 44-byte
		// header's RIFF and fmt fields begin.
		assertEquals(7, wav[20]); // µ-law
		// The 44-byte header plus more than 2000 data bytes means more than a quarter second at
		// one byte per sample and 8000 samples a second.
		assertTrue(wav.length > 44 + 2000);
		// The uploaded copy must match the local file byte for byte.
		assertArrayEquals(wav, Files.readAllBytes(new File(standins.VoiceUpload.DIR, voice.get("filename")).toPath()));
		assertEquals(1, VideoScreens.count("select count(*) from voice where deviceid = ? and filepath = ?", DID, voice.get("filepath")));

		// The list gets a size and a layout by hand so that it has a child view at position 0 to
		// click.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 100);
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor("the voice played back", () -> played.size() > 4000);
		short[] pcm = new short[played.size() / 2];
		byte[] b = played.toByteArray();
		int loud = 0;
		// Played samples are 16-bit little-endian. In every 8-sample cycle, the samples at 45°,
		// 90°, 135° and so on, 4 of 8, reach about 5657 or 8000. So more than a quarter above 5000
		// means the tone came through.
		for (int i = 0; i < pcm.length; i++)
			if (Math.abs((short) ((b[2 * i] & 0xFF) | (b[2 * i + 1] << 8))) > 5000)
				loud++;
		assertTrue("tone heard: " + loud, loud > pcm.length / 4);
		back(a);
	}

	@Test
	public void timeLimitProgressAndUsageOnLeaving() throws Exception {
		// With limitTime 1 the limit bar shows with max 600, and its progress must reach 3 while
		// playing.
		final PlayActivity a = open(LIVE, CLOSED, CLOSED2, "limitTime", "1");
		playing(a);
		final ProgressBar limit = a.findViewById(R.id.video_progress);
		assertEquals(View.VISIBLE, limit.getVisibility());
		assertEquals(600, limit.getMax());
		waitFor("the time limit running", () -> limit.getProgress() >= 3);
		back(a);
		// After leaving, the main page receives updateDataflow with the device id, an integer and
		// a number that may be in exponent form. One data_flow row is stored.
		waitFor("the usage in the page", () -> PageBridge.scripts(main).stream()
				.anyMatch(js -> js.matches("updateDataflow\\('" + DID + "',\\d+,[-\\d.E]+\\)")));
		assertEquals(1, VideoScreens.count("select count(*) from data_flow where deviceid = ?", DID));
	}

	@Test
	public void refusedVoiceUploadSaysSoAndTheListIsTold() throws Exception {
		// This microphone reports the full size without writing any samples, at the same real-time
		// pace.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
				SystemClock.sleep(size / 16);
				return size;
			}
		});
		// S-DEMO-OLD has expired, so the upload is refused
		PlayActivity a = open(LIVE, CLOSED, CLOSED2, "account", "demo_user", "loginSession", "S-DEMO-OLD");
		playing(a);
		final ListView list = a.findViewById(R.id.vioce_list);
		// Records whether the adapter's change notice came on the main thread. The count check
		// then confirms the ListView and its adapter agree.
		final boolean[] told = new boolean[1];
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				told[0] = Looper.myLooper() == Looper.getMainLooper();
			}
		});
		click(a, R.id.speak);
		View speaking = a.findViewById(R.id.btnSpeaking);
		long down = SystemClock.uptimeMillis();
		speaking.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 10, 10));
		Thread.sleep(300);
		speaking.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 10, 10));
		waitFor("the failure message", () -> ShadowToast.showedToast("语音对讲失败"));
		assertTrue(told[0]);
		assertEquals(list.getAdapter().getCount(), list.getCount());
		back(a);
	}

	@Test
	public void leavingMutedWithNoNetworkClosesRestoresTheVolumeAndCountsOnce() throws Exception {
		final PlayActivity a = open(LIVE, CLOSED, CLOSED2);
		playing(a);
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		click(a, R.id.volume);
		// The network is removed after muting, so leaving must still close the screen and bring
		// the volume back to 6.
		Shadows.shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		back(a);
		// the stop that follows finishing
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The sleep and the always-true waitFor give background work time to finish before the
		// counts are read.
		Thread.sleep(1000);
		waitFor("the usage", () -> true);
		assertEquals(1, VideoScreens.count("select count(*) from data_flow where deviceid = ?", DID));
		assertEquals(1, PageBridge.scripts(main).stream().filter(js -> js.startsWith("updateDataflow('" + DID)).count());
	}
}
