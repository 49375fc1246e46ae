/*
 * Plays a video stream through LibVLC onto a SurfaceView, with pause, seek, 10-second skips, mute,
 * snapshots, a full-screen toggle and a live traffic readout. onCreate reads the Intent extras and
 * builds the views. Unless the terminal factory is "KY", it also asks a STUN server, then a
 * backup, for the public address. onStart passes that address to readMedia together with the
 * direct URL, or the relay URL when the direct one is unusable. LibVLC events reach
 * VideoEventHandler, which turns them into numbered messages on the main handler; that handler
 * updates progress, buffering dialogs and the closing sequence. stop() tears the player down on a
 * worker thread, stores the session's traffic total in data_flow, then posts message 84 to finish
 * the activity.
 */
package com.ralviria.bfyy.standard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviria.bfyy.ClientApplication;
import com.ralviria.bfyy.DataFlowChart;
import com.ralviria.bfyy.DbUtil;
import com.ralviria.bfyy.MainActivity;
import com.ralviria.bfyy.R;
import com.ralviria.mobile.util.ScreenAdpter;
import com.zendetro.stun.DiscoveryInfo;
import com.zendetro.stun.StunClient;
import com.zendetro.ubap.UbapAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.Util;
import org.videolan.vlc.WeakHandler;

/**
 * Implements SurfaceHolder.Callback so LibVLC can be attached to and detached from the surface,
 * OnClickListener for every on-screen control, and IVideoPlayer so LibVLC reports the decoded
 * frame size through setSurfaceSize.
 */
public class PlaybackActivity  extends Activity implements SurfaceHolder.Callback, View.OnClickListener, IVideoPlayer {
	private final static String TAG = PlaybackActivity.class.getCanonicalName();

    private final static int SURFACE_BEST_FIT = 0;
    private final static int SURFACE_FIT_HORIZONTAL = 1;
    private final static int SURFACE_FIT_VERTICAL = 2;
    private final static int SURFACE_FILL = 3;
    private final static int SURFACE_16_9 = 4;
    private final static int SURFACE_4_3 = 5;
    private final static int SURFACE_ORIGINAL = 6;
    
    private RelativeLayout videoRl;
    private SurfaceView playSurface;
    private SurfaceHolder mSurfaceHolder;
    private String relayPlayUrl;
    private String directPlayUrl;
	/**
     * 视频URL类型
     */
    private Integer playUrlType = 0;
    
    /**
     * LibVLC
     */
    private LibVLC mLibVLC;
    private boolean mIsClosing = false;
    /**
     * Updated from LibVLC play, pause, stop, end and error events; the MediaPlayerVout branch only
     * hides the loading dialog and counts playTime while this is true.
     */
    private boolean mIsPlaying = true;
    
    /**
     * 是否全屏显示
     */
    private Boolean isFullScreen = null;
    /**
     * 是否暂停
     */
    private boolean isPause = false;
    /**
     * 是否静音
     */
    private boolean isMute = false;
    /**
     * 暂停时保存的播放进度
     */
    private int timeShift = 0;
    
    /**
     * Counts MediaPlayerEndReached events so the end-of-recording dialog and its delayed stop are
     * triggered only by the first one.
     */
    private int endTimes = 0;
    
    /**
     * Both STUN ports fall back to 3478 in getValue when the extra is absent or not a number.
     */
    private Integer stunPort;
    /**
     * The traffic thread loops only while this field still refers to that same thread, so
     * assigning a new thread or null ends the old loop after its current sleep; volatile lets the
     * worker see that change.
     */
    private volatile Thread updateTimeThread;
    private String stunIp;
    private Integer subStunPort;
    private String subStunIp;
    /**
     * When this equals "KY", onCreate skips the STUN lookup and publicIpAddress and publicPort
     * stay null.
     */
    private String terminalFactory;
    
    /**
     * Counts MediaPlayerVout events seen while playing; only the first one posts message 87, so
     * the progress range is set once.
     */
    private int playTime = 0;
    /**
     * Last buffering percentage reported by LibVLC, shown in the dialog by message 130.
     */
    private float buffering = 0;
    /**
     * True while LibVLC reports buffering in [0, 100). Seeking and the 10-second skips are refused
     * while it is set; position-change and end messages clear it.
     */
    private boolean isBuffering = false;
    
