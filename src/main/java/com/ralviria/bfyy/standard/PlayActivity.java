/*
 * Plays a camera's live stream through LibVLC on a SurfaceView, and adds snapshots, clip
 * recording, mute, a quality switch, full-screen toggling, fling-driven pan/tilt, pinch-driven
 * zoom and push-to-talk voice messages. onCreate reads the intent extras in getValue before
 * initComponents builds the UI from them. onStart then loads the first reachable of the local or
 * direct play URL, and a LibVLC error event leads to loadMedia, which falls back to the next URL
 * or closes. Worker threads never touch views: they post numbered messages to `handler`, which
 * does the UI work on the main thread. stop() tears down LibVLC on a worker thread, reports
 * elapsed time and traffic to MainActivity and a data_flow row, and then finishes the activity
 * through message 84.
 */
package com.ralviria.bfyy.standard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviria.audio.BufferUtils;
import com.ralviria.audio.SIPCodecPCMU;
import com.ralviria.audio.WaveHeader;
import com.ralviria.bfyy.DataFlowChart;
import com.ralviria.bfyy.DbUtil;
import com.ralviria.bfyy.MainActivity;
import com.ralviria.bfyy.R;
import com.ralviria.mobile.util.Base64Utils;
import com.ralviria.mobile.util.ScreenAdpter;
import com.ralviria.mobile.util.WsUtil;
import com.zendetro.ubap.UbapAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.Util;
import org.videolan.vlc.WeakHandler;

/**
 * Acts as its own surface callback, surface click and touch listener, gesture listener and
 * IVideoPlayer, so LibVLC size callbacks, surface lifecycle and finger input all arrive as methods
 * of this one class and share its fields directly.
 */
