/*
 * Plays one video, whose address comes from the launching intent, through a LibVLC instance drawn
 * on a SurfaceView, with seeking, pause, ten-second skips, snapshots, mute and a double-tap
 * full-screen toggle. LibVLC events reach VideoEventHandler, which turns them into numbered
 * messages for the inner handler; that handler updates the time label, seek bar and progress
 * dialogs on the main thread. A background thread posts a tick each second so the same handler can
 * show traffic totals and speed from TrafficStats. onStart creates the player and loads the media,
 * and surfaceChanged attaches the surface to it. Either stop() or onDestroy releases the player,
 * and stop() ends the activity through a message. When the player reports video dimensions through
 * setSurfaceSize, VideoPlayerHandler resizes the surface.
 */
package com.ralviria.bfyy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviria.mobile.util.ScreenAdpter;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.Util;
import org.videolan.vlc.WeakHandler;

/**
 * 播放告警的视频
 * @ClassName: AlarmVideoActivity
 */
public class AlarmVideoActivity extends Activity implements View.OnTouchListener, View.OnClickListener, SurfaceHolder.Callback, IVideoPlayer{
	private static final String TAG = "TEST";
	private LibVLC mLibVlc = null;
	private String playUrl = "";
	private SurfaceView playSurface = null;
	private SurfaceHolder mSurfaceHolder = null;
	private int mVideoHeight;
	private int mVideoWidth;
	private int mVideoVisibleHeight;
	private int mVideoVisibleWidth;
	private RelativeLayout videoRl = null;
	private RelativeLayout bigTitleRl = null;
	private RelativeLayout processRl = null;
	private RelativeLayout bottomRl;
	private LinearLayout flowly;

	private ImageButton backBtn = null;
	private TextView dataflowTv = null;

	private TextView progressTv;

	private TextView speedTv = null;
	private Boolean isFullScreen = false;
	
	private int mVolume;
	private SeekBar seekBar = null; 
	private ProgressDialog mProgressDialog = null;
	
	private Thread updateTimeThread;						//显示流量和速度线程
	
	/**
	 * Device-wide received plus sent bytes taken when the activity object is built, so traffic
	 * from every app on the device is counted; each later total is measured from this baseline.
	 */
	private long initDataflow = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes(); 		//初始流量
	/**
	 * Baseline for the per-second speed, replaced on every tick so each speed covers only the last
	 * interval.
	 */
	private long lastDataflow = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();		//最新的流量
	private long totalDataflow = 0L;											//使用了的总流量
	private Object speed;														//将要显示的速度
	/**
	 * Bytes per megabyte, used both as the KB/MB threshold and as the MB divisor.
	 */
	private long mb = 1024 * 1024;
	