    /**
     * Main-thread handler that the traffic thread, stop(), the delayed-close threads and
     * VideoEventHandler all post numbered messages to, so every view update happens on the UI
     * thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 81:
                    // Counters are device-wide receive plus transmit bytes, so the readout
                    // includes traffic from other apps. For example, if the total rises from
                    // 5,000,000 to 5,204,800 bytes between one-second ticks, speed is 204800/1024
                    // = 200 KB/S and the chart gets 200/200.0 = 1.0.
                    long currDataflow = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
                    totalDataflow = currDataflow - initDataflow;
                    // Long division truncates, so anything under 1024 bytes since the last tick
                    // shows as 0.
                    speed = (currDataflow - lastDataflow) / 1024;
                    dataFlowChart.updateDataFlow((float) (speed / (200.0)));
                    lastDataflow = currDataflow;
                    speedTv.setText(speed + "KB/S");
                    speedTv2.setText(speed + "K/S");
                    StringBuffer dataflow = new StringBuffer("");
                    // Unit selection with the "##0.00" format: 800 shows "800B", 1536 shows
                    // "1.50KB", and 3,145,728 shows "3.00MB".
                    if(totalDataflow < 1024){
                    	dataflow.append(totalDataflow).append("B");
                    } else if(totalDataflow >= 1024 && totalDataflow < mb){
                    	float flow = (float) (totalDataflow / (1024.0));
                    	dataflow.append(df.format(flow)).append("KB");
                    } else {
                    	float flow = (float) (totalDataflow / (mb * 1.0));
                    	dataflow.append(df.format(flow)).append("MB");
                    }
                    dataflowTv.setText(dataflow.toString());
                    dataflowTv2.setText(dataflow.toString());
                    break;
                case 83:
                	// Replaces whatever dialog is up with the closing text while stop() tears the
                	// player down on its worker thread.
                	hideProgressDialog();
                	showProgressDialog(getString(R.string.closing));
                	break;
                case 118:
                    changeSurfaceSize();
                    // 继续执行关闭页面
                case 84:
                    // Posted at the end of stop() whether or not a player was still alive, so the
                    // activity always finishes after a stop request.
                    hideProgressDialog();
                    finish();
                    break;
                case 87://设置进度条样式
                	// The bar's maximum is the media length in milliseconds, so later getTime
                	// values can be used directly as progress; this only runs if the player is
                	// already playing when message 87 arrives.
                	if (mLibVLC != null && mLibVLC.isPlaying()) {
                        int length = (int) mLibVLC.getLength();
                        progressBar.setMax(length);
                        progressBar.setProgress(0);
                        progressBar2.setMax(length);
                        progressBar2.setProgress(0);
	                    showVideoTime(0, length);
                    }
                	break;
                case 88://播放情况监控并更新进度条
                    // Position changes arrive only once data is flowing, so any pending buffering
                    // state is cleared here even if the player is not playing. Exceptions from the
                    // LibVLC getters are swallowed, leaving the bars unchanged.
                    isBuffering = false;
                    if (mLibVLC != null && mLibVLC.isPlaying()) {
						try{
	                        int time = (int) mLibVLC.getTime();
	                        float pos = mLibVLC.getPosition();
	                        Log.i("TEST_LISE", "Position : " + pos + ", time : " + time);
	                        int length = (int) mLibVLC.getLength();
	                        progressBar.setProgress(time);
	                        progressBar2.setProgress(time);
                        	showVideoTime(time, length);
						}catch (Exception e){}
                    }
                	break;
                case 89:
                	// The 3-second wait runs on a separate thread so the UI thread stays free to
                	// show the dialog before stop() closes the page.
                	showProgressDialog("历史录像播放完毕");
                	isBuffering = false;
                	new Thread(){
                		public void run() {
							try{
								Thread.sleep(3000);
								PlaybackActivity.this.stop();
							}catch (Exception e){}
						}
                	}.start();
                	break;
                case 100:
                    // Sent after a successful snapshot; filePath holds the absolute path that was
                    // written.
                    Toast.makeText(PlaybackActivity.this, "图片保存在" + filePath, Toast.LENGTH_SHORT).show();
                    break;
                case 119:
                    // Posted on a player error; loadMedia decides whether to retry over the relay
                    // or close.
                    loadMedia();
                    break;
                case 130:
                    // Float concatenation prints at least one decimal, for example "数据缓冲中，45.0%".
                    showProgressDialog("数据缓冲中，" + buffering + "%");
                    break;
                case 131:
                    hideProgressDialog();
                    break;
                case 132:
                    Toast.makeText(PlaybackActivity.this, "数据缓冲中，请稍候退出", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    
    /**
     * 当实如果外网能ping通，则publicIpAddress和publicPort不为空
     */
    private String publicIpAddress = null;
    private Integer publicPort = null;
    /**
     * Dash-separated pattern used in snapshot file names; sdf2 formats the createdtime column of
     * the data_flow row.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    DecimalFormat df = new DecimalFormat("##0.00");
    private long speed = 0;
    
    /**
     * Baselines taken when the activity is constructed: totalDataflow is measured from
     * initDataflow, and each tick's speed from lastDataflow.
     */
    private long initDataflow = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
    private long lastDataflow = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
    private double totalDataflow = 0;
    private long mb = 1024 * 1024;
    
    /**
     * Weakly referenced handler that only reacts to message 118 from setSurfaceSize by resizing
     * the surface.
     */
    private final Handler mHandler = new VideoPlayerHandler(this);
    /**
     * Registered with LibVLC's EventHandler in onStart and removed in stop() before the player is
     * destroyed.
     */
    private final VideoEventHandler mEventHandler = new VideoEventHandler(this);
    String fileName = null;
    /**
     * Holds the path of the last snapshot, or the recording path from a MediaPlayerRecording
     * event.
     */
    String filePath = null;
    
    /***播放界面start*/
    private String did;
    private String mVideoTitle;
    /**
     * Music-stream volume saved before muting; restored on unmute and in onStop when the stream is
     * left at 0.
     */
    private int mVolume;
    
    /**
     * 标题大栏
     */
    private RelativeLayout bigTitleRl;
    private TextView bigTitleTv;
    private ImageButton btnBck;
    /**
     * 小工具栏
     */
    private RelativeLayout bottomRl;
    private ImageButton btnPause, btnPause2;
    private ImageButton btnRew, btnRew2;
    private ImageButton btnFf, btnFf2;
    private ImageButton btnVolume, btnVolume2;
    private ImageButton btnPhoto, btnPhoto2;
    private SeekBar progressBar, progressBar2;
    private RelativeLayout progressRl;
    private LinearLayout progressRl2;
    private TextView progressTv;
    private TextView progressTv2;
    private ImageButton btnFulScrn, btnFulScrn2;
    private TextView speedTv, dataflowTv;
    private TextView speedTv2, dataflowTv2;
    private DataFlowChart dataFlowChart; 
    
