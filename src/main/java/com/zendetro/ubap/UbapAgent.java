/*
 * Records app usage as ReportData rows and sends them to a collection server. updateOnlineConfig
 * must run first, because it sets the context, DAO, collector, Gson, client and preferences that
 * the recording and reporting methods read. loadProperties must fill UbapConstants.properties
 * before getConfig or report connect. Each record carries a type code (0 first run, 1 runtime, 2
 * page, 3 event, 4 event trace, 5 config request) and a status, and records left at status 0 are
 * later completed by exitApp, leavePage or endEvent. Sending goes through report or
 * saveReportStrategy, and sendSuccess counts acknowledgements down to close the connection.
 */
package com.zendetro.ubap;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.zendetro.ubap.io.ConfigThread;
import com.zendetro.ubap.io.MinloadLoadBalance;
import com.zendetro.ubap.io.NettyClient;
import com.zendetro.ubap.io.RoundRobinLoadBalance;
import com.zendetro.ubap.model.EventData;
import com.zendetro.ubap.model.EventTrace;
import com.zendetro.ubap.model.FirstRunData;
import com.zendetro.ubap.model.PageData;
import com.zendetro.ubap.model.ReportData;
import com.zendetro.ubap.model.ReportDataDao;
import com.zendetro.ubap.model.RuntimeData;
import com.zendetro.ubap.report.DataCollector;
import com.zendetro.ubap.report.ReportTaskReceiver;
import com.zendetro.ubap.util.UbapConstants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.I0Itec.zkclient.ZkClient;
import org.json.JSONObject;

/**
 * Android UBAP SDK 统计分析接口
 */
public class UbapAgent {
	
	/** 当前程序运行的上下文环境 */
	private static Context context;
    
	/**
	 * Count of sent messages still awaiting acknowledgement. It is set to the batch size before
	 * sending, and sendSuccess decrements it and closes the connection at zero.
	 */
	private static Integer msgNumber = 0;

	/** 调试开发日志标识，true：开启，false：关闭 */
	public static boolean DEBUG = false;
	
	/** 当前用户城市信息 */
	private static String country = null;
	/**
	 * Filled only by getCityInfo and copied into runtime and first-run records, so those records
	 * carry null location until that call has succeeded.
	 */
	private static String province = null;
	private static String city = null;
	
	/** 共享参数对象，用来存储系统配置及临时采集信息等 */
	public static SharedPreferences sharedPrefs;

	/** JSON编码对象，用来解析传入的参数及上报的JSON串 */
    private static Gson gson;
    
	/** 数据上报客户端 */
	private static NettyClient client = null;

	/** 数据持久化对象 */
    private static ReportDataDao reportDataDao;

    /** 数据采集对象 */
    private static DataCollector dataCollector;
    
    /**
     * Pending broadcast for the repeating report alarm. A non-null value means an alarm is
     * scheduled, which saveReportStrategy uses to avoid scheduling twice and to cancel it when
     * switching to immediate reporting.
     */
    public static PendingIntent pi = null;
    
    /** 日志标识 */
    private static final String TAG = UbapAgent.class.getCanonicalName();
    
	/**
	 * 设置调试日志开关
	 * @param flag 开关标识(true:打开开关, false:关闭开关)
	 */
    public static void setDebug(boolean flag){
    	DEBUG = flag;
    }
	
	/**
	 * 更新信息，包括清理不正确的信息以及从服务器获取最新配置信息
	 * @param context 上下文环境
	 * @return 不返回任何值
	 */
	public static void updateOnlineConfig(Context context) {
		
		// Kept in a static field because saveReportStrategy needs it later for AlarmManager and
		// the alarm intent.
		UbapAgent.context = context;
		
		reportDataDao = new ReportDataDao(context);
		
		dataCollector = new DataCollector(context);
		
        gson = new Gson();
        
        // Shared connection reused by getConfig, report and saveReportStrategy. close() nulls it,
        // and report() fetches an instance again when needed.
        client = NettyClient.getInstance();
        
        //删除不正确的数据
        reportDataDao.deleteUncerrectData();
		
		// Assigned after the DAO cleanup. collectFirstUseInfo, openEventTrace, the event methods
		// and saveReportStrategy read it, so calling them before this method hits a null
		// reference.
		sharedPrefs = context.getApplicationContext().getSharedPreferences("UBAP_PREFERENCES", Context.MODE_PRIVATE);
		
		if(DEBUG){
			// Passes -1, the same argument the plugin's findReport uses to list records for
			// display.
			List<ReportData> reports = reportDataDao.getAll(-1);
			for(ReportData report: reports){
				Log.d(TAG, report.getId()+"    "+report.getType()+"    "+report.getContent());
			}
		}
		
		Thread thread = new ConfigThread();
		
		// Started only after all shared objects above exist, so the thread can use them.
		thread.start();
		
		return;
	}
	