	/**
	 * Handles only the surface-resize message, and does nothing once getOwner returns null.
	 */
	private final Handler mHandler = new VideoPlayerHandler(this);
	private String filePath;							//存放图片的路径
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	
	private String did = "";						// 存放设备Id
	DecimalFormat df = new DecimalFormat("##0.00");
	/**
	 * Loop condition of the traffic thread, set in initComponents and cleared in onDestroy.
	 */
	private boolean updateTimeThreadFlag;			//用此成员变量控制线程的退出
	/**
	 * Last percentage from a MediaPlayerBuffering event, shown by message 130.
	 */
	private float buffering;
	/**
	 * Built with no Looper argument, so it runs on the thread that creates the activity; the
	 * traffic thread, the stop() worker and VideoEventHandler all post to it.
	 */
	private Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
            	switch (msg.what) {
				case 81:
					long currDataflow = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();  
					totalDataflow = currDataflow - initDataflow;
					// Integer division truncates to whole kilobytes; 1536 bytes since the last
					// tick shows as 1KB/S. The one-second sleep makes this roughly a per-second
					// rate.
					speed = (currDataflow - lastDataflow)/1024;
					lastDataflow = currDataflow;
					speedTv.setText(speed+"KB/S");
					StringBuffer dataflow = new StringBuffer("");
					// The unit is picked by size: 800 bytes shows as 800B, 5000 bytes as 4.88KB,
					// and 3145728 bytes as 3.00MB.
					if(totalDataflow < 1024){
						dataflow.append(totalDataflow).append("B");
					} else if(totalDataflow >= 1024 && totalDataflow < mb){
						float flow = (float) (totalDataflow / 1024.0);
						dataflow.append(df.format(flow)).append("KB");
					} else{
						float flow = (float) (totalDataflow / (mb*1.0));
						dataflow.append(df.format(flow)).append("MB");
					}
					dataflowTv.setText(dataflow.toString());
					break;
				case VideoPlayerHandler.CHANGE_SURFACE_SIZE:
					//改变视频大小
					changeSurfaceSize();
				case 84:
					//关闭进度对话框
					hideProgressDialog();
					//关闭当前activity
					AlarmVideoActivity.this.finish();
					break;
				// Sent after a player error: the message is shown, and three seconds later a
				// helper thread calls stop(), which starts a thread of its own.
				case 119:
					hideProgressDialog();
					showProgressDialog("连接设备超时");
					new Thread(){
						public void run() {
							try {
								Thread.sleep(3000);
								AlarmVideoActivity.this.stop();
							} catch (Exception e) {
							}
						};
					}.start();
					break;
				// Sent once, on the first video output while playing. The seek bar range is set to
				// the length in milliseconds, so progress values can be passed straight to
				// setTime.
				case 87:
					if (mLibVlc!=null && mLibVlc.isPlaying()) {
						int length;
						length = (int)mLibVlc.getLength();
						seekBar.setMax(length);
						seekBar.setProgress(0);
						showVideoTime(0, length);
					}
					break;
				// Sent on every position change. A position update means buffering is over, so the
				// skip buttons work again; the bar and label are synced, and any player exception
				// is ignored.
				case 88:
					isBuffering = false;
					Log.d("LISE", "MSG_PLAYING");
					if (mLibVlc!=null && mLibVlc.isPlaying()) {
						try {
							int time = (int)mLibVlc.getTime();
							int length = (int)mLibVlc.getLength();
							Log.d("LISE", "time = "+time+";length = "+length);
							seekBar.setProgress(time);
							showVideoTime(time, length);
						} catch (Exception e) {
						}
					}
					break;
				// Sent only on the first end-reached event; the dialog stays up for three seconds
				// before stop() runs.
				case 89://播放结束
					showProgressDialog("历史录像播放完毕");
					new Thread(){
						public void run() {
							try {
								Thread.sleep(3000);
								AlarmVideoActivity.this.stop();
							} catch (Exception e) {
							}
						};
					}.start();
					break;
				// The dialog is reused while it exists, so repeated 130 messages only change its
				// text; 131 dismisses it.
				case 130:
					showProgressDialog("数据缓冲中，"+buffering + "%");
					break;
				case 131:
					hideProgressDialog();
					break;
				// Sent by stop() when buffering blocks the exit, so the activity stays open.
				case 132:
					Toast.makeText(AlarmVideoActivity.this, "数据缓冲中，请稍候退出", Toast.LENGTH_SHORT).show();
					break;
				// Replaces any open dialog with the closing message while the player is being
				// released.
				case 83:
					hideProgressDialog();
					showProgressDialog(getString(R.string.closing));
					break;
				// Sent after a successful snapshot; filePath was set just before the capture.
				case 100:
					Toast.makeText(AlarmVideoActivity.this, "图片保存在"+filePath, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
            }
	};
	/**
	 * Double-tap state for the video surface, reset after every second tap.
	 */
	public int clickCount = 0;
	public long firstClickTime = 0,secondClickTime = 0;	//按下屏幕的开始时刻和结束时刻
	private ImageButton btnVolume;
	private boolean isMute = false;
	private ImageButton photoBtn;
	