@SuppressLint({ "DefaultLocale", "SimpleDateFormat", "HandlerLeak", "NewApi" })
public class PlayActivity extends Activity implements SurfaceHolder.Callback,
		OnClickListener, IVideoPlayer, OnGestureListener, OnTouchListener {
	private static final String TAG = PlayActivity.class.getCanonicalName();
	// Microphone capture and voice playback share these settings (8000 Hz, mono, 16-bit PCM), and
	// both buffer sizes are derived from them through getMinBufferSize.
	private static int sampleRate = 8000;
	private static int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	private RelativeLayout bigTitleRl;
	private TextView bigTitleTv;
	private FrameLayout videoRl;
	private RelativeLayout controlRl;
	private LinearLayout controlRl3;
	private LinearLayout controlRl2;
	private LinearLayout controlRl4;
	private SurfaceView playSurface;
	private SurfaceHolder mSurfaceHolder;
	private ImageButton nomalScreBtn;
	private ImageButton fullScreBtn;
	private ImageButton btnBck;
	private ImageButton stopBtn;
	private ImageButton stopBtn2;
	private String localPlayUrl;
	private String directPlayUrl;
	private String relayPlayUrl;
	private String did = null;
	private String cloudsControlFlag = null;
	private String voicePlayFlag = null;
	private String account;
	private String loginSession;
	private String channelNo;
	private ImageButton btnRecord;
	private TextView speedTv;
	private TextView speedTv2;
	private TextView dataflowTv;
	private TextView dataflowTv2;
	private DataFlowChart dataFlowChart;
	private ImageButton btnRecord2;
	private ImageButton btnVolume;
	private ImageButton btnVolume3;
	private ImageButton btnPhoto;
	private ImageButton btnPhoto2;
	private ImageButton btnQuality;
	private ImageButton btnQuality2;
	private ImageButton btnSpeak;
	private ImageButton btnKeyBoard;
	SeekBar skbVolume = null;
	private String stunIp;
	private Integer stunPort;
	private String subStunIp;
	private Integer subStunPort;
	private String voiceBaseUrl;
	private String focusFlag;
	private String devType;
	private String ptzFlag;
	private ImageView cameraIv;

	// Rows loaded from DbUtil.queryVoice for this device, backing the VoiceAdapter; uploadFile
	// appends new rows to it through voiceHandler message 1.
	List<Map<String, String>> voicelist;
	private ListView voiceListView;
	private LinearLayout voiceListLy;
	// At most one voice playback thread is kept here; a list click frees the current one before
	// starting a replacement.
	PCMAudioTrack m_player = null;
	private AudioRecord audioRecord = null;
	private AudioTrack audioTrack = null;
	// playBufSize is set by createAudioTrack and recBufSize by createAudioRecord; both stay 0
	// until those run, and recBufSize also sizes the WAV copy buffer and divides the stored voice
	// duration.
	private int playBufSize = 0;
	private int recBufSize = 0;
	private Thread recordingThread = null;
	// sdf has no spaces or colons, so it is used inside file names and voice create times; sdf2
	// formats the createdtime column of the data_flow row.
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// Double-tap state for onClick on the surface; lastClickTime of -1 marks that no click has
	// been seen yet.
	public int clickCount = 0;
	public long lastClickTime = -1;

	private Button btnSpeaking;
	private boolean isPlaying = true;
	private boolean isMute = false;
	// Boxed Boolean, so every reader tests for null before unboxing, except onKeyDown.
	private Boolean isFullScreen = false;
	private boolean isRecording = false;
	// Written on the main thread by start/stopRecording and polled by the capture thread's loop,
	// so volatile makes the stop visible to that loop.
	private volatile boolean isVoiceRecording = false;
	AlertDialog alert;
	private String filePath;
	private ProgressDialog mProgressDialog;
	private ImageButton noShowBtn1;
	private SharedPreferences sharedPrefs;
	private RelativeLayout overlayV;
	private ImageButton noShowBtn2;
	private RelativeLayout overlayH;
	private String publicIpAddress;
	private Integer publicPort;
	private Integer mVideoHeight;
	private Integer mVideoWidth;
	private Integer mVideoVisibleHeight;
	private Integer mVideoVisibleWidth;
	// Last music-stream volume read by getVolume; unmute and onStop restore it.
	private Integer mVolume = 0;
	private boolean isHighQulity = false;
	// Set just after a quality click stops playback; the MediaPlayerStopped event consumes it and
	// loads the new URLs instead of treating the stop as final.
	private boolean changeQuality = false;
	// Which URL is playing: 2 local, 0 direct, 1 relay; loadMedia reads it to choose the next
	// fallback after an error.
	private Integer playUrlType = 0;
	private float buffering = 0; // 缓冲百分比
	private boolean isBuffering = false;
	private String mVideoTitle;
	private long startTime = 0;
	Builder builder;
	private Thread updateTimeThread = null;
	private boolean updateTimeThreadFlag = false;
	private ProgressBar videoProgressBar;

	// Bytes per megabyte, the threshold between KB and MB in the traffic display.
	private long mb = 1024 * 1024;
	DecimalFormat df = new DecimalFormat("##0.00");
	private long speed = 0;
	// Device-wide byte counters captured when the activity is constructed; totalDataflow is the
	// growth since then, so it counts all traffic on the device during playback, not only this
	// stream.
	private long initDataflow = TrafficStats.getTotalRxBytes()
			+ TrafficStats.getTotalTxBytes();
	private long lastDataflow = TrafficStats.getTotalRxBytes()
			+ TrafficStats.getTotalTxBytes();
	private double totalDataflow = 0;
	private int limitTime;

	// Runs on the main thread. Message 1 carries one voice row map built by uploadFile on a worker
	// thread; it is appended to the list and the adapter is refreshed so the new clip appears.
	private Handler voiceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				voicelist.add((Map<String, String>) msg.obj);
				((VoiceAdapter) voiceListView.getAdapter()).notifyDataSetChanged();
				voiceListView.setSelection(voiceListView.getBottom());
				break;
			default:
				break;
			}
		}
	};

	// Number of dots shown in the recording indicator; it cycles through 0 to 6 dots, one step per
	// 500 ms tick.
	private int cnt = 0;

	// Main-thread dispatcher for the numeric codes posted by worker threads and LibVLC events: 81
	// traffic tick, 82 recording indicator, 83/84 bracket stop(), 89 end of video, 118 resize, 119
	// URL fallback, 121/128 hint timeouts, 130/131 buffering dialog, 132–144 toasts, 145
	// time-limit tick.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 81:
				// 流量统计
				if (mLibVLC != null && mLibVLC.isPlaying()) {
					// The tick arrives about once per second, so the byte delta divided by 1024
					// approximates KB/s; for example 307,200 bytes since the last tick gives speed
					// 300, and the chart receives 300 / 200 = 1.5.
					long currDataflow = TrafficStats.getTotalRxBytes()
							+ TrafficStats.getTotalTxBytes();
					totalDataflow = currDataflow - initDataflow;

					speed = (currDataflow - lastDataflow) / 1024;
					dataFlowChart.updateDataFlow((float) (speed / 200.0));
					lastDataflow = currDataflow;
					speedTv.setText(String.valueOf(speed) + "KB/S");
					speedTv2.setText(String.valueOf(speed) + "K/S");

					StringBuffer dataflow = new StringBuffer("");
					// Chooses the unit by size: 512 bytes shows as 512.0B, 1,536 bytes as 1.50KB,
					// and 3,145,728 bytes as 3.00MB; totalDataflow is a double, so each division
					// keeps its fraction.
					if (totalDataflow < 1024) {
						dataflow.append(totalDataflow).append("B");
					} else if (totalDataflow >= 1024 && totalDataflow < mb) {
						float flow = (float) (totalDataflow / 1024);
						dataflow.append(df.format(flow)).append("KB");
					} else {
						float flow = (float) (totalDataflow / (mb * 1.0));
						dataflow.append(df.format(flow)).append("MB");
					}
					dataflowTv.setText(dataflow.toString());
					dataflowTv2.setText(dataflow.toString());
				} else {
					StringBuffer dataflow = new StringBuffer("");
					if (totalDataflow < 1024) {
						dataflow.append(totalDataflow).append("B");
					} else if (totalDataflow >= 1024 && totalDataflow < mb) {
						float flow = (float) (totalDataflow / 1024);
						dataflow.append(df.format(flow)).append("KB");
					} else {
						float flow = (float) (totalDataflow / (mb * 1.0));
						dataflow.append(df.format(flow)).append("MB");
					}
					speedTv.setText("0KB/S");
					speedTv2.setText("0K/S");
					dataflowTv.setText(dataflow.toString());
					dataflowTv2.setText(dataflow.toString());
				}
				break;
			case 82:
				// Posted every 500 ms by the thread the record button starts; once isRecording is
				// false, the counter and text reset.
				if (isRecording) {
					String dots = "";
					if (cnt > 6) {
						cnt = 0;
					}
					for (int i = 0; i < cnt; i++) {
						dots += ".";
					}
					cnt++;
					msgTv.setText("录像中" + dots);
				} else {
					cnt = 0;
					msgTv.setText("");
				}
				break;
			case 83:
				// 83 is sent at the start of stop() and 84 at its end, so the closing dialog stays
				// up while LibVLC is released and traffic is reported.
				hideProgressDialog();
				showProgressDialog(getString(R.string.closing));
				break;
			case 84:
				hideProgressDialog();
				finish();
				break;
			case 89:
				// Sent once per activity, on the first end-reached event; the message stays up for
				// 3 s before stop() closes the screen.
				showProgressDialog("视频播放完毕");
				new Thread() {
					public void run() {
						try {
							Thread.sleep(3000);
							PlayActivity.this.stop();
						} catch (Exception e) {

						}
					}
				}.start();
				break;
			case 100:
				// filePath holds the snapshot path set by the photo listener just before this
				// message is sent.
				Toast.makeText(PlayActivity.this, "图片保存在" + filePath,
						Toast.LENGTH_SHORT).show();
				break;
			case 118:
				changeSurfaceSize();
				break;
			case 119:
				// Posted after MediaPlayerEncounteredError, so the fallback in loadMedia runs on
				// the main thread.
				loadMedia();
				break;
			case 121:
				overlayV.setVisibility(View.GONE);
				break;
			case 128:
				overlayH.setVisibility(View.GONE);
				break;
			case 130:
				// buffering is LibVLC's percentage, so a value of 42.5 shows as 42.5%.
				showProgressDialog("数据缓冲中，" + buffering + "%");
				break;
			case 131:
				hideProgressDialog();
				break;
			case 132:
				Toast.makeText(PlayActivity.this, "数据缓冲中，请稍候退出",
						Toast.LENGTH_SHORT).show();
				break;
			case 133:
				Toast.makeText(PlayActivity.this, "该设备不支持云台控制",
						Toast.LENGTH_SHORT).show();
				break;
			case 134:
				Toast.makeText(PlayActivity.this, "焦距放大中...", Toast.LENGTH_LONG).show();
				break;
			case 135:
				Toast.makeText(PlayActivity.this, "焦距缩小中...", Toast.LENGTH_LONG).show();
				break;
			case 136:
				Toast.makeText(PlayActivity.this, "已达最大焦距", Toast.LENGTH_LONG).show();
				break;
			case 137:
				Toast.makeText(PlayActivity.this, "已达最小焦距", Toast.LENGTH_LONG).show();
				break;
			case 144:
				Toast.makeText(PlayActivity.this, "操作失败", Toast.LENGTH_LONG).show();
				break;
			case 145:
				// Ticked every 100 ms by videoProgress. The max is limitTime × 600, so a 5-minute
				// limit gives 3,000 ticks; at the max, the ticker is stopped and interrupted and
				// the player closes.
				if (videoProgressBar.getProgress() < videoProgressBar.getMax()) {
					videoProgressBar.setProgress(videoProgressBar.getProgress() + 1);
				} else {
					progressFlag = false;
					videoProgress.interrupt();
					stop();
				}
				break;

			default:
				break;
			}
		}
	};

	// Reuses the current dialog if there is one and only changes its text; a null message selects
	// the default loading string. Any exception while creating or showing the dialog is ignored.
	private void showProgressDialog(String msg) {
		try {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(PlayActivity.this);
			}
			if (msg == null) {
				mProgressDialog.setMessage(getResources().getString(
						R.string.loadvideo));
			} else {
				mProgressDialog.setMessage(msg);
			}
			mProgressDialog.show();
		} catch (Exception e) {

		}
	}

	// Nulling the field makes the next showProgressDialog create a new dialog instead of reusing
	// the dismissed one.
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	// Caches the current music volume in mVolume as well as returning it, so the mute listener can
	// restore it later.
	private int getVolume() {
		mVolume = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		return mVolume;
	}

	private void setVolume(int volume) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	// Teardown on a worker thread: the LibVLC event handler is removed before detach/stop/destroy,
	// so no events reach VideoEventHandler during release. Playing time in milliseconds since
	// onCreate and totalDataflow are then sent to MainActivity as a script call, for example
	// updateDataflow('dev1',65000,2048.0). A data_flow row is inserted, and message 84 finishes
	// the activity.
	private void stop() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				hideProgressDialog();
				handler.sendEmptyMessage(83);
				if (mLibVLC != null) {
					try {
						EventHandler.getInstance().removeHandler(mEventHandler);
						mLibVLC.detachSurface();
						mLibVLC.stop();
						mLibVLC.destroy();
						mLibVLC = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.d(TAG, "上报数据流量");

				long endTime = new Date().getTime();
				StringBuffer script = new StringBuffer("updateDataflow('");
				script.append(did).append("',")
						.append((endTime - startTime)).append(",")
						.append(totalDataflow);
				script.append(")");
				MainActivity.mainActivity.sendJavascript(script.toString());

				// 流量统计日志
				StringBuffer sql = new StringBuffer();
				Date date = new Date();
				String id = UUID.randomUUID().toString();
				ConnectivityManager manager = (ConnectivityManager) PlayActivity.this
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = manager.getActiveNetworkInfo();

				// Only the device id comes from outside, and it goes through sqlEscapeString; the
				// id, flow, network type (-1 with no active network) and timestamp are produced
				// locally.
				sql.append("INSERT INTO ")
						.append("data_flow ")
						.append("(id, deviceid, dataflow, nettype, createdtime) values (")
						.append("'" + id + "'").append(",")
						.append(DatabaseUtils.sqlEscapeString(String.valueOf(did)))
						.append(",'" + totalDataflow + "'")
						.append(",'" + (info == null ? -1 : info.getType()) + "'")
						.append(",'" + sdf2.format(date) + "')");
				Log.i(TAG, sql.toString());
				DbUtil.execMySQL(sql.toString());
				handler.sendEmptyMessage(84);
			}
		}).start();
	}

	// Clearing the flag and interrupting the thread wakes the traffic thread from its sleep, so it
	// sees the flag and exits without posting further ticks.
	@Override
	public void onDestroy() {
		super.onDestroy();
		UbapAgent.leavePage();
		updateTimeThreadFlag = false;
		if (updateTimeThread != null) {
			updateTimeThread.interrupt();
		}
		mLibVLC = null;
	}

	// Formats elapsed and total milliseconds as hh:mm:ss pairs, for example 00:01:05/00:10:00.
	private void showVideoTime(int t, int l) {
		progressTv.setText(millisToString(t) + "/" + millisToString(l));
	}

	// Sets the surface buffer to the decoded video size. In portrait mode, it also shrinks the
	// surface view to the size ScreenAdpter fits inside videoRl; in full screen, the view keeps
	// the screen size set by playForFullScreen. It relies on setSurfaceSize having stored nonzero
	// dimensions first.
	private void changeSurfaceSize() {
		// get media size
		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		// get screen size
		if (isFullScreen == null || !isFullScreen) {
			ScreenAdpter.Result result = ScreenAdpter
					.getSuitableSize(videoRl.getLayoutParams().width, videoRl
							.getLayoutParams().height, mVideoWidth, mVideoHeight);
			ViewGroup.LayoutParams params = playSurface.getLayoutParams();
			params.height = result.height;
			params.width = result.width;
			playSurface.setLayoutParams(params);
		}
	}

	// Toggles between portrait (page P07) and landscape full screen (page P08), closing the
	// current tracking page first. Portrait gives the video area the screen height minus the title
	// and control bar heights and fits the surface inside it; landscape gives both the container
	// and the surface the full display metrics.
	private void playForFullScreen() {
		UbapAgent.leavePage();
		if (isFullScreen != null && isFullScreen) {
			UbapAgent.enterPage("P07");
			bigTitleRl.setVisibility(View.VISIBLE);
			controlRl3.setVisibility(View.GONE);
			controlRl3.setGravity(Gravity.CENTER_VERTICAL);
			isFullScreen = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int height = dm.heightPixels - bigTitleRl.getLayoutParams().height
					- controlRl.getLayoutParams().height;
			ViewGroup.LayoutParams params = videoRl.getLayoutParams();
			params.height = height;
			params.width = dm.widthPixels;
			videoRl.setLayoutParams(params);

			ScreenAdpter.Result result = ScreenAdpter
					.getSuitableSize(videoRl.getLayoutParams().width, videoRl
							.getLayoutParams().height, mVideoWidth, mVideoHeight);
			ViewGroup.LayoutParams params1 = playSurface.getLayoutParams();
			params1.height = result.height;
			params1.width = result.width;

			playSurface.setLayoutParams(params1);
			playSurface.invalidate();

		} else {
			UbapAgent.enterPage("P08");
			bigTitleRl.setVisibility(View.GONE);
			isFullScreen = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			android.widget.RelativeLayout.LayoutParams params1 = (android.widget.RelativeLayout.LayoutParams) videoRl
					.getLayoutParams();
			params1.topMargin = 0;
			params1.bottomMargin = 0;
			params1.leftMargin = 0;
			params1.rightMargin = 0;
			params1.height = dm.heightPixels;
			params1.width = dm.widthPixels;
			videoRl.setLayoutParams(params1);

			controlRl3.setVisibility(View.VISIBLE);

			ViewGroup.LayoutParams params = playSurface.getLayoutParams();
			params.height = dm.heightPixels;
			params.width = dm.widthPixels;
			playSurface.setLayoutParams(params);

			// 页面底部提示
			sharedPrefs = getSharedPreferences("189eys", MODE_PRIVATE);
			boolean noShow2 = sharedPrefs.getBoolean("noShow2", false);
			if (!noShow2) {
				overlayH = (RelativeLayout) findViewById(R.id.overlay_h);
				noShowBtn2 = (ImageButton) findViewById(R.id.no_show2);
				overlayH.setVisibility(View.VISIBLE);
				overlayH.setBackgroundResource(R.drawable.play_h);
				noShowBtn2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Editor edit = sharedPrefs.edit();
						edit.putBoolean("noShow2", true);
						edit.commit();
						overlayH.setVisibility(View.GONE);
					}
				});
				Thread autoHideThread = new Thread() {
					@Override
					public void run() {
						handler.sendEmptyMessage(128);
					}
				};
				handler.postDelayed(autoHideThread, 5000);
			}

		}
	}

	// Order matters: getValue must run before initComponents, which reads devType,
	// cloudsControlFlag, voicePlayFlag, did and the title. The socket made here is the one onStart
	// uses for its reachability probe, and the alert is the exit confirmation shown while
	// recording.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UbapAgent.enterPage("P07");
		socket = new Socket();
		showProgressDialog(null);
		setContentView(R.layout.play2);
		getVolume();
		getValue();
		initComponents();
		startTime = new Date().getTime();
		builder = new AlertDialog.Builder(this);
		builder.setMessage("正在录像中，是否继续退出?").setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						stop();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alert = builder.create();
		mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
		PixelFormat info = new PixelFormat();
		PixelFormat.getPixelFormatInfo(PixelFormat.RGBX_8888, info);
	}

	/**
	 * 页面所有的控件
	 */
	private void initComponents() {
		// Clicking a voice row plays the path shown in that row's view. Freeing the previous
		// player first blocks this main-thread click for the 1 s sleep inside free.
		voicelist = DbUtil.queryVoice(did);
		voiceListView = (ListView) findViewById(R.id.vioce_list);
		voiceListLy = (LinearLayout) findViewById(R.id.vioce_list_ly);
		voiceListView.setAdapter(new VoiceAdapter(PlayActivity.this,
				voicelist));
		voiceListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView filepath_tv = (TextView) view
						.findViewById(R.id.voice_filepath_tv);
				if (m_player != null) {
					m_player.free();
					m_player = null;
				}
				m_player = new PCMAudioTrack();
				m_player.init(filepath_tv.getText().toString());
				m_player.start();
			}
		});

		videoProgressBar = (ProgressBar) findViewById(R.id.video_progress);
		controlRl2 = (LinearLayout) findViewById(R.id.control_rl2);
		controlRl4 = (LinearLayout) findViewById(R.id.control_rl4);
		bigTitleRl = (RelativeLayout) findViewById(R.id.big_title_rl);
		bigTitleTv = (TextView) findViewById(R.id.big_title_tv);
		bigTitleTv.setText(mVideoTitle);
		bigTitleTv.setTextColor(Color.WHITE);
		bigTitleTv.setTextSize(20);
		bigTitleTv.setVisibility(View.VISIBLE);
		bigTitleRl.setVisibility(View.VISIBLE);

		msgTv = (TextView) findViewById(R.id.msg_tv);
		//模拟云台按钮切换
		cameraIv = (ImageView) findViewById(R.id.cameraIv);
		// Pan/tilt support comes from cloudsControlFlag "Y" (any case) for devices other than type
		// "9", and from ptzFlag "1" for type "9"; && binds tighter than ||, and onFling repeats
		// the same test before sending commands.
		if (!devType.equals("9") && cloudsControlFlag.toUpperCase().equals("Y") || devType.equals("9") && ptzFlag.equals("1")) {
			cameraIv.setImageResource(R.drawable.camera_cd);
		} else {
			cameraIv.setImageResource(R.drawable.camera_card);
		}
		
		
		// 全屏
		fullScreBtn = (ImageButton) findViewById(R.id.full_scre);
		nomalScreBtn = (ImageButton) findViewById(R.id.nomal_scre);
		// Shared by both screen buttons. The event code is chosen from the mode before the toggle,
		// so it identifies the screen the user pressed it on.
		OnClickListener fullScreListener = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isFullScreen != null && isFullScreen) {
					UbapAgent.triggerEvent("E0806");
				} else {
					UbapAgent.triggerEvent("E0706");
				}
				playForFullScreen();
			}
		};
		fullScreBtn.setOnClickListener(fullScreListener);
		nomalScreBtn.setOnClickListener(fullScreListener);
		// 退出
		btnBck = (ImageButton) findViewById(R.id.btn_bck);
		btnBck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a clip is recording, leaving goes through the confirmation dialog, whose
				// positive button calls stop().
				if (isRecording) {
					alert.show();
				} else {
					stop();
				}
			}
		});

		// 停止/继续播放
		stopBtn = (ImageButton) findViewById(R.id.stopBtn);
		stopBtn2 = (ImageButton) findViewById(R.id.stopBtn2);
		// Both pause buttons toggle the same player and always set the images on both, so the
		// portrait and full-screen controls stay in step.
		stopBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLibVLC.isPlaying()) {
					mLibVLC.pause();
					stopBtn2.setBackgroundResource(R.drawable.btn_play_bg);
					stopBtn.setBackgroundResource(R.drawable.btn_play_bg2);
				} else {
					mLibVLC.play();
					stopBtn2.setBackgroundResource(R.drawable.btn_pause_bg);
					stopBtn.setBackgroundResource(R.drawable.btn_pause_bg2);
				}
			}
		});
		stopBtn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UbapAgent.triggerEvent("E0804");
				if (mLibVLC.isPlaying()) {
					mLibVLC.pause();
					stopBtn2.setBackgroundResource(R.drawable.btn_play_bg);
					stopBtn.setBackgroundResource(R.drawable.btn_play_bg2);
				} else {
					mLibVLC.play();
					stopBtn2.setBackgroundResource(R.drawable.btn_pause_bg);
					stopBtn.setBackgroundResource(R.drawable.btn_pause_bg2);
				}
			}
		});
		// 控制rl
		controlRl = (RelativeLayout) findViewById(R.id.control_rl);
		controlRl3 = (LinearLayout) findViewById(R.id.control_rl3);
		controlRl3.setVisibility(View.GONE);
		// 录像
		btnRecord = (ImageButton) findViewById(R.id.btn_record);
		btnRecord2 = (ImageButton) findViewById(R.id.recordBtn2);
		// Starting recording writes into VIDEO_PATH under the title plus a timestamp; if LibVLC
		// cannot record, isRecording is reset. The indicator thread is then started anyway, but
		// its loop ends at once when isRecording is false. Finished clips are stored by the
		// MediaPlayerRecording event, not here.
		OnClickListener recordListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFullScreen != null && isFullScreen) {
					UbapAgent.triggerEvent("E0809");
				} else {
					UbapAgent.triggerEvent("E0709");
				}
				if (isRecording) {
					isRecording = false;
					msgTv.setText("");
					cnt = 0;
					mLibVLC.StopRecording();
				} else {
					if (!isRecording) {
						isRecording = true;
						File dir = new File(MainActivity.VIDEO_PATH);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						String filename = mVideoTitle + "-"
								+ sdf.format(new Date());
						filePath = dir.getAbsolutePath() + "/" + filename;
						if (mLibVLC.isRecordable() && mLibVLC.StartRecording(filePath)) {
							Toast.makeText(getApplicationContext(), "开始录像……",
									Toast.LENGTH_SHORT).show();
						} else {
							isRecording = false;
							Toast.makeText(getApplicationContext(), "录像失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					Thread t = new Thread() {
						public void run() {
							while (isRecording) {
								try {
									handler.sendEmptyMessage(82);
									Thread.sleep(500);
								} catch (Exception e) {

								}
							}
						}
					};
					t.start();
				}

			}
		};
		btnRecord.setOnClickListener(recordListener);
		btnRecord2.setOnClickListener(recordListener);

		controlRl.setVisibility(View.VISIBLE);
		// TrafficSpeed
		speedTv = (TextView) findViewById(R.id.speed_tv);
		speedTv2 = (TextView) findViewById(R.id.speed_tv2);
		dataflowTv = (TextView) findViewById(R.id.data_flow_tv);
		dataflowTv2 = (TextView) findViewById(R.id.data_flow_tv2);
		speedTv.setTextColor(Color.BLACK);
		speedTv.setTextSize(15);
		dataflowTv.setTextColor(Color.BLACK);
		dataflowTv.setTextSize(15);
		dataFlowChart = (DataFlowChart) this.findViewById(R.id.data_flow_chart);

		// update traffic-speed
		updateTimeThreadFlag = true;
		// Posts a traffic tick every second until onDestroy clears updateTimeThreadFlag.
		updateTimeThread = new Thread() {
			public void run() {
				while (updateTimeThreadFlag) {
					handler.sendEmptyMessage(81);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {

					}
				}
			}
		};
		updateTimeThread.start();

		btnSpeak = (ImageButton) findViewById(R.id.speak);
		// A voicePlayFlag of "0" hides the talk button, so the voice panel cannot be opened.
		if (voicePlayFlag.equals("0")) {
			btnSpeak.setVisibility(View.GONE);
		} else {
			btnSpeak.setVisibility(View.VISIBLE);
		}
		btnSpeak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				controlRl4.setVisibility(View.GONE);
				controlRl2.setVisibility(View.GONE);
				voiceListLy.setVisibility(View.VISIBLE);
			}
		});
		btnKeyBoard = (ImageButton) findViewById(R.id.keyboard);
		btnKeyBoard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controlRl4.setVisibility(View.VISIBLE);
				controlRl2.setVisibility(View.VISIBLE);
				voiceListLy.setVisibility(View.GONE);
			}
		});

		btnSpeaking = (Button) findViewById(R.id.btnSpeaking);
		// Hold-to-talk: pressing starts microphone capture, and releasing stops it, converts the
		// capture to a WAV file and uploads it. Returning false leaves the button's own touch
		// handling in place.
		btnSpeaking.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				UbapAgent.triggerEvent("E0707");
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startRecording();
					Log.i("LISE", "ACTION_DOWN");
					break;
				case MotionEvent.ACTION_UP:
					stopRecording();
					Log.i("LISE", "ACTION_UP");
					break;
				}
				return false;
			}
		});
		// 截图
		btnPhoto = (ImageButton) findViewById(R.id.btn_photo);
		btnPhoto2 = (ImageButton) findViewById(R.id.snapshot2);
		// The snapshot is a PNG named by title and timestamp, taken at the decoded video size. On
		// success it is stored as record type 0 and message 100 reports filePath; on failure a
		// toast is shown.
		OnClickListener photoListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFullScreen != null && isFullScreen) {
					UbapAgent.triggerEvent("E0808");
				} else {
					UbapAgent.triggerEvent("E0708");
				}
				Toast.makeText(getApplicationContext(), "视频抓拍中……",
						Toast.LENGTH_SHORT).show();
				File dir = new File(MainActivity.IMG_PATH);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				String filename = mVideoTitle + "-"
						+ sdf.format(new Date()) + ".png";
				filePath = dir.getAbsolutePath() + "/" + filename;
				if (mLibVLC.takeSnapShot(filePath, mVideoWidth, mVideoHeight)) {
					DbUtil.insertRecord(did, 0, filename, filePath);
					handler.sendEmptyMessage(100);
				} else {
					Toast.makeText(getApplicationContext(), "视频抓拍失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		btnPhoto.setOnClickListener(photoListener);
		btnPhoto2.setOnClickListener(photoListener);

		// 声音
		btnVolume = (ImageButton) findViewById(R.id.volume);
		btnVolume3 = (ImageButton) findViewById(R.id.volume3);
		OnClickListener volumeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFullScreen != null && isFullScreen) {
					UbapAgent.triggerEvent("E0805");
				} else {
					UbapAgent.triggerEvent("E0705");
				}
				// Muting sets the device-wide music stream to 0 after saving its level; unmuting
				// restores the saved level, and onStop also restores it if the stream is still at
				// 0.
				if (!isMute) {
					getVolume();
					setVolume(0);
					isMute = true;
					btnVolume.setBackgroundResource(R.drawable.no_volbtn_bg);
					btnVolume3
							.setBackgroundResource(R.drawable.no_volbtn2_bg);

				} else {
					isMute = false;
					setVolume(mVolume);
					btnVolume.setBackgroundResource(R.drawable.volbtn_bg);
					btnVolume3.setBackgroundResource(R.drawable.volbtn2_bg);

				}
			}
		};
		btnVolume.setOnClickListener(volumeListener);
		btnVolume3.setOnClickListener(volumeListener);

		// quality 清晰度
		btnQuality = (ImageButton) findViewById(R.id.btn_quality);
		btnQuality2 = (ImageButton) findViewById(R.id.btn_quality2);

		btnQuality.setVisibility(View.VISIBLE);
		if (isHighQulity) {
			btnQuality.setBackgroundResource(R.drawable.hd_btn_bg);
			btnQuality2.setBackgroundResource(R.drawable.hd_btn_bg2);
		} else {
			btnQuality.setBackgroundResource(R.drawable.sd_btn_bg);
			btnQuality2.setBackgroundResource(R.drawable.sd_btn_bg2);
		}

		// Blocked while recording. The play URLs are fetched synchronously with stream type 1
		// (high definition) or 2 (smooth), and then playback is stopped. The resulting
		// MediaPlayerStopped event reaches VideoEventHandler as a message after this click
		// returns, so changeQuality is already true when it is read there.
		btnQuality.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isRecording) {
					Toast.makeText(PlayActivity.this, "正在录像中，无法切换分辨率",
							Toast.LENGTH_SHORT).show();
				} else {
					UbapAgent.triggerEvent("E0710");
					if (isHighQulity) {
						isHighQulity = false;
						btnQuality.setBackgroundResource(R.drawable.sd_btn_bg);
						btnQuality2
								.setBackgroundResource(R.drawable.sd_btn_bg2);
						showProgressDialog("切换到流畅模式");
						getRtspUrlByQuality(2);
					} else {
						isHighQulity = true;
						btnQuality.setBackgroundResource(R.drawable.hd_btn_bg);
						btnQuality2
								.setBackgroundResource(R.drawable.hd_btn_bg2);
						showProgressDialog("切换到高清模式");
						getRtspUrlByQuality(1);
					}
					mLibVLC.stop();
					changeQuality = true;
				}
			}
		});

		btnQuality2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UbapAgent.triggerEvent("E0810");
				if (isRecording) {
					Toast.makeText(PlayActivity.this, "正在录像中，无法切换分辨率",
							Toast.LENGTH_SHORT).show();
				} else {
					if (isHighQulity) {
						isHighQulity = false;
						btnQuality.setBackgroundResource(R.drawable.sd_btn_bg);
						btnQuality2
								.setBackgroundResource(R.drawable.sd_btn_bg2);
						showProgressDialog("切换到流畅模式");
						getRtspUrlByQuality(2);
					} else {
						isHighQulity = true;
						btnQuality.setBackgroundResource(R.drawable.hd_btn_bg);
						btnQuality2
								.setBackgroundResource(R.drawable.hd_btn_bg2);
						showProgressDialog("切换到高清模式");
						getRtspUrlByQuality(1);
					}
					mLibVLC.stop();
					changeQuality = true;
				}
			}
		});
		videoRl = (FrameLayout) findViewById(R.id.video_rl);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Initial portrait layout: the video area and the surface get the screen height minus the
		// title and control bars, matching the portrait branch of playForFullScreen.
		int height = dm.heightPixels - bigTitleRl.getLayoutParams().height
				- controlRl.getLayoutParams().height;
		ViewGroup.LayoutParams params = videoRl.getLayoutParams();
		params.height = height;
		params.width = dm.widthPixels;
		videoRl.setLayoutParams(params);

		// Surface
		playSurface = (SurfaceView) findViewById(R.id.playSurface);
		mSurfaceHolder = playSurface.getHolder();
		mSurfaceHolder.addCallback(this);
		playSurface.setOnTouchListener(this);
		playSurface.setKeepScreenOn(true);
		playSurface.setOnClickListener(this);

		ViewGroup.LayoutParams params1 = playSurface.getLayoutParams();
		params1.height = height;
		params1.width = dm.widthPixels;
		playSurface.setLayoutParams(params1);
		// Receives the single-finger events that onTouch passes on, so flings reach onFling.
		detector = new GestureDetector(this);

		// 页面顶端提示
		sharedPrefs = getSharedPreferences("189eys", MODE_PRIVATE);
		boolean noShow1 = sharedPrefs.getBoolean("noShow1", false);
		if (!noShow1) {
			overlayV = (RelativeLayout) findViewById(R.id.overlay_v);
			noShowBtn1 = (ImageButton) findViewById(R.id.no_show1);
			overlayV.setVisibility(View.VISIBLE);
			overlayV.setBackgroundResource(R.drawable.play_v);
			noShowBtn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Editor edit = sharedPrefs.edit();
					edit.putBoolean("noShow1", true);
					edit.commit();
					overlayV.setVisibility(View.GONE);
				}
			});
			Thread autoHideThread = new Thread() {
				@Override
				public void run() {
					handler.sendEmptyMessage(121);
				}
			};
			handler.postDelayed(autoHideThread, 5000);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// Hands the surface to LibVLC each time it changes; this relies on onStart having already
	// created mLibVLC.
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (format == PixelFormat.RGBX_8888) {
			Log.d(TAG, "Pixel format is RGBX_8888");
		} else if (format == PixelFormat.RGB_565) {
			Log.d(TAG, "Pixel format is RGB_565");
		} else if (format == ImageFormat.YV12) {
			Log.d(TAG, "Pixel format is YV12");
		} else {
			Log.d(TAG, "Pixel format is other/unknown");
		}
		mLibVLC.attachSurface(holder.getSurface(), this);
	}

	// Copies every launch parameter out of the intent as a string; the direct URL is read under
	// the key "derictPlayUrl". An empty limitTime means 0, which hides the time-limit bar. A
	// missing or unparsable STUN port falls back to 3478.
	private void getValue() {
		mVideoTitle = this.getIntent().getStringExtra("videoTitle");
		localPlayUrl = this.getIntent().getStringExtra("localPlayUrl");
		relayPlayUrl = this.getIntent().getStringExtra("relayPlayUrl");
		directPlayUrl = this.getIntent().getStringExtra("derictPlayUrl");
		did = this.getIntent().getStringExtra("did");
		cloudsControlFlag = this.getIntent().getStringExtra("cloudsControlFlag");
		voicePlayFlag = this.getIntent().getStringExtra("voicePlayFlag");
		account = this.getIntent().getStringExtra("account");
		loginSession = this.getIntent().getStringExtra("loginSession");
		channelNo = this.getIntent().getStringExtra("channelNo");
		stunIp = this.getIntent().getStringExtra("stunIp");
		voiceBaseUrl = this.getIntent().getStringExtra("voiceBaseUrl");
		focusFlag = this.getIntent().getStringExtra("focusFlag");
		String limitTimeStr = this.getIntent().getStringExtra("limitTime");
		devType = this.getIntent().getStringExtra("devType");
		ptzFlag = this.getIntent().getStringExtra("ptzFlag");
		if (limitTimeStr.isEmpty()) {
			limitTime = 0;
		} else {
			limitTime = Integer.valueOf(limitTimeStr);
		}
		Log.i("LISE", "========================" + limitTime);
		try {
			stunPort = Integer.valueOf(this.getIntent().getStringExtra("stunPort"));
		} catch (Exception e) {
			stunPort = 3478;
		}
		subStunIp = this.getIntent().getStringExtra("subStunIp");
		try {
			subStunPort = Integer.valueOf(this.getIntent().getStringExtra(
					"subStunPort"));
		} catch (Exception e) {
			subStunPort = 3478;
		}

	}

	// LibVLC's size callback. A zero width or height is ignored; otherwise the sizes are stored
	// and message 118 is posted so changeSurfaceSize runs on mHandler's thread.
	@Override
	public void setSurfaceSize(int width, int height, int visible_width,
			int visible_height, int sar_num, int sar_den) {
		if (width * height == 0)
			return;
		// store video size
		mVideoHeight = height;
		mVideoWidth = width;
		mVideoVisibleHeight = visible_height;
		mVideoVisibleWidth = visible_width;
		Log.d(TAG, "mVideoHeight: " + mVideoHeight + "  mVideoWidth: "
				+ mVideoWidth + "  mVideoVisibleHeight: " + mVideoVisibleHeight
				+ "   mVideoVisibleWidth: " + mVideoVisibleWidth);
		mHandler.sendMessage(mHandler.obtainMessage(118));
	}

	// Gets the LibVLC instance and registers the event handler before loading, so the first events
	// are not missed. The local URL is used only if a TCP connection to its host and port succeeds
	// within 1000 ms; otherwise the direct URL is used. The relay URL is tried only later, from
	// loadMedia.
	@Override
	protected void onStart() {
		super.onStart();
		// ### Set up LibVLC instance
		try {
			mLibVLC = Util.getLibVlcInstance();
			mLibVLC.setIomx(false);
		} catch (LibVlcException e) {
			Log.i(TAG, "LibVLC.getInstance() error:" + e.toString());
			e.printStackTrace();
			return;
		}
		EventHandler.getInstance().addHandler(mEventHandler);
		if (mLibVLC != null) {
			try {
				int IPstatus = -1;
				if (localPlayUrl != null && !localPlayUrl.trim().equals("")
						&& !localPlayUrl.contains("0.0.0.0")) {
					String localIP_Port = localPlayUrl.substring(7,
							localPlayUrl.lastIndexOf("/"));
					String[] localIP_Port2 = localIP_Port.split(":");

					try {
						// 判断IP能否连接，连接超时时间为1秒
						socket.connect(new InetSocketAddress(localIP_Port2[0],
								Integer.valueOf(localIP_Port2[1])), 1000);
						socket.close();
						IPstatus = 0;
					} catch (Exception e) {
						IPstatus = -1;
						e.printStackTrace();
					}
				}
				if (IPstatus == 0) {
					Log.d(TAG, "使用localPlayUrl播放视频");
					String pathUri = LibVLC.nativeToURI(localPlayUrl);
					mLibVLC.readMedia(pathUri, false, publicIpAddress,
							publicPort, true);
					playUrlType = 2;
				} else if (directPlayUrl != null
						&& !directPlayUrl.trim().equals("")
						&& !directPlayUrl.contains("0.0.0.0")) {
					Log.d(TAG, "使用directPlayUrl播放视频");
					String pathUri = LibVLC.nativeToURI(directPlayUrl);
					mLibVLC.readMedia(pathUri, false, publicIpAddress,
							publicPort, true);
					playUrlType = 0;
				}
			} catch (Exception e) {
				Log.i(TAG, e.toString());
			}
		}

	}

	// Pausing the player and clearing keep-screen-on here, and the reverse in onResume, ties
	// playback to the activity being in front.
	@Override
	public void onPause() {
		super.onPause();
		// ### Pause LibVLC
		if (mLibVLC != null) {
			try {
				mLibVLC.pause();
				playSurface.setKeepScreenOn(false);
			} catch (Exception e) {
				Log.i(TAG, e.toString());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ### Start LibVLC and play the media
		if (mLibVLC != null) {
			try {
				mLibVLC.play();
				playSurface.setKeepScreenOn(true);
			} catch (Exception e) {
				Log.i(TAG, e.toString());
			}
		}
	}

	// In full screen, a surface tap fades the overlay controls in or out over 1 s. For double
	// taps, a click more than 500 ms after the previous one counts as 1, and one within 500 ms
	// makes 2, logs the double-tap event and resets the count; the very first click only records
	// its time.
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.playSurface:
			if (isFullScreen != null && isFullScreen) {
				UbapAgent.triggerEvent("E0801");

				if (controlRl3.getVisibility() == View.GONE) {
					AlphaAnimation showAnimation = new AlphaAnimation(0.0f,
							1.0f);
					showAnimation.setDuration(1000);
					controlRl3.startAnimation(showAnimation);
					controlRl3.setVisibility(View.VISIBLE);
				} else {

					AlphaAnimation hideAnimation = new AlphaAnimation(1.0f,
							0.0f);
					hideAnimation.setDuration(1000);
					controlRl3.startAnimation(hideAnimation);
					controlRl3.setVisibility(View.GONE);

				}
			} else {
				UbapAgent.triggerEvent("E0701");
			}

			if (lastClickTime == -1) {
				lastClickTime = System.currentTimeMillis();
			} else {
				if (System.currentTimeMillis() - lastClickTime > 500) {
					clickCount = 0;
				}
				clickCount++;
				if (clickCount == 2) {
					if (isFullScreen != null && isFullScreen) {
						UbapAgent.triggerEvent("E0802");
					} else {
						UbapAgent.triggerEvent("E0702");
					}
					clickCount = 0;
				}
				lastClickTime = System.currentTimeMillis();
			}
			break;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	// Detaching here keeps LibVLC from drawing into a surface that no longer exists;
	// surfaceChanged attaches it again.
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mLibVLC != null) {
			mLibVLC.detachSurface();
		}
	}

	// Splits the absolute value into hours, minutes and seconds; for example, 3,725,000 ms becomes
	// 3,725 s, which prints as 01:02:05, with a leading "-" for negative input. The US locale
	// keeps the digits ASCII.
	public static String millisToString(long millis) {
		boolean negative = millis < 0;
		millis = Math.abs(millis);

		millis /= 1000;
		int sec = (int) (millis % 60);
		millis /= 60;
		int min = (int) (millis % 60);
		millis /= 60;
		int hours = (int) millis;

		DecimalFormat format = (DecimalFormat) NumberFormat
				.getInstance(Locale.US);
		format.applyPattern("00");
		return (negative ? "-" : "") + format.format(hours) + ":"
				+ format.format(min) + ":" + format.format(sec);
	}

	// Back in full screen returns to portrait. Otherwise a first press only shows a hint, and a
	// second press within 2000 ms asks for confirmation while recording or calls stop(). Returning
	// true for the back key stops the default finish.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (isFullScreen) {
				playForFullScreen();
			} else {
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次返回",
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					if (isRecording) {
						alert.show();
					} else {
						stop();
					}
				}

			}

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// Time of the last back press, in milliseconds, compared against the 2000 ms window.
	private long exitTime = 0;

	private LibVLC mLibVLC;
	// Registered with LibVLC's EventHandler in onStart and removed at the start of stop().
	private final VideoEventHandler mEventHandler = new VideoEventHandler(this);
	// Holds the activity only weakly, so queued messages do not keep it alive; it handles only the
	// resize code 118.
	private static class VideoPlayerHandler extends WeakHandler<PlayActivity> {
		public VideoPlayerHandler(PlayActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			final PlayActivity activity = getOwner();
			if (activity == null)
				return;

			switch (msg.what) {
			case 118:
				activity.changeSurfaceSize();
				break;
			default:
				break;
			}
		}
	};

	private final Handler mHandler = new VideoPlayerHandler(this);

	private void loadMedia() {
		if (mLibVLC != null) {
			if (playUrlType == 2) {
				Log.d(TAG, "不能从localPlayUrl" + directPlayUrl + "播放视频，切换到directPlayUrl");
				if (directPlayUrl != null && !directPlayUrl.trim().equals("")
						&& !directPlayUrl.contains("0.0.0.0")) {
					String pathUri = LibVLC.nativeToURI(directPlayUrl);
					mLibVLC.readMedia(pathUri, false, publicIpAddress,
							publicPort, true);
					playUrlType = 0;
				} else if (relayPlayUrl != null
						&& !relayPlayUrl.trim().equals("")
						&& !relayPlayUrl.contains("0.0.0.0")) {
					String pathUri = LibVLC.nativeToURI(relayPlayUrl);
					mLibVLC.readMedia(pathUri, false, publicIpAddress,
							publicPort, true);
					playUrlType = 1;
				} else {
					Log.d(TAG, "不能从relayPlayUrl" + relayPlayUrl + "播放视频，退出应用");
					hideProgressDialog();
					showProgressDialog("连接设备超时");
					new Thread() {
						public void run() {
							try {
								Thread.sleep(1500);
								PlayActivity.this.stop();
							} catch (Exception e) {

							}
						}
					}.start();
				}
			} else if (playUrlType == 0) {
				Log.d(TAG, "不能从directPlayUrl" + directPlayUrl
						+ "播放视频，切换到relayPlayUrl");
				if (relayPlayUrl != null && !relayPlayUrl.trim().equals("")
						&& !relayPlayUrl.contains("0.0.0.0")) {
					String pathUri = LibVLC.nativeToURI(relayPlayUrl);
					mLibVLC.readMedia(pathUri, false, publicIpAddress,
							publicPort, true);
					playUrlType = 1;
				} else {
					Log.d(TAG, "不能从relayPlayUrl" + relayPlayUrl + "播放视频，退出应用");
					hideProgressDialog();
					showProgressDialog("连接设备超时");
					new Thread() {
						public void run() {
							try {
								Thread.sleep(1500);
								PlayActivity.this.stop();
							} catch (Exception e) {

							}
						}
					}.start();
				}
			} else if (playUrlType == 1) {
				Log.d(TAG, "不能从relayPlayUrl" + relayPlayUrl + "播放视频，退出应用");
				hideProgressDialog();
				showProgressDialog("连接设备超时");
				new Thread() {
					public void run() {
						try {
							Thread.sleep(1500);
							PlayActivity.this.stop();
						} catch (Exception e) {

						}
					}
				}.start();
			}
		}
	}

	/**
	 * Handles LibVLC events, keyed by msg.getData().getInt("event")
	 */
	private class VideoEventHandler extends WeakHandler<PlayActivity> {
		public VideoEventHandler(PlayActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			PlayActivity activity = getOwner();
			if (activity == null)
				return;

			switch (msg.getData().getInt("event")) {
			case EventHandler.MediaPlayerPlaying:
				Log.i(TAG, "MediaPlayerPlaying");
				break;
			case EventHandler.MediaPlayerPaused:
				Log.i(TAG, "MediaPlayerPaused");
				break;
			case EventHandler.MediaPlayerStopped:
				// Reloads after a quality switch using the URLs fetched by getRtspUrlByQuality. A
				// fresh Socket is needed because the earlier probe socket was closed. The order
				// here is local, then relay, then direct, unlike onStart's local-then-direct.
				if (changeQuality) {
					changeQuality = false;

					int IPstatus = -1;
					if (localPlayUrl != null && !localPlayUrl.trim().equals("")
							&& !localPlayUrl.contains("0.0.0.0")) {
						String localIP_Port = localPlayUrl.substring(7,
								localPlayUrl.lastIndexOf("/"));
						String[] localIP_Port2 = localIP_Port.split(":");

						try {
							// 判断IP能否连接，连接超时时间为1秒
							socket = new Socket();
							socket.connect(new InetSocketAddress(
									localIP_Port2[0], Integer
											.valueOf(localIP_Port2[1])), 1000);
							socket.close();
							IPstatus = 0;
						} catch (Exception e) {
							IPstatus = -1;
							e.printStackTrace();
						}
					}
					if (IPstatus == 0) {
						Log.d(TAG, "使用localPlayUrl播放视频");
						String pathUri = LibVLC.nativeToURI(localPlayUrl);
						mLibVLC.readMedia(pathUri, false, publicIpAddress,
								publicPort, true);
						playUrlType = 2;
					} else if (relayPlayUrl != null
							&& !relayPlayUrl.trim().equals("")
							&& !relayPlayUrl.contains("0.0.0.0")) {
						String pathUri = LibVLC.nativeToURI(relayPlayUrl);
						mLibVLC.readMedia(pathUri, false, publicIpAddress,
								publicPort, true);
						playUrlType = 1;
					} else if (directPlayUrl != null
							&& !directPlayUrl.trim().equals("")
							&& !directPlayUrl.contains("0.0.0.0")) {
						String pathUri = LibVLC.nativeToURI(directPlayUrl);
						mLibVLC.readMedia(pathUri, false, publicIpAddress,
								publicPort, true);
						playUrlType = 0;
					}
				}
				Log.i(TAG, "MediaPlayerStopped");
				break;
			case EventHandler.MediaPlayerEndReached:
				isPlaying = false;
				Log.i(TAG, "MediaPlayerEndReached");
				// endTimes makes message 89 go out only on the first end-reached event, so the 3 s
				// close sequence starts once.
				endTimes++;
				if (endTimes == 1) {
					handler.sendEmptyMessage(89);
				}
				break;
			case EventHandler.MediaPlayerPositionChanged:
				Log.i(TAG, "MediaPlayerPositionChanged");
				handler.sendEmptyMessage(88);
				break;
			case EventHandler.MediaPlayerVout:
				// The first video output after loading hides the loading dialog. With a time
				// limit, the bar's max is limitTime × 600 ticks of 100 ms, and videoProgress is
				// started only if it is not already running.
				if (isPlaying) {
					hideProgressDialog();
					if (limitTime != 0) {
						videoProgressBar.setVisibility(View.VISIBLE);;
						videoProgressBar.setMax(limitTime * 60 * 10);
						videoProgressBar.setProgress(0);
						progressFlag = true;
						if (!videoProgress.isAlive()) {
							videoProgress.start();
						}
						
					} else {
						videoProgressBar.setVisibility(View.GONE);
					}
					
					playTimes++;
					if (playTimes == 1) {
						handler.sendEmptyMessage(87);
					}
					Log.i(TAG, "MediaPlayerVout");
				}
				break;
			case EventHandler.MediaPlayerEncounteredError:
				Log.i(TAG, "MediaPlayerEncounteredError");
				// Sent to `handler` so that loadMedia picks the next URL on the main thread.
				handler.sendEmptyMessage(119);
				break;

			case EventHandler.MediaPlayerBuffering:
				buffering = msg.getData().getFloat("data");
				Log.e(TAG, "MediaPlayerBuffering " + buffering);
				// 播放过程中每次buffering显示缓冲
				if (buffering > 0 && buffering < 75) {
					handler.sendEmptyMessage(130);
					isBuffering = true;
				} else {
					handler.sendEmptyMessage(131);
					isBuffering = false;
				}
				break;
			// record
			case EventHandler.MediaPlayerRecording:
				// The finished clip's path arrives in "data"; it is stored as record type 1 under
				// the part after the last "/".
				filePath = msg.getData().getString("data");
				Toast.makeText(getApplicationContext(),
						"录像完毕，视频文件保存在" + filePath, Toast.LENGTH_SHORT).show();
				DbUtil.insertRecord(did, 1,
						filePath.substring(filePath.lastIndexOf("/") + 1),
						filePath);
				break;
			default:
				Log.e(TAG, "Event not handled (0x"
						+ Integer.toHexString(msg.getData().getInt("event"))
						+ ")");
				break;
			}
			super.handleMessage(msg);
		}
	};

	// endTimes and playTimes count end-reached and video-output events, so their follow-up
	// messages are sent only the first time.
	private int endTimes = 0;
	private int playTimes = 0;
	private TextView msgTv;

	private TextView progressTv;
	// Used only for the one-second TCP probe of the local play URL.
	private Socket socket;

	// 按清晰度获取播放地址
	private void getRtspUrlByQuality(int quality) {
		try {
			JSONObject allParam = new JSONObject();

			JSONObject param_account = new JSONObject();
			param_account.put("value", account);
			param_account.put("type", "string");

			JSONObject param_loginSession = new JSONObject();
			param_loginSession.put("value", loginSession);
			param_loginSession.put("type", "string");

			JSONObject param_devId = new JSONObject();
			param_devId.put("value", did);
			param_devId.put("type", "string");

			JSONObject param_quelity = new JSONObject();
			param_quelity.put("value", quality + "");
			param_quelity.put("type", "int");

			JSONObject param_channelNo = new JSONObject();
			param_channelNo.put("value", channelNo);
			param_channelNo.put("type", "int");

			JSONObject dataParam = new JSONObject();
			dataParam.put("Account", param_account);
			dataParam.put("LoginSession", param_loginSession);
			dataParam.put("DevID", param_devId);
			dataParam.put("StreamType", param_quelity);
			dataParam.put("ChannelNo", param_channelNo);

			allParam.put("getPlayUrlHXReq", dataParam);

			// Parameters are wrapped as value/type pairs under getPlayUrlHXReq, and the response
			// is read from Body → getPlayUrlHXRes → Result.
			Map<String, Object> resultMap = WsUtil.callWs(WsUtil.serviceURL,
					WsUtil.nameSpace, "getPlayUrlHX", 110, allParam, "");

			if (resultMap != null) {
				Map<String, Object> bodyMap = (Map<String, Object>) resultMap
						.get("Body");
				Map<String, Object> getPlayUrlHXRes = (Map<String, Object>) bodyMap
						.get("getPlayUrlHXRes");
				Integer ret = Integer.valueOf(getPlayUrlHXRes.get("Result")
						.toString());

				if (ret == 0) {
					directPlayUrl = (String) getPlayUrlHXRes
							.get("DirectPlayUrl");
					relayPlayUrl = (String) getPlayUrlHXRes.get("RelayPlayUrl");
					localPlayUrl = (String) getPlayUrlHXRes.get("LocalPlayUrl");
				} else if (ret == 2) {
					showProgressDialog("登录超时");
					new Thread() {
						public void run() {
							try {
								Thread.sleep(1500);
								PlayActivity.this.stop();
							} catch (Exception e) {

							}
						}
					}.start();
				} else if (ret == 11) {
					showProgressDialog("您的账户已在其他手机或平板上登录，请重新登录!");
					new Thread() {
						public void run() {
							try {
								Thread.sleep(1500);
								PlayActivity.this.stop();
							} catch (Exception e) {

							}
						}
					}.start();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	// 语音对讲
	private void playVoice(String fileId, String fileUrl, long audiolength) {
		try {
			JSONObject allParam = new JSONObject();
			JSONObject param_account = new JSONObject();
			param_account.put("value", account);
			param_account.put("type", "string");

			JSONObject param_loginSession = new JSONObject();
			param_loginSession.put("value", loginSession);
			param_loginSession.put("type", "string");

			JSONObject param_devId = new JSONObject();
			param_devId.put("value", did);
			param_devId.put("type", "string");

			JSONObject param_channelNo = new JSONObject();
			param_channelNo.put("value", channelNo);
			param_channelNo.put("type", "int");

			JSONObject param_fileId = new JSONObject();
			param_fileId.put("value", fileId);
			param_fileId.put("type", "string");

			JSONObject param_fileUrl = new JSONObject();
			param_fileUrl.put("value", fileUrl);
			param_fileUrl.put("type", "string");

			JSONObject param_fileLength = new JSONObject();
			param_fileLength.put("value", audiolength);
			param_fileLength.put("type", "int");

			JSONObject dataParam = new JSONObject();
			dataParam.put("Account", param_account);
			dataParam.put("LoginSession", param_loginSession);
			dataParam.put("DevID", param_devId);
			dataParam.put("ChannelNo", param_channelNo);
			dataParam.put("FileID", param_fileId);
			dataParam.put("FileURL", param_fileUrl);
			dataParam.put("FileLength", param_fileLength);

			allParam.put("voiceControlReq", dataParam);

			Map<String, Object> resultMap = WsUtil.callWs(WsUtil.serviceURL,
					WsUtil.nameSpace, "voiceControl", 110, allParam, "");

			if (resultMap != null) {
				Map<String, Object> bodyMap = (Map<String, Object>) resultMap
						.get("Body");
				Integer ret = 0;
				if (ret != 0) {
					if (ret == 2) {
						showProgressDialog("登录超时");
						new Thread() {
							public void run() {
								try {
									Thread.sleep(1500);
									PlayActivity.this.stop();
								} catch (Exception e) {

								}
							}
						}.start();
					} else if (ret == 11) {
						showProgressDialog("您的账户已在其他手机或平板上登录，请重新登录!");
						new Thread() {
							public void run() {
								try {
									Thread.sleep(1500);
									PlayActivity.this.stop();
								} catch (Exception e) {

								}
							}
						}.start();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	// 云台控制
	private void ptzControl(int ptz) {
		try {
			JSONObject allParam = new JSONObject();

			JSONObject param_account = new JSONObject();
			param_account.put("value", account);
			param_account.put("type", "string");

			JSONObject param_loginSession = new JSONObject();
			param_loginSession.put("value", loginSession);
			param_loginSession.put("type", "string");

			JSONObject param_devId = new JSONObject();
			param_devId.put("value", did);
			param_devId.put("type", "string");

			JSONObject param_direction = new JSONObject();
			param_direction.put("value", String.valueOf(ptz));
			param_direction.put("type", "int");

			JSONObject param_channelNo = new JSONObject();
			param_channelNo.put("value", channelNo);
			param_channelNo.put("type", "int");

			JSONObject dataParam = new JSONObject();
			dataParam.put("Account", param_account);
			dataParam.put("LoginSession", param_loginSession);
			dataParam.put("DevID", param_devId);
			dataParam.put("PtzDirection", param_direction);
			dataParam.put("ChannelNo", param_channelNo);

			allParam.put("ptzControlReq", dataParam);

			Map<String, Object> resultMap = WsUtil.callWs(WsUtil.serviceURL,
					WsUtil.nameSpace, "ptzControl", 110, allParam, "");

			if (resultMap != null) {
				Map<String, Object> bodyMap = (Map<String, Object>) resultMap
						.get("Body");
				Map<String, Object> ptzControlRes = (Map<String, Object>) bodyMap
						.get("ptzControlRes");
				Integer ret = Integer.valueOf(ptzControlRes.get("Result")
						.toString());

				if (ret != 0) {
					if (ret == 2) {
						showProgressDialog("登录超时");
						new Thread() {
							public void run() {
								try {
									Thread.sleep(1500);
									PlayActivity.this.stop();
								} catch (Exception e) {

								}
							}
						}.start();
					} else if (ret == 11) {
						showProgressDialog("您的账户已在其他手机或平板上登录，请重新登录!");
						new Thread() {
							public void run() {
								try {
									Thread.sleep(1500);
									PlayActivity.this.stop();
								} catch (Exception e) {

								}
							}
						}.start();
					} else if (ret == -1) {
						handler.sendEmptyMessage(133);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	// 双指放大缩小功能
	private float oldDistance;

	// With two or more pointers, the Euclidean distance between pointers 0 and 1 is measured at
	// pointer-down and again at pointer-up, where both are still present in the event. For
	// example, 100 px growing to 180 px sends zoom(1), and 100 px shrinking to 60 px sends
	// zoom(2), each followed by zoom(0) 2 s later. This happens only when focusFlag is "1"; equal
	// distances do nothing, and single-pointer events go to the gesture detector.
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean result = false;
		int pointCount = event.getPointerCount();
		if (pointCount > 1) {
			Log.i("LISE",
					"=============pointCount=============================================================");
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDistance = (float) Math.sqrt((event.getX(0) - event.getX(1))
						* (event.getX(0) - event.getX(1))
						+ (event.getY(0) - event.getY(1))
						* (event.getY(0) - event.getY(1)));
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if ("1".equals(focusFlag)) {

					Log.i("LISE",
							"=============ACTION_POINTER_UP============================================================="
									);
					float distance = (float) Math
							.sqrt((event.getX(0) - event.getX(1))
									* (event.getX(0) - event.getX(1))
									+ (event.getY(0) - event.getY(1))
									* (event.getY(0) - event.getY(1)));
					if (distance > oldDistance) {
						if (isFullScreen != null && isFullScreen) {
							UbapAgent.triggerEvent("E0812");
						} else {
							UbapAgent.triggerEvent("E0712");
						}
						Log.i("LISE",
								"=============zoom(1)============================================================="
										);
						zoom(1);
						new Thread() {
							public void run() {
								try {
									Thread.sleep(2000);
									zoom(0);
								} catch (Exception e) {

								}
							}
						}.start();
					} else if (distance < oldDistance) {
						if (isFullScreen != null && isFullScreen) {
							UbapAgent.triggerEvent("E0812");
						} else {
							UbapAgent.triggerEvent("E0712");
						}
						Log.i("LISE",
								"=============zoom(2)============================================================="
										);
						zoom(2);
						new Thread() {
							public void run() {
								try {
									Thread.sleep(2000);
									zoom(0);
								} catch (Exception e) {

								}
							}
						}.start();
					}
					oldDistance = 0.0f;
				}
				break;
			}
		} else {
			result = detector.onTouchEvent(event);
		}
		return result;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	long lastFlingTime = 0;

	// Flings are throttled to one per 2000 ms, and the time is recorded before the capability and
	// distance checks, so a rejected fling also starts the wait. A move under 50 px on both axes
	// is ignored.
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		long currTime = new Date().getTime();
		if (currTime - lastFlingTime < 2000)
			return false;
		lastFlingTime = currTime;

		Log.i("LISE", "onFling + pointer count " + e1.getPointerCount());
		if (e1.getPointerCount() == 1) {
			if (isFullScreen != null && isFullScreen) {
				UbapAgent.triggerEvent("E0811");
			} else {
				UbapAgent.triggerEvent("E0711");
			}

			if (!(!devType.equals("9") && cloudsControlFlag.toUpperCase().equals("Y") || devType.equals("9") && ptzFlag.equals("1"))) {
				return false;
			}

			float xDistance = e1.getX(0) - e2.getX(0);
			float yDistance = e1.getY(0) - e2.getY(0);

			Log.d(TAG, xDistance + "    " + yDistance);
			if ((Math.abs(xDistance) < 50.0f) && (Math.abs(yDistance) < 50.0f)) {
				return false;
			}

			int direction = 0;

			// Horizontal
			if (Math.abs(xDistance) >= Math.abs(yDistance)) {
				if (xDistance > 0.0f) {
					direction = 3;
				} else {
					direction = 4;
				}
			} else {
				if (yDistance < 0.0f) {
					direction = 2;
				} else {
					direction = 1;
				}
			}

			// The direction is sent on the main thread, and the stop command 0 follows from a
			// worker thread 2 s later.
			ptzControl(direction);
			new Thread() {
				public void run() {
					try {
						Thread.sleep(2000);
						ptzControl(0);
					} catch (Exception e) {

					}
				}
			}.start();
		}
		// double finger
		else {
			float scope = Math.abs(e1.getX(0) + e1.getY(0) - (e1.getX(1) + e1.getY(1)));
			float scope2 = Math.abs(e2.getX(0) + e2.getY(0) - (e2.getX(1) + e2.getY(1)));
			Log.i("LISE", "double");
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	private GestureDetector detector;

	// Restores the volume if the stream is still muted. If the activity is not already finishing,
	// stop() runs, so leaving the screen ends playback instead of keeping it in the background.
	@Override
	protected void onStop() {
		int volume = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (volume == 0) {
			setVolume(mVolume);
		}
		if (!isFinishing())
			stop();
		super.onStop();
	}

	// Plays a recorded voice file. init opens the file, creates the shared audioTrack and sizes
	// the byte buffer to playBufSize. run decodes each chunk from the codec format into 16-bit
	// samples and writes them. At end of file it calls free, which clears the shared run flag, and
	// then stops and releases the track and closes the stream. createNewFile leaves an existing
	// file untouched; a missing one becomes empty, so playback ends on the first read.
	class PCMAudioTrack extends Thread {
		File file;
		FileInputStream in;
		protected byte[] m_out_bytes;

		public void init(String filepath) {
			try {
				file = new File(filepath);
				file.createNewFile();
				in = new FileInputStream(file);
				m_keep_running = true;
				createAudioTrack();
				m_out_bytes = new byte[playBufSize];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Clears the shared run flag and then sleeps 1 s, giving a running playback loop time to
		 * see the flag before the caller continues.
		 */
		public void free() {
			m_keep_running = false;
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				Log.d("sleep exceptions...\n", "");
			}
		}

		@Override
		public void run() {
			audioTrack.play();
			short[] sbuffer = new short[playBufSize];
			while (m_keep_running) {
				try {
					int bytes_read = in.read(m_out_bytes);
					if (bytes_read > 0) {
						byte[] buff = m_out_bytes.clone();
						new SIPCodecPCMU().codecToPcm(buff, sbuffer);
						Log.i(TAG, "ulaw to pcm:" + buff.length + ":"
								+ sbuffer.length);
						byte[] bytes_pkg = BufferUtils.shortsToBytes(sbuffer);
						audioTrack.write(bytes_pkg, 0, bytes_pkg.length);
					} else {
						free();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// One run flag is shared by every PCMAudioTrack, so init on a new player also sets it for any
	// loop still running.
	private boolean m_keep_running = false;

	// The buffer is the minimum AudioRecord size for 8000 Hz mono 16-bit PCM; it also sets
	// recBufSize for the writer and the WAV copy.
	public void createAudioRecord() {
		recBufSize = AudioRecord.getMinBufferSize(sampleRate,
				channelConfiguration, audioEncoding);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				channelConfiguration, audioEncoding, recBufSize);
	}

	// The recorder is started and the flag set before the writer thread begins, so the writer's
	// loop sees isVoiceRecording as true on its first check.
	private void startRecording() {
		createAudioRecord();
		audioRecord.startRecording();
		isVoiceRecording = true;
		recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				writeAudioDataToFile();
			}
		}, "AudioRecorder Thread");
		recordingThread.start();
	}

	// Each pass reads up to recBufSize bytes of 16-bit PCM, turns them into recBufSize/2 samples
	// and encodes one byte per sample, so the file holds half as many bytes as were captured; with
	// recBufSize 640, each pass writes 320 bytes. The loop ends when stopRecording clears
	// isVoiceRecording, and the file is then closed.
	private void writeAudioDataToFile() {
		byte data[] = new byte[recBufSize];
		byte buff[] = new byte[recBufSize / 2];
		String filename = getTempFilename();
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		int read = 0;
		if (null != os) {
			while (isVoiceRecording) {
				read = audioRecord.read(data, 0, recBufSize);
				if (AudioRecord.ERROR_INVALID_OPERATION != read) {
					try {
						short[] sbuffer = BufferUtils.byteToShortArray(data, 0,
								data.length, true);
						SIPCodecPCMU pcmu = new SIPCodecPCMU();
						Log.i(TAG, "pcm to ulaw:" + data.length + ":"
								+ sbuffer.length + ":" + buff.length);
						pcmu.pcmToCodec(sbuffer, buff);
						os.write(buff);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Makes sure the AudioRecorder folder exists under external storage and returns the same path
	// inside it on every call, so there is a single temporary capture file.
	private String getTempFilename() {
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);
		if (!file.exists()) {
			file.mkdirs();
		}
		File tempFile = new File(filepath, AUDIO_RECORDER_TEMP_FILE);

		if (tempFile.exists())
			tempFile.delete();

		return (file.getAbsolutePath() + "/" + AUDIO_RECORDER_TEMP_FILE);
	}

	// Returns a new WAV path in the AudioRecorder folder, named by a UUID with its dashes removed
	// (32 hex characters).
	private String getFilename() {
		String filepath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);

		if (file.exists())
			file.delete();
		return (file.getAbsolutePath() + "/"
				+ UUID.randomUUID().toString().replaceAll("-", "") + ".wav");
	}

	private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder";
	private static final String AUDIO_RECORDER_TEMP_FILE = "record_temp.raw";

	// Mono, 16-bit capture; only the byte-rate calculation in copyWaveFile uses bitsPerSample.
	private static final int numChannels = 1;
	private static final int bitsPerSample = 16;

	// Writes a WaveHeader describing 8000 Hz, one channel and 8 bits per sample, matching one
	// encoded byte per sample; its length is the raw file size plus 36, so a 16,000-byte capture
	// gives 16,036. It then appends the raw bytes in chunks of recBufSize.
	private void copyWaveFile(String inFilename, String outFilename) {
		FileInputStream in = null;
		FileOutputStream out = null;
		long totalAudioLen = 0;
		long totalDataLen = totalAudioLen + 36;
		long longSampleRate = sampleRate;
		long byteRate = sampleRate * numChannels * (bitsPerSample / 8);
		byte[] data = new byte[recBufSize];
		try {
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);
			totalDataLen = in.getChannel().size() + 36;
			Log.i(TAG, "File size: " + totalDataLen);

			WaveHeader waveHeader = new WaveHeader((short) 7, (short) numChannels,
					(int) longSampleRate, (short) 8, (int) totalDataLen);
			waveHeader.write(out);

			int len;
			while ((len = in.read(data)) != -1) {
				out.write(data, 0, len);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void deleteTempFile() {
		new File(getTempFilename()).delete();
	}

	// Joining the writer thread before stop/release ensures the capture loop has finished and
	// closed the temp file. The raw length is read before the WAV is built, the temp file is then
	// deleted, and the upload runs on its own thread. When no capture was running, the conversion
	// and upload still happen.
	private void stopRecording() {
		if (null != audioRecord) {
			isVoiceRecording = false;
			try {
				recordingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
			recordingThread = null;
		}
		final String fileName = getFilename();
		final long audiolength = new File(getTempFilename()).length();
		copyWaveFile(getTempFilename(), fileName);
		deleteTempFile();
		// 上传录音到云端,并返回fileID和fileURL
		new Thread(new Runnable() {
			@Override
			public void run() {
				uploadFile(fileName, audiolength);
			}
		}).start();
	}

	// Posts the whole WAV as Base64, along with its file name as fileID and the session fields, as
	// a UTF-8 form. Whatever the HTTP status, the clip is then saved to the database and added to
	// the list. On HTTP 200 with result "0", playVoice is called with the returned id minus its
	// extension; another result shows a failure toast on the UI thread.
	private void uploadFile(String fileName, long audiolength) {
		try {
			String actionUrl = voiceBaseUrl
					+ "tykdFtpServer/ftpsvr/uploadFtpFile.action";
			Log.i(TAG, "voiceBaseUrl : " + actionUrl);
			HttpPost httpRequest = new HttpPost(actionUrl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("fileContent",
					Base64Utils.encode(readFileToByte(fileName))));
			params.add(new BasicNameValuePair("fileID", fileName
					.substring(fileName.lastIndexOf("/") + 1)));
			params.add(new BasicNameValuePair("account", account));
			params.add(new BasicNameValuePair("devID", did));
			params.add(new BasicNameValuePair("channelNo", channelNo));
			params.add(new BasicNameValuePair("loginSession", loginSession));

			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse httpResponse = null;

			httpResponse = httpclient.execute(httpRequest);

			String createTime = sdf.format(new Date());
			// The stored duration is the raw byte count divided by the capture buffer size; for
			// example, 16,000 bytes with a 640-byte buffer gives 25.
			long audiotime = audiolength / recBufSize;
			DbUtil.insertVoice(did, audiotime,
					fileName.substring(fileName.lastIndexOf("/") + 1),
					fileName, 0, createTime);
			Map<String, String> voice = new HashMap<String, String>();
			voice.put("filetime", String.valueOf(audiotime));
			voice.put("filename",
					fileName.substring(fileName.lastIndexOf("/") + 1));
			voice.put("filepath", fileName);
			voice.put("status", "0");
			voice.put("createtime", createTime);
			voiceHandler.obtainMessage(1, voice).sendToTarget();

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				try {
					JSONObject jsonObj = new JSONObject(strResult);
					if (jsonObj.getString("result").equals("0")) {
						playVoice(jsonObj.getString("fileID").substring(0,
								jsonObj.getString("fileID").lastIndexOf(".")),
								jsonObj.getString("fileURL"), audiolength - 44);
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(PlayActivity.this, "语音对讲失败",
										Toast.LENGTH_SHORT).show();
							}
						});
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i("LISE", strResult);
			} else {
				Log.i("LISE", "请求错误!");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// Reads the whole file into memory in 1 KB steps and returns null if opening or reading fails;
	// the stream is closed in every case.
	private byte[] readFileToByte(String fileurl) {
		InputStream in = null;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			// 读取文件字节数组
			try {
				in = new FileInputStream(fileurl);
				byte[] buf = new byte[1024];
				int len = 0;

				while ((len = in.read(buf)) != -1) {
					data.write(buf, 0, len);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return data.toByteArray();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Streaming-mode track on the music stream at the minimum buffer size; playBufSize also sizes
	// PCMAudioTrack's byte and sample buffers.
	public void createAudioTrack() {
		playBufSize = AudioTrack.getMinBufferSize(sampleRate,
				channelConfiguration, audioEncoding);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				channelConfiguration, audioEncoding, playBufSize,
				AudioTrack.MODE_STREAM);
	}

	// 焦距控制接口
	private void zoom(int opt) {
		try {
			JSONObject allParam = new JSONObject();

			JSONObject param_account = new JSONObject();
			param_account.put("value", account);
			param_account.put("type", "string");

			JSONObject param_loginSession = new JSONObject();
			param_loginSession.put("value", loginSession);
			param_loginSession.put("type", "string");

			JSONObject param_devId = new JSONObject();
			param_devId.put("value", did);
			param_devId.put("type", "string");

			JSONObject param_channelNo = new JSONObject();
			param_channelNo.put("value", channelNo);
			param_channelNo.put("type", "int");

			JSONObject focusParam = new JSONObject();
			focusParam.put("value", opt + "");
			focusParam.put("type", "int");

			JSONObject dataParam = new JSONObject();
			dataParam.put("Account", param_account);
			dataParam.put("LoginSession", param_loginSession);
			dataParam.put("DevID", param_devId);
			dataParam.put("ChannelNo", param_channelNo);
			dataParam.put("FocusParam", focusParam);

			allParam.put("setFocusHXReq", dataParam);

			Map<String, Object> resultMap = WsUtil.callWs(WsUtil.serviceURL,
					WsUtil.nameSpace, "setFoucsHX", 110, allParam, "");

			if (resultMap != null) {
				Map<String, Object> bodyMap = (Map<String, Object>) resultMap
						.get("Body");
				Map<String, Object> setFocusRes = (Map<String, Object>) bodyMap
						.get("setFocusHXRes");
				Integer ret = Integer.valueOf(setFocusRes.get("Result")
						.toString());

				if (ret == 0) {
					if (opt == 1)
						handler.sendEmptyMessage(134);
					else if (opt == 2)
						handler.sendEmptyMessage(135);
				} else if (ret == 1) {
					if (opt == 1)
						handler.sendEmptyMessage(136);
					else if (opt == 2)
						handler.sendEmptyMessage(137);
				} else {
					handler.sendEmptyMessage(144);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}
	
	// One ticker thread per activity, posting 145 every 100 ms while progressFlag is true. The 145
	// handler clears the flag and interrupts the thread at the bar's max, which ends it through
	// the caught InterruptedException. The Vout event starts it only when it is not already alive.
	Thread videoProgress = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				while (progressFlag) {
					Thread.sleep(100);
					handler.sendEmptyMessage(145);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	});
	// Starts true and is set true again on each video output; only the 145 handler clears it.
	boolean progressFlag = true;
}