    /**
     * Shared by both progress bars. It only acts when the user releases the thumb, seeking to the
     * thumb's value, which is in milliseconds because message 87 set the maximum to the media
     * length.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener  = new SeekBar.OnSeekBarChangeListener(){
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        	// isFullScreen is null until the first toggle, and null is treated as portrait here
        	// and in every other analytics branch.
        	if(isFullScreen != null && isFullScreen){
        		UbapAgent.triggerEvent("E1007");
			}else{
				UbapAgent.triggerEvent("E0907");
			}
            // Seeks made while buffering are dropped: the bar keeps the dragged value, but the
            // player position does not change.
            if(!isBuffering && mLibVLC != null) {
            	mLibVLC.setTime(seekBar.getProgress());
                showVideoTime(seekBar.getProgress(), (int) mLibVLC.getLength());
            }
        }

    };
    /** 监听用户点击数量，处理双击事件 */
    public int clickCount = 0;
    public long firstClickTime = 0;
    public long secondClickTime = 0;
    /** 单击超过500毫秒未再次点击时重置点击计数，每200毫秒检查一次 */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // A lone click older than 500 ms is discarded so the next click starts a new pair; the
            // runnable reposts itself every 200 ms once it has been posted.
            if(clickCount == 1 && System.currentTimeMillis() - firstClickTime > 500){
                clickCount = 0;
                firstClickTime = 0;
                secondClickTime = 0;
            }
            handler.postDelayed(runnable, 200);
        }
    };
    /***播放界面end*/
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: getValue must run before initComponents because the title view is filled
		// from mVideoTitle, and getVolume saves the current level before any mute can change it.
		super.onCreate(savedInstanceState);		
		UbapAgent.enterPage("P09");
		showProgressDialog(null);
		setContentView(R.layout.playback);
		
		getValue();
		getVolume();
		initComponents();
		
        // Sets an RGBX_8888 surface format, and persists enable_iomx=true in default preferences
        // before onStart obtains the LibVLC instance.
        mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
        PixelFormat info = new PixelFormat();
        PixelFormat.getPixelFormatInfo(PixelFormat.RGBX_8888, info);
        enableIOMX(true);
        
        // 非KY终端时通过STUN获取外网地址，主服务器失败时使用备用服务器
        if(!"KY".equals(terminalFactory)) {
	        try {
	            // The bindings run inline in onCreate, so the activity does not proceed until the
	            // primary server, and possibly the backup, answers or fails.
	            StunClient client = new StunClient(stunIp, stunPort);
	            DiscoveryInfo discoveryInfo = client.binding(null);
	            this.publicIpAddress = discoveryInfo.getPublicIpAddress();
	            this.publicPort = discoveryInfo.getPublicPort();
	            System.out.println(discoveryInfo.getLocalIpAddress() + " : " + discoveryInfo.getLocalPort() + 
	                    "    " + discoveryInfo.getPublicIpAddress() + " : " + discoveryInfo.getPublicPort());
	            // A blank public address from the primary server triggers the backup server. A
	            // null address makes trim() throw, which lands in the outer catch and also tries
	            // the backup.
	            if(discoveryInfo.getPublicIpAddress().trim().equals("")){
	            	try{
	            		 StunClient client2 = new StunClient(subStunIp, subStunPort);
	 	                 DiscoveryInfo discoveryInfo2 = client2.binding(null);
	 	                 this.publicIpAddress = discoveryInfo2.getPublicIpAddress();
	 	                 this.publicPort = discoveryInfo2.getPublicPort();
	 	                 System.out.println(discoveryInfo2.getLocalIpAddress() + " : " + discoveryInfo2.getLocalPort() + 
	 	                    "    " + discoveryInfo2.getPublicIpAddress() + " : " + discoveryInfo2.getPublicPort());
 	                }catch (Exception e1){
	            		e1.printStackTrace();
	            	}
	            }
	        } catch (Exception e){
	        	try{
	        		 StunClient client2 = new StunClient(subStunIp, subStunPort);
	                 DiscoveryInfo discoveryInfo2 = client2.binding(null);
	                 this.publicIpAddress = discoveryInfo2.getPublicIpAddress();
	                 this.publicPort = discoveryInfo2.getPublicPort();
	                 System.out.println(discoveryInfo2.getLocalIpAddress() + " : " + discoveryInfo2.getLocalPort() + 
	                    "    " + discoveryInfo2.getPublicIpAddress() + " : " + discoveryInfo2.getPublicPort());
	        	}catch (Exception e1){
	        		e1.printStackTrace();
	        	}
	        }
		}
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back needs two presses within 2000 ms: the first only shows a toast and records
        // exitTime, the second calls stop().
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (System.currentTimeMillis() - exitTime > 2000) {
                        Toast.makeText(getApplicationContext(), "再按一次返回", Toast.LENGTH_SHORT).show();
                        exitTime = System.currentTimeMillis();
                    } else {
                    	if(!mIsClosing){
                    		stop();
                    	}
                    }
                    result = true;
                    break;
                }
            // Back key-up events fall through here with all other keys, so only key-down is
            // consumed.
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }
	/**
	 * Starts at 0, so the first Back press always exceeds the 2000 ms window and only shows the
	 * toast.
	 */
	private long exitTime = 0;
	@Override
    protected void onStart() {
        // Resetting playUrlType to 0 on every start lets loadMedia try the relay again after a
        // direct-URL error.
        super.onStart();
        playUrlType = 0;
        try {
        	 mLibVLC = Util.getLibVlcInstance();
        } catch (LibVlcException e) {
        	Log.i(TAG, "LibVLC.getInstance() error:" + e.toString());
            e.printStackTrace();
            return;
        }

    	// The event handler is registered before readMedia so that events from the media started
    	// below reach it.
    	EventHandler.getInstance().addHandler(mEventHandler);
        if(mLibVLC != null) {
	        try{
	        	// The last readMedia argument is true for the direct URL and false for the relay.
	        	// playUrlType becomes 1 only for the relay, so a later error closes the page
	        	// instead of retrying. If neither URL is usable, nothing is read and the loading
	        	// dialog stays up.
	        	if(directPlayUrl != null && !"".equals(directPlayUrl) && !directPlayUrl.contains("0.0.0.0")) {
	        		Log.d(TAG, "使用directPlayUrl播放视频==" + directPlayUrl);
	        		//添加播放任务
	        		String pathUri = LibVLC.nativeToURI(directPlayUrl);
	                mLibVLC.readMedia(pathUri, false, publicIpAddress, publicPort, true);
	            } else if(relayPlayUrl != null && !"".equals(relayPlayUrl) && !relayPlayUrl.contains("0.0.0.0")) {
	            	Log.d(TAG, "使用relayPlayUrl播放视频==" + relayPlayUrl);
	            	String pathUri = LibVLC.nativeToURI(relayPlayUrl);
	        		mLibVLC.readMedia(pathUri, false, publicIpAddress, publicPort, false);
	        		playUrlType = 1;
	            }
	        } catch (Exception e) {
	        	Log.i(TAG, e.toString());
	        }
        }
    }
	@Override 
	public void onPause(){
		super.onPause();
		if(mLibVLC != null) {
	        try{
	        	//保持暂停进度
	        	timeShift = (int) mLibVLC.getTime();
                mLibVLC.pause();
				playSurface.setKeepScreenOn(false);
	        } catch (Exception e) {
	        	Log.i(TAG, e.toString());
	        }
        }
	}
	@Override
    protected void onResume() { // 后台恢复到onResume()时的生命子周期方法
        super.onResume();
        if(mLibVLC != null) {
	        try{
	        	//恢复暂停进度
	        	mLibVLC.setTime(timeShift);
	        	progressBar.setProgress(timeShift);
	        	progressBar2.setProgress(timeShift);
	        	mLibVLC.play();
				playSurface.setKeepScreenOn(true);
	        } catch (Exception e) {
	        	Log.i(TAG, e.toString());
	        }
        }
    }
	/**
	 * Formats both labels as elapsed/total, for example t = 65000 and l = 3723000 give
	 * "00:01:05/01:02:03".
	 */
	private void showVideoTime(int t, int l) {
		progressTv.setText(millisToString(t) + "/" + millisToString(l));
		progressTv2.setText(millisToString(t) + "/" + millisToString(l));
    }
	/**
	 * Needs mVideoWidth and mVideoHeight from setSurfaceSize; the buffer gets the native size and
	 * the view gets the size that ScreenAdpter.getSuitableSize computes from the container's
	 * layout-param size and the video size.
	 */
	private void changeSurfaceSize() {
		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		// 初始化宽度和高度
		ScreenAdpter.Result result = ScreenAdpter.getSuitableSize(videoRl.getLayoutParams().width, 
				videoRl.getLayoutParams().height, mVideoWidth, mVideoHeight);
		ViewGroup.LayoutParams params = playSurface.getLayoutParams();
		params.height = result.height;
		params.width = result.width;
		playSurface.setLayoutParams(params);
    }
	/**
	 * 切换全屏（横屏）与竖屏显示
	 */
	private void playForFullScreen(){
		UbapAgent.leavePage();
		if(isFullScreen != null && isFullScreen){
			UbapAgent.enterPage("P09");
			bigTitleRl.setVisibility(View.VISIBLE);
			progressRl2.setVisibility(View.GONE);
			isFullScreen = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// 初始化控件
			initComponents();
			// 初始化宽度和高度
			ScreenAdpter.Result result = ScreenAdpter.getSuitableSize(videoRl.getLayoutParams().width,
					videoRl.getLayoutParams().height, mVideoWidth, mVideoHeight);
			ViewGroup.LayoutParams params = playSurface.getLayoutParams();
			params.height = result.height;
			params.width = result.width;
			playSurface.setLayoutParams(params);
		}else{
			UbapAgent.enterPage("P10");
			bigTitleRl.setVisibility(View.GONE);
			progressRl2.setVisibility(View.VISIBLE);
			isFullScreen = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			ViewGroup.LayoutParams params1 = videoRl.getLayoutParams();
			params1.height = dm.heightPixels;
			params1.width = dm.widthPixels;
			videoRl.setLayoutParams(params1);
			
			ViewGroup.LayoutParams params = playSurface.getLayoutParams();
			params.height = dm.heightPixels;
			params.width = dm.widthPixels;
			playSurface.setLayoutParams(params);
		}
	}
	@Override
    public void onConfigurationChanged(Configuration newConfig) { //当横竖屏发生变化时的周期方法           
        // Only the default handling runs; layout changes for orientation are done in
        // playForFullScreen.
        super.onConfigurationChanged(newConfig);
       
    }
	/*-------------------
	 surfaceCallback
	---------------------*/
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
         if(mLibVLC != null)
             mLibVLC.attachSurface(mSurfaceHolder.getSurface(), this, width, height);
    }
	/**
	 * 获取参数
	 */
	private void getValue() {
		mVideoTitle = this.getIntent().getStringExtra("videoTitle");
		relayPlayUrl = this.getIntent().getStringExtra("relayPlayUrl");
		directPlayUrl = this.getIntent().getStringExtra("derictPlayUrl");
		did = this.getIntent().getStringExtra("did");
		stunIp = this.getIntent().getStringExtra("stunIp");
		try{
			stunPort = Integer.valueOf(getIntent().getStringExtra("stunPort"));
		}catch(Exception e){
			stunPort = 3478;
		}
		subStunIp = this.getIntent().getStringExtra("subStunIp");
		try{
			subStunPort = Integer.valueOf(getIntent().getStringExtra("subStunPort"));
		}catch(Exception e){
			subStunPort = 3478;
		}
		terminalFactory = this.getIntent().getStringExtra("terminalFactory");

	}
	
	/**
	 * Called from onCreate and when leaving full screen; each call registers this activity as a
	 * surface callback and starts a traffic thread.
	 */
	private void initComponents(){
		videoRl = (RelativeLayout) findViewById(R.id.video_rl);	
		playSurface = (SurfaceView) findViewById(R.id.playSurface);
		mSurfaceHolder = playSurface.getHolder();
		mSurfaceHolder.addCallback(this);
		playSurface.setKeepScreenOn(true);
		playSurface.setOnClickListener(this);
		
		bigTitleRl = (RelativeLayout) findViewById(R.id.big_title_rl);
		bigTitleTv = (TextView) findViewById(R.id.big_title_tv);
		bigTitleTv.setText(mVideoTitle);
		bigTitleTv.setTextColor(Color.WHITE);
        bigTitleTv.setTextSize(20);
		btnBck = (ImageButton) findViewById(R.id.btn_bck);
		btnBck.setOnClickListener(this);
		
		bottomRl = (RelativeLayout) findViewById(R.id.bottom_rl);
		bigTitleRl.setVisibility(View.VISIBLE);

		btnFf = (ImageButton) findViewById(R.id.btn_ff);
		btnFf.setOnClickListener(this);
		btnFf2 = (ImageButton) findViewById(R.id.btn_ff2);
		btnFf2.setOnClickListener(this);
		btnPause = (ImageButton) findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(this);
		btnPause2 = (ImageButton) findViewById(R.id.btn_pause2);
		btnPause2.setOnClickListener(this);
		btnPhoto = (ImageButton) findViewById(R.id.btn_photo);
		btnPhoto.setOnClickListener(this);
		btnPhoto2 = (ImageButton) findViewById(R.id.btn_photo2);
		btnPhoto2.setOnClickListener(this);
		btnRew = (ImageButton) findViewById(R.id.btn_rew);
		btnRew.setOnClickListener(this);
		btnRew2 = (ImageButton) findViewById(R.id.btn_rew2);
		btnRew2.setOnClickListener(this);
		btnVolume = (ImageButton) findViewById(R.id.btn_volume);
		btnVolume.setOnClickListener(this);
		btnVolume2 = (ImageButton) findViewById(R.id.btn_volume2);
		btnVolume2.setOnClickListener(this);
		
		playSurface = (SurfaceView) findViewById(R.id.playSurface);
		progressBar = (SeekBar) findViewById(R.id.play_progressbar);
		progressBar2 = (SeekBar) findViewById(R.id.play_progressbar2);
		progressRl2 = (LinearLayout) findViewById(R.id.process_rl2);
		progressRl2.setVisibility(View.GONE);
		progressRl = (RelativeLayout) findViewById(R.id.process_rl);
		progressTv = (TextView) findViewById(R.id.progress_tv);
		progressTv2 = (TextView) findViewById(R.id.progress_tv2);
		btnFulScrn = (ImageButton) findViewById(R.id.btn_fulScrn);
		btnFulScrn.setOnClickListener(this);
		btnFulScrn2 = (ImageButton) findViewById(R.id.btn_fulScrn2);
		btnFulScrn2.setOnClickListener(this);
		progressBar.setOnSeekBarChangeListener(seekBarChangeListener );
		progressBar2.setOnSeekBarChangeListener(seekBarChangeListener );
		//视频高度只和标题高度和工具栏高度有关系
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// The video area gets the screen height minus the title bar, progress bar and bottom bar
		// heights; for example 1920 - 120 - 100 - 200 = 1500 pixels.
		int height = dm.heightPixels - bigTitleRl.getLayoutParams().height 
				- progressRl.getLayoutParams().height - bottomRl.getLayoutParams().height;
		ViewGroup.LayoutParams params = videoRl.getLayoutParams();
		params.height = height;
		params.width = dm.widthPixels;
		videoRl.setLayoutParams(params);
        /******数据流量及图表start******/
        speedTv = (TextView) findViewById(R.id.speed_tv);
        speedTv2 = (TextView) findViewById(R.id.speed_tv2);
    	dataflowTv = (TextView) findViewById(R.id.data_flow_tv);
    	dataflowTv2 = (TextView) findViewById(R.id.data_flow_tv2);
    	speedTv.setTextColor(Color.BLACK);
    	speedTv.setTextSize(15);
    	dataflowTv.setTextColor(Color.BLACK);
    	dataflowTv.setTextSize(15);
    	dataFlowChart = (DataFlowChart) findViewById(R.id.data_flow_chart);
    	// Posts a traffic tick each second until a later call starts its successor or onDestroy
    	// clears the field.
    	updateTimeThread = new Thread() {
    		public void run() {
    			while(updateTimeThread == this) {
    				handler.sendEmptyMessage(81);
    				try {
						Thread.sleep(1000);
					} catch (Exception e) {
						
					}
    			}
    		}
    	};
    	updateTimeThread.start();
    	/******数据流量及图表end******/
	}
	private void enableIOMX( boolean enable) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ClientApplication.getAppContext());
		// commit() writes the preference synchronously, so the value is stored before onCreate
		// continues.
		p.edit().putBoolean("enable_iomx", enable).commit();
    }
	
	/**
	 * Runs on error event 266. Type 0 falls back to the relay, type 1 shows a timeout and closes.
	 */
	private void loadMedia() {
		if(mLibVLC != null) {
	        if(playUrlType == 0) {
		        //不能从 directPlayUrl播放视频，切换到relayPlayUrl
		        Log.d(TAG, "不能从directPlayUrl" + directPlayUrl +"播放视频，切换到relayPlayUrl");
		        
		        if(relayPlayUrl != null && !relayPlayUrl.trim().equals("") && !relayPlayUrl.contains("0.0.0.0")) {
		        	String pathUri = LibVLC.nativeToURI(relayPlayUrl);
		    		mLibVLC.readMedia(pathUri, false, publicIpAddress, publicPort, false);
		            playUrlType = 1;
		        } else { //不能从 directPlayUrl，relayPlayUrl都播放视频，弹出提示，退出应用
		            Log.d(TAG, "不能从relayPlayUrl"+ relayPlayUrl + "播放视频，退出应用");
		            hideProgressDialog();
		    		showProgressDialog("连接设备超时");
		            new Thread() {
		            	public void run() {
							try {
								Thread.sleep(1500);
								PlaybackActivity.this.stop();
							} catch (Exception e) {
								
							}
						}
		            }.start();
		        }
		    } else if(playUrlType == 1) { //不能从 relayPlayUrl，replayPlayUrl都播放视频，弹出提示，退出应用
		        Log.d(TAG, "不能从replayPlayUrl" + relayPlayUrl + "播放视频，退出应用");
		         hideProgressDialog();
		    		showProgressDialog("连接设备超时");
		            new Thread() {
		            	public void run() {
							try {
								Thread.sleep(3000);
								PlaybackActivity.this.stop();
							} catch (Exception e) {
								
							}
						}
		            }.start();
		    }
		}
	}

	/**
	 * Reuses one dialog and only changes its message; a null message selects the default loading
	 * text. Exceptions from showing are swallowed.
	 */
	private void showProgressDialog(String msg) {
		try{
			if(mProgressDialog == null)
				mProgressDialog = new ProgressDialog(PlaybackActivity.this);
			if(msg == null){
				mProgressDialog.setMessage(getResources().getString(R.string.loadvideo));
			}else{
				mProgressDialog.setMessage(msg);
			}
			mProgressDialog.show();
		}catch (Exception e){}
	}
	private ProgressDialog mProgressDialog;
	/**
	 * Clears the field so the next showProgressDialog builds a new dialog.
	 */
	private void hideProgressDialog(){
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	/**
	 * Stores the music-stream volume in mVolume as well as returning it, so a later unmute
	 * restores that level.
	 */
	private int getVolume(){
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return mVolume;
    }
    private void setVolume(int volume){
    	AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
	
    /**
     * Runs teardown on a worker thread. Because it is synchronized on the activity, a second
     * caller (Back, end-of-media timer, onStop) finds mLibVLC already null, skips the teardown and
     * only posts message 84. The event handler is removed first so no events arrive while the
     * player is detached, stopped and destroyed.
     */
    private void stop() {
    	new Thread(new Runnable(){
			@Override
			public void run() {
				hideProgressDialog();
				handler.sendEmptyMessage(83);
				synchronized(PlaybackActivity.this){
				if(mLibVLC != null){
					try{
						EventHandler.getInstance().removeHandler(mEventHandler);
						mLibVLC.detachSurface();
				        mLibVLC.stop();
				        mLibVLC.destroy();
				        mLibVLC = null;
				        
				        StringBuffer sql = new StringBuffer();
				        Date date = new Date();
		        		String id = UUID.randomUUID().toString();
		        		ConnectivityManager connectionManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		        		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
		        		// 转义单引号，防止SQL注入
		        		String safeDid = String.valueOf(did).replace("'", "''");
		        		sql.append("INSERT INTO ").append("data_flow ")
		        		.append("(id, deviceid, dataflow, nettype, createdtime) values (")
		        		.append("'" + id + "'").append(",'" + safeDid + "'")
		        		.append(",'" + totalDataflow + "'")
		        		.append(",'" + (networkInfo == null ? -1 : networkInfo.getType()) + "'")
		        		.append(",'" + sdf2.format(date) + "'")
		        		.append(")");
		        		Log.i(TAG, sql.toString());
		        		DbUtil.execMySQL(sql.toString());
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				}
				handler.sendEmptyMessage(84);
			}
    	}).start();
    }

	@Override 
	protected void onStop() {
		// If the stream is at 0, for example because the user muted, the saved volume is restored
		// so leaving the page does not leave the device silent.
		if(((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC) == 0){
        	setVolume(mVolume);
        }
        stop();
        super.onStop();
	}

    @Override
    public void onDestroy() {
        // Clearing updateTimeThread ends the traffic loop after its current one-second sleep.
        super.onDestroy();
        UbapAgent.leavePage();
        updateTimeThread = null;
        mLibVLC = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) { 	
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(mLibVLC != null)
            mLibVLC.detachSurface();
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bck:
			stop();
			return;
			
		case R.id.playSurface:
			if(isFullScreen != null && isFullScreen){
				UbapAgent.triggerEvent("E1001");
				//全屏显示滑出和滑入
				if(progressRl2.getVisibility() == View.GONE){
					AlphaAnimation showAnimation  = new AlphaAnimation(0,1);
					showAnimation.setDuration(1000);
					progressRl2.startAnimation(showAnimation);
					progressRl2.setVisibility(View.VISIBLE);
				}else{
					AlphaAnimation hideAnimation  = new AlphaAnimation(1,0);
					hideAnimation.setDuration(1000);
					progressRl2.startAnimation(hideAnimation);
					progressRl2.setVisibility(View.GONE);
				}
			}else{
				UbapAgent.triggerEvent("E0901");
			}
			break;
		case R.id.btn_volume:
		case R.id.btn_volume2:
			if(isFullScreen != null && isFullScreen){
				UbapAgent.triggerEvent("E1005");
			}else{
				UbapAgent.triggerEvent("E0905");
			}
			// Muting re-reads the current volume before setting 0, so unmuting returns to the
			// level that was active when the user muted.
			if(isMute){
				isMute = false;
				btnVolume.setBackgroundResource(R.drawable.btn_volume_on);
				btnVolume2.setBackgroundResource(R.drawable.volbtn_bg);
				setVolume(mVolume);
			}else{
				isMute = true;
				getVolume();
				btnVolume.setBackgroundResource(R.drawable.btn_volume_off);
				btnVolume2.setBackgroundResource(R.drawable.no_volbtn_bg);
				setVolume(0);
			}
			return;
		case R.id.btn_photo:
		case  R.id.btn_photo2:
			if(isFullScreen != null && isFullScreen){
				UbapAgent.triggerEvent("E1010");
			}else{
				UbapAgent.triggerEvent("E0910");
			}
			if(mLibVLC == null)
				return;
			
			Toast.makeText(getApplicationContext(), "视频抓拍中……", Toast.LENGTH_SHORT).show();
			File dir = new File(MainActivity.IMG_PATH);  
			if (!dir.exists()) {  
			    dir.mkdirs();  
			}
	
			// The name is the title plus a dash-separated timestamp with ".jpg"; the snapshot uses
			// the native video size, and on success it is recorded in the database before message
			// 100 shows the path.
			String filename = mVideoTitle + "-" + sdf.format(new Date()) + ".jpg";
			filePath = dir.getAbsolutePath() + "/" + filename;
			if(mLibVLC.takeSnapShot(filePath, mVideoWidth, mVideoHeight)){
                DbUtil.insertRecord(did, 0, filename, filePath);
                handler.sendEmptyMessage(100);
            } else {
                Toast.makeText(getApplicationContext(), "视频抓拍失败", Toast.LENGTH_SHORT).show();
            }
			return;
		case R.id.btn_pause:
		case R.id.btn_pause2:
			if(isFullScreen != null && isFullScreen){
				UbapAgent.triggerEvent("E1004");
			}else{
				UbapAgent.triggerEvent("E0904");
			}
			if(mLibVLC == null)
				return;
			// Pausing stores the time in timeShift; resuming seeks back to it before play. Only
			// the portrait bar is updated on resume.
			if(!isPause){
				isPause = true;
				//保持暂停进度
				timeShift = (int) mLibVLC.getTime();
                mLibVLC.pause();
				playSurface.setKeepScreenOn(false);
				btnPause.setBackgroundResource(R.drawable.play1);
				btnPause2.setBackgroundResource(R.drawable.btn_play_bg);
			}else{
				isPause = false;
				//恢复暂停进度
				mLibVLC.setTime(timeShift);
	        	progressBar.setProgress(timeShift);
                mLibVLC.play();
				playSurface.setKeepScreenOn(true);
				btnPause.setBackgroundResource(R.drawable.btn_pause);
				btnPause2.setBackgroundResource(R.drawable.btn_pause_bg);
			}
			return;
		case R.id.btn_fulScrn:
		case R.id.btn_fulScrn2:
			if(isFullScreen != null && isFullScreen){
				UbapAgent.triggerEvent("E1006");
			}else{
				UbapAgent.triggerEvent("E0906");
			}
			playForFullScreen();
			return;	
		case  R.id.btn_rew:
		case R.id.btn_rew2:
			if(isFullScreen != null && isFullScreen){
				UbapAgent.triggerEvent("E1009");
			}else{
				UbapAgent.triggerEvent("E0909");
			}
			if(mLibVLC == null)
				return;
			if(isBuffering){
                Toast.makeText(getApplicationContext(), "数据缓冲中，请稍候操作", Toast.LENGTH_SHORT).show();
            } else {
				Toast.makeText(getApplicationContext(), "回退10秒", Toast.LENGTH_SHORT).show();
				// Skips back 10 s and clamps at 0, for example 7000 ms gives -3000, stored as 0.
				long time = mLibVLC.getTime() - 10000;
                long length = mLibVLC.getLength();
                time = (time < 0) ? 0 : time;
                mLibVLC.setTime(time);
                showVideoTime((int)time, (int)length);
            }
			return;
		case  R.id.btn_ff:
		case R.id.btn_ff2:
			if(isFullScreen != null && isFullScreen){
				UbapAgent.triggerEvent("E1008");
			}else{
				UbapAgent.triggerEvent("E0908");
			}
			if(mLibVLC == null)
				return;
			if(isBuffering){
                Toast.makeText(getApplicationContext(), "数据缓冲中，请稍候操作", Toast.LENGTH_SHORT).show();
            } else {
				Toast.makeText(getApplicationContext(), "快进10秒", Toast.LENGTH_SHORT).show();
				// Skips ahead 10 s and clamps at the length, for example 55000 ms with a 60000 ms
				// video gives 65000, stored as 60000.
				long time = mLibVLC.getTime() + 10000;
                long length = mLibVLC.getLength();
                time = (time > length) ? length : time;
                mLibVLC.setTime(time);
                showVideoTime((int)time, (int)length);
            }
			return;	
		default:
			break;
		}
		//双击检测
		clickCount++;
		if(clickCount == 1){
			firstClickTime = System.currentTimeMillis();
		}else if(clickCount == 2){
			secondClickTime = System.currentTimeMillis();
			if(secondClickTime - firstClickTime < 500){	
				if(isFullScreen != null && isFullScreen){
					UbapAgent.triggerEvent("E1002");
				}else{
					UbapAgent.triggerEvent("E0902");
				}
			}
			clickCount = 0;
			firstClickTime = 0;
			secondClickTime = 0;
		}
	}
	
	/**
	 * Splits milliseconds into h:m:s with at least two digits each, using US digits; for example
	 * -3723000 gives "-01:02:03", and 100 hours prints as "100".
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
        
        DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        format.applyPattern("00");
        return (negative ? "-" : "") + 
        			format.format((long) hours) + ":" + 
        			format.format((long) min) + ":" +
        			format.format((long) sec);
    }
	
	/**
	 * 
	 * VideoPlayerHandler
	 *
	 * Handler for the VideoPlayerActivity
	 *
	 */
	private static class VideoPlayerHandler extends WeakHandler<PlaybackActivity> {
	    public VideoPlayerHandler(PlaybackActivity owner) {
	        super(owner);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	        PlaybackActivity activity = getOwner();
	        if (activity == null) // WeakReference could be GC'ed early
	            return;

	        switch (msg.what) {
	            case 118:
	               activity.changeSurfaceSize();
	                break;

	        }
	    }
	}
	@Override
    public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
        if (width * height == 0)
            return;
        // store video size
        mVideoHeight = height;
        mVideoWidth = width;
        mVideoVisibleHeight = visible_height;
        mVideoVisibleWidth = visible_width;
        mSarNum = sar_num;
        mSarDen = sar_den;
        Log.d(TAG, "mVideoHeight: " + mVideoHeight + "  mVideoWidth: " + mVideoWidth
        			+ "  mVideoVisibleHeight: " + mVideoVisibleHeight + "   mVideoVisibleWidth: " + mVideoVisibleWidth);
        Message msg = mHandler.obtainMessage(118);
        mHandler.sendMessage(msg);
    }
	/**
     * 视频宽度
     */
    private int mVideoWidth;
	/**
     * 视频高度
     */
    private int mVideoHeight;
    /**
     * 视频可视宽度
     */
    private int mVideoVisibleWidth;
    /**
     * 视频可视高度
     */
    private int mVideoVisibleHeight;
    /**
     * 采样宽高比
     */
    private int mSarNum;
    private int mSarDen;
    
    /**
     * Unlike VideoPlayerHandler this is an inner class, so it reads and writes the activity's
     * fields directly; the owner check still skips events once the activity has been collected.
     */
    private class VideoEventHandler extends WeakHandler<PlaybackActivity> {
        public VideoEventHandler(PlaybackActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            PlaybackActivity activity = getOwner();
            if (activity == null) // WeakReference could be GC'ed early
                return;

            Bundle b = msg.getData();
            // The LibVLC event code is carried in the message bundle under "event".
            switch (b.getInt("event")) {
                case EventHandler.MediaPlayerEndReached:
                    Log.i(TAG, "MediaPlayerEndReached");
                    mIsPlaying = false;
                    endTimes += 1;
                    if(endTimes == 1){
                        handler.sendEmptyMessage(89);
                    }
                    break;
                case EventHandler.MediaPlayerPlaying:
                    Log.e(TAG, "MediaPlayerPlaying");
                    mIsPlaying = true;
                    break;
                case EventHandler.MediaPlayerPaused:
                    Log.i(TAG, "MediaPlayerPaused");
                    mIsPlaying = false;
                    break;
                case EventHandler.MediaPlayerStopped:
                    Log.i(TAG, "MediaPlayerStopped");
                    mIsPlaying = false;
                    break;
                case EventHandler.MediaPlayerBuffering:
                	// A value in [0, 100) shows the buffering dialog and blocks seeking; 100 or
                	// anything outside that range hides it and clears the flag, for example 100.0
                	// posts message 131.
                	buffering = msg.getData().getFloat("data");
                	Log.e(TAG, "MediaPlayerBuffering " + buffering);
                	if(buffering >= 0 && buffering < 100){
                        handler.sendEmptyMessage(130);
                        isBuffering = true;
                    } else {
                        handler.sendEmptyMessage(131);
                        isBuffering = false;
                    }
                    break;
                case EventHandler.MediaPlayerEncounteredError:
                    // Routes to loadMedia through message 119 so the relay fallback or the timeout
                    // close runs on the main handler.
                    mIsPlaying = false;
                    handler.sendEmptyMessage(119);
                    break;
                case EventHandler.MediaPlayerPositionChanged:
                    handler.sendEmptyMessage(88);
                    break;
                case EventHandler.MediaPlayerVout:
                	// The first video output while playing hides the loading dialog and triggers
                	// the one-time progress setup through message 87.
                	if(mIsPlaying){
                		hideProgressDialog();
	                    playTime += 1;
	                    if(playTime == 1) {
	                        handler.sendEmptyMessage(87);
	                    }
                	}
                	Log.e(TAG, "MediaPlayerVout");
                    break;
                case EventHandler.MediaPlayerRecording:
                    // The recording's saved path arrives in the bundle under "data" and is kept in
                    // filePath.
                    filePath = msg.getData().getString("data");
                    Toast.makeText(getApplicationContext(), "录像完毕，视频文件保存在" + filePath, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Log.e(TAG, String.format("Event not handled (0x%x)", msg.getData().getInt("event")));
                    break;
            }
            // Passes the message on to WeakHandler after local handling.
            super.handleMessage(msg);
        }
    }
}