	private ImageButton btnRew;
	private ImageButton btnPause;
	private ImageButton btnFf;
	/**
	 * Set by VideoEventHandler from player events; video-output events are acted on only while it
	 * is true.
	 */
	public boolean mIsPlaying;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_alarm_video);
		getExtra();
		// Must run before addCallback because it assigns mSurfaceHolder.
		initComponents();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
		PixelFormat info = new PixelFormat();
		PixelFormat.getPixelFormatInfo(PixelFormat.RGBX_8888, info);
	}

	/**
	 * 初始化组件
	 * 
	 */
	private void initComponents() {
		dataflowTv = (TextView) findViewById(R.id.data_flow_tv);
		speedTv = (TextView) findViewById(R.id.speed_tv);
		speedTv.setTextColor(Color.BLACK);
		speedTv.setTextSize(15);
		progressTv = (TextView) findViewById(R.id.progress_tv);
		dataflowTv.setTextColor(Color.BLACK);
		dataflowTv.setTextSize(15);
		// Set true on every call, including the calls made when leaving full screen.
		updateTimeThreadFlag = true;
		// Only the first call of initComponents starts the sender thread, so there is one tick a
		// second; clearing the flag in onDestroy ends it.
		if (updateTimeThread == null) {
			updateTimeThread = new Thread(){
				@Override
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
		}
		
		btnVolume = (ImageButton) findViewById(R.id.btn_volume);
		btnVolume.setOnClickListener(this);
		backBtn = (ImageButton) findViewById(R.id.btn_bck);
		backBtn.setOnClickListener(this);
		photoBtn = (ImageButton) findViewById(R.id.btn_photo);
		photoBtn.setOnClickListener(this);
		btnRew = (ImageButton) findViewById(R.id.btn_rew);
		btnRew.setOnClickListener(this);
		btnPause = (ImageButton) findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(this);
		btnFf = (ImageButton) findViewById(R.id.btn_ff);
		btnFf.setOnClickListener(this);
		
		seekBar = (SeekBar) findViewById(R.id.play_seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek the player; setProgress calls from the handler arrive with
				// fromUser false, so they don't seek again.
				if (fromUser) {
					if (mLibVlc != null) {
						mLibVlc.setTime(progress);
						showVideoTime(seekBar.getProgress(), (int)mLibVlc.getLength());
					}
				}
			}
		});
		
		
		
		bigTitleRl = (RelativeLayout)findViewById(R.id.big_title_rl);
		processRl = (RelativeLayout) findViewById(R.id.process_rl);
		bottomRl = (RelativeLayout) findViewById(R.id.bottom_rl);
		flowly = (LinearLayout) findViewById(R.id.flowly);
		videoRl = (RelativeLayout) findViewById(R.id.video_rl);
		//首先获取屏幕的宽和高
		DisplayMetrics dm = new DisplayMetrics();   
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The video area gets the screen height minus the title, bottom and traffic bars. For
		// example, 1920 − 100 − 150 − 50 = 1620 px. This assumes those three layouts declare fixed
		// pixel heights.
		int resolutionH = dm.heightPixels;
		//将videoRl的大小设置为刚好填充屏幕剩余空间
		int height = resolutionH 
				- bigTitleRl.getLayoutParams().height 
				- bottomRl.getLayoutParams().height
				- flowly.getLayoutParams().height;
		ViewGroup.LayoutParams params = videoRl.getLayoutParams();
		params.height=height;
		params.width = dm.widthPixels;
		videoRl.setLayoutParams(params);
		//将视频初始化为填充整个屏幕 背景黑色
		playSurface = (SurfaceView) findViewById(R.id.playSurface);
		mSurfaceHolder = playSurface.getHolder();
		playSurface.setOnTouchListener(this);
		playSurface.setKeepScreenOn(true);
		playSurface.setOnClickListener(this);
		
		params = playSurface.getLayoutParams();
		params.height = height;
		params.width = dm.widthPixels;
		playSurface.setLayoutParams(params);
	}
	
	
	/**
	 * 改变视频大小
	 */
	private void changeSurfaceSize() {
		// The surface buffer takes the video's native size, while the view takes whatever size
		// ScreenAdpter.getSuitableSize returns for the container and video dimensions.
		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		ScreenAdpter.Result result = ScreenAdpter.getSuitableSize(videoRl.getLayoutParams().width, videoRl.getLayoutParams().height,
				mVideoWidth, mVideoHeight);
		ViewGroup.LayoutParams params = playSurface.getLayoutParams();
		params.height = result.height;
		params.width = result.width;
		playSurface.setLayoutParams(params);
		playSurface.invalidate();
	}

	/**
	 * 当启动的时候自动加载视频文件
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Back from the background the media is already loaded and keeps its position.
		if (mLibVlc != null) return;
		try {
			// If this throws, mLibVlc stays null and no media is loaded, though the event handler
			// is still registered.
			mLibVlc = Util.getLibVlcInstance();
			mLibVlc.setIomx(false);
		} catch (LibVlcException e) {
			e.printStackTrace();
		}
		// Registered before readMedia so the first player events are not missed.
		EventHandler.getInstance().addHandler(mEventHandler);
		if (mLibVlc != null && playUrl != null && !playUrl.trim().equals("") && !playUrl.contains("0.0.0.0")) {
			String urlString  = LibVLC.nativeToURI(playUrl);
			mLibVlc.readMedia(urlString,"",Integer.valueOf(0),true);
		}
		
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeping the screen on is dropped while paused and restored in onResume.
		if (mLibVlc != null) {
			try {
				mLibVlc.pause();
				playSurface.setKeepScreenOn(false);
			} catch (Exception e) {
				Log.i(TAG, e.toString());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A video paused with the pause button stays paused.
		if (mLibVlc != null && !isPause) {
			try {
				mLibVlc.play();
				playSurface.setKeepScreenOn(true);
			} catch (Exception e) {
				Log.i(TAG, e.toString());
			}
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 当退出的时候，消除占用的资源
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops and destroys the player unless stop() already did, and stops the traffic thread.
		EventHandler.getInstance().removeHandler(mEventHandler);
		// mLibVlc is null here if stop() already released the player, so this step is skipped.
		if (mLibVlc != null) {
			mLibVlc.detachSurface();
			mLibVlc.stop();
			mLibVlc.destroy();
		}
		mLibVlc = null;
		updateTimeThreadFlag = false;
	}

	/**
	 * 用来获取播放的视频的url、标题以及设备Id
	 * 
	 */
	private void getExtra() {
		// Any extra may be null. A null title appears as "null" in snapshot file names, because
		// string concatenation renders null that way.
		playUrl = getIntent().getStringExtra("videoUrl");
		mVideoTitle = getIntent().getStringExtra("videoTitle");
		did = getIntent().getStringExtra("did");
	}
	
	@Override
    // 重写在触摸屏幕时触发的方法
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false consumes nothing, so the surface's click listener still gets the taps
        // used for double-tap detection.
        return false;
    }
	
	//显示进度框
	private void showProgressDialog(String msg) {
		// A null message falls back to the loadvideo string. Any exception is swallowed so the
		// caller can continue.
		try {
			if (mProgressDialog ==null) {
				mProgressDialog = new ProgressDialog(this);
			}
			if (msg == null) {
				mProgressDialog.setMessage(getResources().getString(R.string.loadvideo));
			}else{
				mProgressDialog.setMessage(msg);
			}
			mProgressDialog.show();
		} catch (Exception e) {
		}
	}
	
	//隐藏进度框
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			// The field is cleared, so the next show builds a fresh dialog.
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Set by buffering events and cleared by position updates; it blocks stop() and the skip
	 * buttons.
	 */
	private boolean isBuffering;
	
	/**
	 * 停止视频的播放
	 * 
	 * */
	private void stop() {
		// The release runs on a new thread. UI work is posted to handler, and 83 is queued before
		// 84, so the closing dialog appears before finish.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (isBuffering) {
					handler.sendEmptyMessage(132);
				}else{
					//隐藏显示进度的框
					hideProgressDialog();
					//显示关闭的进度框
					handler.sendEmptyMessage(83);
					
					if (mLibVlc != null) {
						try {
							// The handler is removed before destroy, so no events arrive for a
							// released player. Setting mLibVlc to null tells onDestroy the release
							// is done.
							EventHandler.getInstance().removeHandler(mEventHandler);
							mLibVlc.detachSurface();
							mLibVlc.stop();
							mLibVlc.destroy();
							mLibVlc = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					
					}
					handler.sendEmptyMessage(84);
				}
				
			}
		}).start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bck: 				//返回
			stop();
			break;
			
		case R.id.playSurface: 				//控制视频布局
			// The second tap toggles full screen only within 500 ms of the first. Taps at 1000 and
			// 1300 ms toggle it; taps at 1000 and 1700 ms only reset the counters, and a third tap
			// starts a new pair.
			clickCount++;
			if (clickCount == 1) {
				firstClickTime = System.currentTimeMillis();
			} else if (clickCount == 2) {
				secondClickTime = System.currentTimeMillis();
				if ((secondClickTime - firstClickTime) < 500) {
					playForFullScreen();
				}
				clickCount = 0;
				firstClickTime = 0;
				secondClickTime = 0;
			}
			break;
		
			
		case R.id.btn_rew:
			if (isBuffering) {
				Toast.makeText(getApplicationContext(), "数据缓冲中，请稍候操作", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getApplicationContext(), "回退10秒", Toast.LENGTH_SHORT).show();
				// Clamped at the start: from 4000 ms, 4000 − 10000 = −6000, which becomes 0.
				long time  = mLibVlc.getTime() - 10*1000;
				long length = mLibVlc.getLength();
				if (time < 0) {
					time = 0;
				}
				mLibVlc.setTime(time);
				showVideoTime((int)time, (int)length);
			}
			break;
			
		case R.id.btn_pause:
			if (!isPause) {
				isPause = true;
				// The position is saved on pause, and resume seeks back to it before play, so the
				// bar jumps to the same spot.
				timeShift = (int)mLibVlc.getTime();
				mLibVlc.pause();
				playSurface.setKeepScreenOn(false);
				btnPause.setBackgroundResource(R.drawable.play1);
			} else {
				isPause = false;
				mLibVlc.setTime(timeShift);
				seekBar.setProgress(timeShift);
				mLibVlc.play();
				playSurface.setKeepScreenOn(true);
				btnPause.setBackgroundResource(R.drawable.btn_pause);
			}
			break;
	
		case R.id.btn_ff:
			if (isBuffering) {
				Toast.makeText(getApplicationContext(), "数据缓冲中，请稍候操作", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getApplicationContext(), "快进10秒", Toast.LENGTH_SHORT).show();
				// Clamped at the end: from 55000 ms of a 60000 ms video, 65000 becomes 60000.
				long time  = mLibVlc.getTime() + 10*1000;
				long length = mLibVlc.getLength();
				if (time > length) {
					time = length;
				}
				mLibVlc.setTime(time);
				showVideoTime((int)time, (int)length);
			}
			break;
			
		case R.id.btn_photo:
			Toast.makeText(getApplicationContext(), "视频抓拍中……", Toast.LENGTH_SHORT).show();
			File dir = new File(MainActivity.IMG_PATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The timestamp only goes down to seconds, so two captures in the same second share a
			// file name. The capture uses the video's native dimensions.
			String filename = mVideoTitle + "-"+ sdf.format(new Date()) + ".jpg";
			filePath = dir.getAbsolutePath() + "/" + filename;
			boolean result = mLibVlc.takeSnapShot(filePath, mVideoWidth, mVideoHeight);
			if (result) {
				// The record is stored only when the player reports a successful capture.
				DbUtil.insertRecord(did, 0, filename, filePath);
				handler.sendEmptyMessage(100);
			}else{
				Toast.makeText(getApplicationContext(), "视频抓拍失败", Toast.LENGTH_SHORT).show();
			}
			
			break;
		case R.id.btn_volume:
			// Muting saves the current STREAM_MUSIC volume and sets it to 0; unmuting restores the
			// saved value. This changes the device's music stream itself, not just this player.
			if (isMute) {						//当前为静音，开启声音
				isMute = false;
				btnVolume.setBackgroundResource(R.drawable.btn_volume_on);
				setVolume(mVolume);
			}else{								//静音播放
				isMute = true;
				mVolume = getVolume();
				btnVolume.setBackgroundResource(R.drawable.btn_volume_off);
				setVolume(0);
			}
			
			break;
		default:
			break;
		}
	}

	/**
	 * 切换至全屏播放画面/切换至原先画面
	 */
	private void playForFullScreen() {
		// Boolean wrapper, so null is checked and treated as not full screen.
		if (isFullScreen != null && isFullScreen) {
			bigTitleRl.setVisibility(View.VISIBLE);
			isFullScreen = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 竖屏
			// Re-running initComponents recomputes the portrait layout and re-registers the
			// listeners.
			initComponents();
			// After the portrait layout is rebuilt, the surface is fitted to the video again; the
			// buffer size is left as it was.
			ScreenAdpter.Result result = ScreenAdpter.getSuitableSize(videoRl.getLayoutParams().width, videoRl.getLayoutParams().height,
					mVideoWidth, mVideoHeight);
			ViewGroup.LayoutParams params2 = playSurface.getLayoutParams();
			params2.height = result.height;
			params2.width = result.width;
			playSurface.setLayoutParams(params2);
		} else {// 切换至全屏
			bigTitleRl.setVisibility(View.GONE);
			isFullScreen = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 横屏
			DisplayMetrics dm = new DisplayMetrics();   
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The cast requires videoRl's layout params to be RelativeLayout params, that is, its
			// parent must be a RelativeLayout.
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) videoRl.getLayoutParams();
			params1.topMargin=0;
			params1.bottomMargin=0;
			params1.leftMargin=0;
			params1.rightMargin=0;
			params1.height = dm.heightPixels;
			params1.width = dm.widthPixels;
			videoRl.setLayoutParams(params1);

			ScreenAdpter.Result result = ScreenAdpter.getSuitableSize(videoRl.getLayoutParams().width, 
																	  videoRl.getLayoutParams().height,
																	  mVideoWidth, 
																	  mVideoHeight);
			// In full screen the buffer is set to the fitted size, whereas changeSurfaceSize uses
			// the native video size.
			mSurfaceHolder.setFixedSize(result.width, result.height);
			ViewGroup.LayoutParams params2 = playSurface.getLayoutParams();
			params2.height = result.height;
			params2.width = result.width;
			playSurface.setLayoutParams(params2);
			playSurface.invalidate();
		}
		
	}
	
	private String mVideoTitle;
	private int timeShift = 0;
	private boolean isPause = false;
	
	/**
	 * 用视频总时长,快进时间来显示时间
	 * 
	 * */
	private void showVideoTime(int t, int l){
		progressTv.setText(millisToString(t) + "/" + millisToString(l));
	}
	
	/**
	 * For example, 3725000 ms is 3725 s, which gives sec 5, then 62 min gives min 2 and hours 1,
	 * so the result is "01:02:05". Negative input gets a leading "-". Locale.US keeps the digits
	 * ASCII, and "00" is only a minimum, so hours above 99 print in full.
	 */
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

	@Override
	public void setSurfaceSize(int width, int height, int visible_width,
			int visible_height, int sar_num, int sar_den) {
		// Ignores reports where the width or height is zero, keeping the last valid size.
		if (width * height == 0) {
			return;
		}
		mVideoHeight = height;
		mVideoWidth = width;
		mVideoVisibleHeight = visible_height;
		mVideoVisibleWidth = visible_width;
		Log.d(TAG, "mVideoHeight: " + mVideoHeight + "  mVideoWidth: " + mVideoWidth + "  mVideoVisibleHeight: " + mVideoVisibleHeight + "   mVideoVisibleWidth: " + mVideoVisibleWidth);
		// Posted rather than applied here, so changeSurfaceSize runs on the thread that owns
		// mHandler.
		Message msg = mHandler.obtainMessage(VideoPlayerHandler.CHANGE_SURFACE_SIZE);
		mHandler.sendMessage(msg);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (mLibVlc != null) {
			// Attaching waits for this callback because surfaceCreated does nothing. It runs again
			// with the new dimensions on every change, such as after an orientation switch.
			mLibVlc.attachSurface(mSurfaceHolder.getSurface(), this, width, height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Detached when the surface goes away; the next surfaceChanged attaches it again.
		if (mLibVlc != null) {
			mLibVlc.detachSurface();
		}
	}

	/**
	 * Handle libvlc asynchronous events
	 */
	private final VideoEventHandler mEventHandler = new VideoEventHandler(this);
	/**
	 * endTimes and playTime make messages 89 and 87 go out only once each.
	 */
	public int endTimes;						//视频播放结束的次数
	public int playTime;						//视频正在播放的次数
	
	/**
	 * Non-static, so it writes the activity's fields directly. It reads the event code from the
	 * "event" bundle entry; onStart registers it, and stop() or onDestroy removes it.
	 */
	private class VideoEventHandler extends WeakHandler<AlarmVideoActivity> {
		
		public VideoEventHandler(AlarmVideoActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			AlarmVideoActivity activity = getOwner();
			if(activity == null) return;
			switch (msg.getData().getInt("event")) {
			case EventHandler.MediaPlayerPlaying:		//开始播放
				Log.e(TAG, "MediaPlayerPlaying");
				mIsPlaying = true;
				break;

			case EventHandler.MediaPlayerPaused:		//暂停
				Log.i(TAG, "MediaPlayerPaused");
				mIsPlaying = false;
				break;

			case EventHandler.MediaPlayerStopped:		//停止
				Log.i(TAG, "MediaPlayerStopped");
				mIsPlaying = false;
				break;
				
			case EventHandler.MediaPlayerEndReached:		//播放结束
				Log.i(TAG, "MediaPlayerEndReached");
				mIsPlaying = false;
				endTimes ++;
				if (endTimes == 1) {
					handler.sendEmptyMessage(89);
				}
				break;
				
			case EventHandler.MediaPlayerPositionChanged:		//播放进度更新
				handler.sendEmptyMessage(88);
				break;
				
			case EventHandler.MediaPlayerVout:		//视频输出
				// Only video output during playback counts. Each such event dismisses the loading
				// dialog, and the first one also sets up the seek bar.
				if (mIsPlaying) {
					hideProgressDialog(); 
					playTime++;
					if (playTime == 1) {
						handler.sendEmptyMessage(87);
					}
				}
				Log.e(TAG, "MediaPlayerVout");
				break;
				
			case EventHandler.MediaPlayerEncounteredError:
				mIsPlaying = false;
				//连接设备超时
				handler.sendEmptyMessage(119);
				break;
				
			case EventHandler.MediaPlayerBuffering:		//缓冲中
				Bundle b = msg.getData();
				buffering = b.getFloat("data");
				Log.e(TAG, "MediaPlayerBuffering "+ buffering);
				// Values from 0 up to but not including 100 show the buffering dialog; 100 or
				// anything outside that range hides it and clears the flag.
				if (buffering >= 0 && buffering < 100) {
					handler.sendEmptyMessage(130);
					isBuffering = true;
				} else {
					handler.sendEmptyMessage(131);
					isBuffering = false;
				}
				break;
				
			case EventHandler.MediaPlayerRecording:		//录像完毕
				b = msg.getData();
				// The saved recording path from the event replaces filePath, which snapshots also
				// use.
				filePath = b.getString("data");
				Toast.makeText(getApplicationContext(), "录像完毕，视频文件保存在"+filePath, Toast.LENGTH_SHORT).show();
				break;
				
			default:
				Log.e(TAG, String.format("Event not handled (0x%x)", msg.getData()
						.getInt("event")));
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void setVolume(int volume) {
		AudioManager audioManager;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);  
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);  
	}
	
	private int getVolume() {
		AudioManager audioManager;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
		return mVolume;
	}
	
	
	/**
	 * Static, so it holds no implicit outer reference; it reaches the activity only through
	 * getOwner. CHANGE_SURFACE_SIZE is also used as a case label in handler.
	 */
	private static class VideoPlayerHandler extends WeakHandler<AlarmVideoActivity> {
		private static final int CHANGE_SURFACE_SIZE = 118;
		
		public VideoPlayerHandler(AlarmVideoActivity alarmVideoActivity) {
			super(alarmVideoActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			AlarmVideoActivity activity = getOwner();
			if (activity == null) return;
			switch (msg.what) {
			case CHANGE_SURFACE_SIZE:
				activity.changeSurfaceSize();
				break;
			default:
				break;
			}
		}
	}
}