	/** 查询用户所在国家、省和城市的地址 */
	private static String CITY_INFO_URL = System.getProperty("bfyy.cityinfo", "http://int.dpool.sina.com.cn/iplookup/iplookup.php?format=json");

	/**
	 * 获取用户所在国家、省和城市
	 * @return 无返回值
	 */
	public static void getCityInfo(){
		// Reads the whole response into one string, dropping line breaks, then parses it as a JSON
		// object. Keys are read city, province, country in order, so a missing key stops there
		// with earlier fields already updated. Any failure is printed and leaves the remaining
		// values unchanged.
		StringBuffer buffer = new StringBuffer();
		
		try {
			// The lookup address comes from the system property read into CITY_INFO_URL, with a
			// built-in default.
			URL url = new URL(CITY_INFO_URL);
			InputStream is = url.openConnection().getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			
			String input;
			while((input = br.readLine())!=null){
				buffer.append(input);
			}
			br.close();
			
			JSONObject json = new JSONObject(buffer.toString());

			city = json.getString("city");
			province = json.getString("province");
			country = json.getString("country");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 判断上报Service是否正在运行
	 * @param context 上下文环境，一般是当前要执行操作的类对象
	 * @return boolean 是否正在运行标识，true正在运行，false没有运行
	 */
	public static boolean isServiceRunning(Context context){
	    boolean isRunning = false;
	    ActivityManager activityManager = 
	        (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> serviceList 
	        = activityManager.getRunningServices(Integer.MAX_VALUE);

	    // An empty service list short-circuits to false.
	    if (!(serviceList.size() > 0)) {
	        return false;
	    }

	    for (int i = 0; i < serviceList.size(); i++) {
	        // Matches by exact fully qualified class name, so renaming or moving ReportService
	        // makes this return false.
	        if (serviceList.get(i).service.getClassName().equals("com.zendetro.ubap.report.ReportService")) {
	            isRunning = true;
	            break;
	        }
	    }
	    return isRunning;
	}
	
	/**
	 * 启动时采集运行数据，记录城市信息和启动时间并保存待上报
	 * @return 无返回值
	 */
	public static void collectOpenInfo(){
		// Builds the type-1 runtime record. Its status is not set here, so exitApp can later find
		// it and fill in the closing time. Location comes from the last getCityInfo.
		RuntimeData runtimeData = dataCollector.getRuntimeData();
		runtimeData.setCity(city);
		runtimeData.setCountry(country);
		runtimeData.setProvince(province);
        runtimeData.setOpenedTime(new Date().getTime());

        String runtimeJson = gson.toJson(runtimeData);
        
        if(DEBUG) {
        	Log.d(TAG, runtimeJson);
        }
        
        //需要上报的总体数据
        ReportData reportData = new ReportData();
        reportData.setId(UUID.randomUUID().toString());
        reportData.setContent(runtimeJson);
        reportData.setType(1);
        
        reportDataDao.save(reportData);
        
        return;
	}
	
	/**
	 * 第一次使用时采集首次运行数据
	 */
	public static void collectFirstUseInfo(){
		// Defaults to true, so a fresh install records once. The flag is written only after the
		// record is saved, so a failure before then retries on the next launch.
		Boolean isFirst = sharedPrefs.getBoolean("UBAP_FIRST_USE", true);
        if(isFirst) {
        	FirstRunData firstRunData = dataCollector.collectFirstRunData();
        	
        	firstRunData.setRegTime(new Date().getTime());
        	firstRunData.setCity(city);
        	firstRunData.setCountry(country);
        	firstRunData.setProvince(province);
        	
        	String firstRunJson = gson.toJson(firstRunData);
            if(DEBUG) {
            	Log.d(TAG, firstRunJson);
            }
            
            ReportData reportData = new ReportData();
            reportData.setId(UUID.randomUUID().toString());
            reportData.setContent(firstRunJson);
            reportData.setType(0);
            // Saved as already complete (status 1), unlike the runtime record, because nothing
            // closes it later.
            reportData.setStatus(1);
            
            reportDataDao.save(reportData);
        	
        	//将第一次使用标志位设为false
        	SharedPreferences.Editor editor = sharedPrefs.edit();
    		editor.putBoolean("UBAP_FIRST_USE", false);
    		editor.commit();
        }
	}
	
	/**
	 * 开启事件调用路径追踪，方便了解业务事件调用的情况
	 * @return 无返回值
	 */
	public static void openEventTrace() {
		// The record id doubles as the trace id stored in preferences. startEvent and triggerEvent
		// look the record up by this id to append event codes.
		String eventId = UUID.randomUUID().toString();
		ReportData reportData = new ReportData();
        reportData.setId(eventId);
        // Type 4 marks the trace record. Its trace string starts null and is built by later
        // events.
        reportData.setType(4);
        reportData.setStatus(1);
        //TODO 完善EventTrace对象的属性值
        EventTrace eventTrace = new EventTrace();
        eventTrace.setAppKey(getAppKey());
        eventTrace.setAppVersion(dataCollector.getVersion());
        eventTrace.setChannelNo(dataCollector.getChannel());
        eventTrace.setUuid(dataCollector.getUUID());
        
        reportData.setContent(gson.toJson(eventTrace));
        
        reportDataDao.save(reportData);

		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Replaces any earlier trace id, so later events extend only the newest trace.
		editor.putString("UBAP_EVENT_TRACE_ID", eventId);
		editor.commit();
	}
	
	/**
	 * 连接数据接收节点，向服务器请求配置信息
	 * @return 不返回任何值
	 */
	public static void getConfig(){
		//从ubap.properties中取出客户端可连接的数据接收节点
		String dcNodeIp = UbapConstants.properties.getProperty("UBAP_CLUSTER_IP");
		// The port defaults to 8000 when the property is absent. This parse runs before the try
		// block, so a non-numeric value is not caught here.
		Integer dcNodePort = Integer.valueOf(UbapConstants.properties.getProperty("UBAP_CLUSTER_PORT","8000"));
		if (DEBUG) {
			Log.d(TAG, "获取到的数据接收节点为：" + dcNodeIp+":"+dcNodePort);
		}
		try {
			client.connect(dcNodeIp, dcNodePort);
			
			ReportData reportData = new ReportData();
	        // An empty id and type 5 mark this as a config request carrying only the app key as
	        // JSON.
	        reportData.setId("");
            reportData.setType(5);
            
            Map<String, String> map = new HashMap<String, String>();
            map.put("appKey", dataCollector.getAppKey());
	        
            reportData.setContent(gson.toJson(map));
            
            // Gives the connection three seconds to come up before the request is sent.
            Thread.sleep(3000);//连接应该得多等他几秒(连接时间有点长)

            client.report(reportData);
            
		}catch(Exception e){
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * 从zookeeper获取负载均衡策略，未配置时为0
	 * @return 返回当前系统启用的负载均衡策略的唯一标识
	 */
	private static int getBalanceStrategy(){
		//从ubap.properties中取出zookeeper服务地址
		String zkServer = UbapConstants.properties.getProperty("UBAP_ZOOKEEPER_SERVER");
		
		// Connects to the zookeeper server named in the properties. The client is closed before
		// returning.
		ZkClient zkClient = new ZkClient(zkServer);
		
		//负载均衡策略节点
		String balanceRoot = UbapConstants.properties.getProperty("UBAP_BALANCE_STRATEGY_ROOT");
		
		// Stays 0 when the strategy node does not exist. Otherwise the node's data is cast to
		// Integer.
		Integer strategy = 0;
		//如果没有根节点，说明还没有配置均衡策略，使用默认策略
		if(zkClient.exists(balanceRoot)){
			//获取均衡策略标识并转换为整型
			strategy = (Integer) zkClient.readData(balanceRoot);
		}
		
		zkClient.close();

		return strategy;
	}
	
	/**
	 * 通过轮询的方式获取到待连接的数据接收服务节点IP和端口
	 * @return 待连接的数据接收服务节点的信息
	 */
	private static String getNodeByRoundRobin(){
		// select yields "host:port" or null. On success, the parts are stored under UBAP_DC_IP and
		// UBAP_DC_PORT and the raw string is returned. For example, "node:9000" stores host "node"
		// and port 9000.
		String serverInfo = new RoundRobinLoadBalance().select();

		if(serverInfo != null){
			String[] serverInfos = serverInfo.split(":");
			String dcNodeIp = serverInfos[0];
			Integer dcNodePort = Integer.valueOf(serverInfos[1]);
			
			//存到共享参数中
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("UBAP_DC_IP", dcNodeIp);
			editor.putInt("UBAP_DC_PORT", dcNodePort);
			editor.commit();
		}
		
		return serverInfo;
	}
	
	/**
	 * 获取负载最轻的一个数据接收节点
	 * @return 最轻负载的一个数据接收服务的节点信息
	 */
	private static String getNodeByMinLoad(){
		// Delegates entirely to MinloadLoadBalance; no preferences are written, unlike the
		// round-robin path.
		return new MinloadLoadBalance().select();
	}
	
	/**
	 * APP退出的处理函数，记录最后一次运行数据的关闭时间及运行时长，
	 * 并更新最后一个页面的停留时长
	 * @param context 上下文环境，表示调用该函数的上下文
	 * @return 不返回任何值
	 */
	public static void exitApp(Context context) {
		//获取最新的运行数据，登记关闭时间和运行时长
		ReportData reportData = reportDataDao.find(1);
		// Only a record still at status 0 is closed, so a record already sent or completed keeps
		// its timings.
		if (reportData != null && reportData.getStatus() == 0) {
			RuntimeData runtimeData = gson.fromJson(reportData.getContent(), RuntimeData.class);
			//当前时间即关闭时间
			long closedTime = new Date().getTime();
			// Run time is the wall-clock difference: opened 1000 and closed 61000 give 60000 ms.
			long operatingTime = closedTime - runtimeData.getOpenedTime();
			
			//更新数据对象并保存到数据库中
	        runtimeData.setClosedTime(closedTime);
	        runtimeData.setOperatingTime(operatingTime);

	        reportData.setContent(gson.toJson(runtimeData));
	        reportDataDao.update(reportData);
		}
		
		//退出应用时更新页面信息
		ReportData pageReportData = reportDataDao.find(2);
		if (pageReportData != null && pageReportData.getStatus() == 0) {
			PageData pageData = gson.fromJson(pageReportData.getContent(), PageData.class);
			// Guards against content that deserialises to null.
			if(pageData != null){
				long closedTime = new Date().getTime();
				long operatingTime = closedTime - pageData.getOpenedTime();
				pageData.setClosedTime(closedTime);
		        pageData.setOperatingTime(operatingTime);
				// The quit flag set to true distinguishes an app exit from leavePage, which stores
				// false.
				pageData.setQuit(true);//退出应用
				pageReportData.setContent(gson.toJson(pageData));
				reportDataDao.update(pageReportData);
			}
		}
	}
	
	/**
	 * 加载数据并解析resources\raw文件夹当中的配置文件ubap.properties
	 * @param context 当前操作的上下文对象
	 * @return 不返回任何值
	 */
	public static void loadProperties(Context context){
		// Looks up res/raw/ubap by name. If it is missing, the id is 0, openRawResource throws,
		// and the error is only logged, leaving the properties unloaded.
		int id = context.getResources().getIdentifier("ubap", "raw", context.getPackageName());
		try {
			UbapConstants.properties.load(context.getResources().openRawResource(id));
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * 保存上报策略
	 * @param reportStrategy 上报策略
	 * @param reportFrequency 上报频次
	 * @return 不返回任何值
	 */
	public static void saveReportStrategy(int reportStrategy,int reportFrequency){
		//将策略和频次存入到共享参数中
		SharedPreferences.Editor editor = sharedPrefs.edit();
		
		// Both values are persisted before acting, whatever the strategy value.
		editor.putInt("UBAP_REPORT_STRATEGY", reportStrategy);
		editor.putInt("UBAP_REPORT_FREQUENCY", reportFrequency);
		editor.commit();
		
		// Only 0 (send now) and 1 (scheduled) act. Other values are just stored.
		switch(reportStrategy){
    	/** 立即上报数据 */
    	case 0:
    		// Switching to immediate mode cancels any scheduled alarm first, so the two modes do
    		// not both send.
    		if(pi != null){
    			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    			am.cancel(pi);
    			pi = null;
    		}
    		
    		List<ReportData> reports = reportDataDao.getAll(1);
    		
    		if (DEBUG) {
    			Log.d(TAG, "需要上报的数据有："+reports.size());
    		}
    		// Set to the full list size before sending, so sendSuccess closes the connection after
    		// that many acknowledgements.
    		msgNumber = reports.size();
    		
    		for(ReportData report: reports){
    			if(DEBUG){
    				Log.d(TAG, "上报数据："+report.getContent());
    			}	
    			if (report.getContent()!=null) {
    				//将不为空的数据上报
    				client.report(report);

    				try {
    					// A half-second pause between records spaces out the sends.
    					Thread.sleep(500);
    				} catch (Exception e) {

    				}
    			}
    		}
    		break;
    	/** 定时上报数据 */
    	case 1:
    		// Guarded by pi, so a later call with a new frequency stores it but keeps the existing
    		// alarm.
    		if (pi == null) {
				Intent intent = new Intent(context, ReportTaskReceiver.class);
				intent.putExtra("UBAP_REPORT_FREQUENCY", reportFrequency);
				// FLAG_CANCEL_CURRENT replaces any earlier broadcast with this intent and its
				// frequency extra.
				pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				long now = System.currentTimeMillis();
				// reportFrequency is used as the repeat interval in milliseconds and the first run
				// is due now. Being inexact, the system may shift deliveries.
				am.setInexactRepeating(AlarmManager.RTC_WAKEUP, now, reportFrequency, pi);
			}
    		break;
		}
	}
	
	//-----------------------------事件对外接口------------------------------------
	
	/**
	 * 进入页面，记录页面标识和进入时间，保存为未完成状态的页面数据
	 * @param pageCode 页面标识
	 * @return 不返回任何值
	 */
    public static void enterPage(String pageCode){
    	// Creates a type-2 page record with no status set and no closing time. leavePage or
    	// exitApp completes it.
    	PageData pageData = new PageData();
        pageData.setUuid(dataCollector.getUUID());
        pageData.setPageCode(pageCode);
        pageData.setAppKey(dataCollector.getAppKey());
        pageData.setAppVersion(dataCollector.getVersion());
        pageData.setChannelNo(dataCollector.getChannel());
        pageData.setOpenedTime(new Date().getTime());
        String pageJson = gson.toJson(pageData);
        
        //页面数据持久化
        ReportData reportData = new ReportData();
        reportData.setId(UUID.randomUUID().toString());
        reportData.setContent(pageJson);
        reportData.setType(2);
        
        reportDataDao.save(reportData);
        
        return;
    }
	
	/**
	 * 离开页面，记录最新页面的关闭时间并计算页面停留时长
	 * @return 不返回任何值
	 */
    public static void leavePage(){
    	// Uses the page type code and updates the record only while its status is still 0.
    	ReportData reportData = reportDataDao.find(2);
    	if(reportData.getStatus() == 0) {
    		PageData pageData = gson.fromJson(reportData.getContent(), PageData.class);
    		
    		long closedTime = new Date().getTime();
    		long operatingTime = closedTime - pageData.getOpenedTime();
    		
    		pageData.setClosedTime(closedTime);
    		pageData.setOperatingTime(operatingTime);
    		// A normal leave stores quit false, in contrast to exitApp.
    		pageData.setQuit(false);//正常离开页面
    		
    		reportData.setContent(gson.toJson(pageData));
    		
    		reportDataDao.update(reportData);
    	}
    }
	
	/**
	 * 开始事件，记录开始时间并追加到事件调用路径
	 * @param eventCode 事件标识
	 * @return 不返回任何值
	 */
    public static void startEvent(String eventCode){
    	//开始事件，新建事件数据对象并保存到数据库中
    	EventData eventData = new EventData();
        // Saves an open type-3 record that endEvent later closes, then appends the code to the
        // current trace.
        eventData.setEventCode(eventCode);
        eventData.setUuid(dataCollector.getUUID());
        eventData.setAppKey(dataCollector.getAppKey());
        eventData.setAppVersion(dataCollector.getVersion());
        eventData.setChannelNo(dataCollector.getChannel());
        eventData.setOpenedTime(new Date().getTime());
        String eventJson = gson.toJson(eventData);
        
        //事件数据持久化
        ReportData reportData = new ReportData();
        reportData.setId(UUID.randomUUID().toString());
        reportData.setContent(eventJson);
        reportData.setType(3);

        reportDataDao.save(reportData);
        
        // Without a trace id (openEventTrace never called), only the event record is saved.
        String eventId = sharedPrefs.getString("UBAP_EVENT_TRACE_ID", null);
        //追踪工作正常
        if(eventId != null) {
        	//获取最新的一条调用路径记录
        	reportData = reportDataDao.findById(eventId);
        	if(reportData != null) {
        		//JSON转换为Java对象
        		EventTrace eventTrace = gson.fromJson(reportData.getContent(), EventTrace.class);
        		
        		//追加片段
        		String trace = eventTrace.getTrace();
        		// Each code is appended with a trailing bar: startEvent("A") on an empty trace
        		// gives "A|", then triggerEvent("B") gives "A|B|".
        		if (trace == null) {
        			trace = eventCode + "|";
				} else {
					trace = trace + eventCode + "|";
				}
        		eventTrace.setTrace(trace);
        		
        		//Java对象转换为JSON并更新到数据库当中
        		reportData.setContent(gson.toJson(eventTrace));
        		
        		reportDataDao.update(reportData);
        	}
        }

        return;
    }
	
	/**
	 * 结束事件统计，记录关闭时间及事件时长operatingTime(closedTime - openedTime)
	 * @return 不返回任何值
	 */
    public static void endEvent(){
    	ReportData reportData = reportDataDao.find(3);
    	// The timings are filled in only when the record's status is 0. triggerEvent records are
    	// saved with status 1, so they are left as they are.
    	if(reportData.getStatus() == 0) {
    		EventData eventData = gson.fromJson(reportData.getContent(), EventData.class);
    		long closedTime = new Date().getTime();
    		long operatingTime = closedTime - eventData.getOpenedTime();
    		
    		eventData.setClosedTime(closedTime);
    		eventData.setOperatingTime(operatingTime);
    		
    		reportData.setContent(gson.toJson(eventData));
    		
    		reportDataDao.update(reportData);
    	}
    }
	
	/**
	 * 瞬时事件处理
	 * @param eventCode 事件标识
	 * @return 不返回任何值
	 */
    public static void triggerEvent(String eventCode){
    	EventData eventData = new EventData();
        eventData.setUuid(dataCollector.getUUID());
        eventData.setEventCode(eventCode);
        eventData.setAppKey(dataCollector.getAppKey());
        eventData.setAppVersion(dataCollector.getVersion());
        eventData.setChannelNo(dataCollector.getChannel());
        eventData.setOpenedTime(new Date().getTime());
        //TODO closedTime为立即事件结束
        eventData.setClosedTime(new Date().getTime());
        // An instant event has equal open and close times and zero duration.
        eventData.setOperatingTime(0L);
        String eventJson = gson.toJson(eventData);

        ReportData reportData = new ReportData();
        reportData.setId(UUID.randomUUID().toString());
        //记录一条完整的立即事件
        reportData.setStatus(1);
        reportData.setContent(eventJson);
        // It shares type 3 with startEvent but is saved complete, so endEvent never changes it.
        reportData.setType(3);//与开始事件同类型
        
        reportDataDao.save(reportData);
        
        // Appends to the trace exactly as startEvent does.
        String eventId = sharedPrefs.getString("UBAP_EVENT_TRACE_ID", null);
        if(eventId != null) {
	    	reportData = reportDataDao.findById(eventId);
	    	if(reportData != null) {
	    		//JSON转换为Java对象
	    		EventTrace eventTrace = gson.fromJson(reportData.getContent(), EventTrace.class);
	    		
	    		//追加片段
	    		String trace = eventTrace.getTrace();
	    		if (trace == null) {
	    			trace = eventCode + "|";
				} else {
					trace = trace + eventCode + "|";
				}

	    		eventTrace.setTrace(trace);
	    		
	    		//Java对象转换为JSON并更新到数据库当中
	    		reportData.setContent(gson.toJson(eventTrace));
	    		
	    		reportDataDao.update(reportData);
	    	}
        }

        return;
    }
	
	//-----------------------------数据提供服务------------------------------------
	
	/**
	 * 数据删除服务接口，不提供对数据的插入和更新操作，直接做删除数据服务
	 * @param id 数据持久化对象主键唯一标识
	 * @return 不返回任何值
	 */
	public static void deleteReportData(String id){
		reportDataDao.delete(id);
	}
	
	/**
	 * 获取当前程序的应用标识
	 * @return 当前应用的唯一标识
	 */
	public static String getAppKey(){
		return dataCollector.getAppKey();
	}
	
	//-----------------------------客户端上报服务------------------------------------
	
	/**
	 * 供外部类调用，将未上报完成的所有数据报送到服务器
	 * @return 不返回任何值
	 */
	public static void report(){
		// Passes 1, as the immediate branch of saveReportStrategy does, to get the records to
		// send.
		List<ReportData> reports = reportDataDao.getAll(1);
		if(reports.size() == 0){//没有需要上报的数据
			if (DEBUG) {
				Log.d(TAG, "没有需要上报的数据");
			}
		} else {
			if (DEBUG) {
				Log.d(TAG, "需要上报的数据有："+reports.size());
			}
			
			//当client为空或者client当前连接已关闭时，从配置文件中读取数据接收服务的信息并重新连接
			if(client == null || client.isClosed()){
				// Reconnects to the configured node and port, the same as getConfig, with a
				// default port of 8000.
				String dcNodeIp = UbapConstants.properties.getProperty("UBAP_CLUSTER_IP");
				Integer dcNodePort = Integer.valueOf(UbapConstants.properties.getProperty("UBAP_CLUSTER_PORT","8000"));
				
				//连接已关闭时client可能并不为空
				if(client == null){
					// A closed client may still be non-null, so a new instance is fetched only
					// when the field was cleared.
					client = NettyClient.getInstance();
				}
				
				client.connect(dcNodeIp, dcNodePort);
				
				try {
					// Waits three seconds for the connection before sending.
					Thread.sleep(3000);//连接应该得多等他几秒(连接时间有点长)
				} catch (Exception e) {
					
				}
			}
			
			try{
				// Set to the full list size, matching the countdown in sendSuccess.
				msgNumber = reports.size();
				for(ReportData report: reports){
					if(DEBUG){
						Log.d(TAG, "上报数据："+report.getContent());
					}
					if (report.getContent()!=null) {
						//将不为空的数据上报
						client.report(report);

						try {
							Thread.sleep(500);
						} catch (Exception e) {

						}
					}
				}
			} catch(Exception e){
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
		}
	}
	
	/**
	 * 数据上报成功后的消息接收服务，全部上报完成后关闭连接
	 * @return 不返回任何值
	 */
	public static synchronized void sendSuccess() {
		// Synchronized because acknowledgements may arrive from other threads. With three sent,
		// the third call brings the count to 0 and closes. Any extra calls close again and reset
		// the count to 0.
		msgNumber--;

		if(msgNumber <= 0) {
			close();
			msgNumber = 0;
		}
	}
	
	/**
	 * 关闭当前数据接收服务连接
	 * @return 不返回任何值
	 */
	public static void close(){
		if(client != null){
			// The field is nulled after closing, so the next report() obtains a client again and
			// reconnects.
			client.close();
			client = null;
		}
	}
}
