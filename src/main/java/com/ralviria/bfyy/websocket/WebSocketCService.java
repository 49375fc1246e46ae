/*
 * Keeps a WebSocket client running in a background service, registers the user with the server and
 * turns incoming messages into a notification. A broadcast carrying Account and Loginsession
 * builds the register XML, and a timer task retries each second until onOpen has set the shared
 * isOpen flag, then sends it once. onStartCommand starts the client thread and builds a fresh
 * client when the previous thread has terminated. Server messages that mention MessageType are
 * parsed into a title, content and optional Url and posted as notification 1, whose tap fires a
 * MY_NOTIFICATION_ACTION broadcast.
 */
package com.ralviria.bfyy.websocket;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.ralviria.bfyy.R;
import com.ralviria.mobile.util.XmlUtils;

import java.net.URI;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketCService extends Service {

    public static final String WEBSOCKET_ACTION = "WebSocketCService";
    /**
     * A new client replaces this one in onStartCommand once its thread has ended, because a
     * finished thread cannot be started again.
     */
    private MyWebSocketClient myWebSocketClient = null;
    private Random random = new Random(20);
    private Thread t = null;
    /**
     * Set by onOpen and cleared by onClose on the client thread, and read by RegisterTask on the
     * timer thread.
     */
    private boolean isOpen  = false;
    
    /**
     * Built by the receiver; RegisterTask sends whatever value this holds at the moment the socket
     * is open.
     */
    private String xml;
    /**
     * Account from the last register broadcast, copied into every notification's intent.
     */
    private String account ;
    
    private Timer timer = new Timer();


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("LISE", "onCreate");
        // A system property can override the default server URI; URI.create throws on a malformed
        // value.
        URI uri = URI.create(System.getProperty("bfyy.websocket", "ws://203.0.113.1:1818/websocket"));
        
        myWebSocketClient = new MyWebSocketClient(uri, new Draft_17());
        // The thread is only created here; onStartCommand starts it, so no connection exists until
        // the service is started.
        t = new Thread(myWebSocketClient);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(WEBSOCKET_ACTION);
        registerReceiver(receiver, filter);
        
    }
    
    BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(WEBSOCKET_ACTION.equals(intent.getAction())){
                account = intent.getStringExtra("Account");
                String loginsession = intent.getStringExtra("Loginsession");
                
                xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                +"<Message><Cmd>1</Cmd><Account>"+escapeXml(account)+"</Account><LoginSession>"+escapeXml(loginsession)+"</LoginSession><ClientType>1</ClientType></Message>");
                
                // purge only removes tasks that are already cancelled, such as a RegisterTask that
                // has already sent, from the timer queue.
                timer.purge();
                timer.schedule(new RegisterTask(), 0L,1000L );// 每秒尝试发送注册消息，连接打开后发送一次即停止
            }
        }
    };

    // 转义XML特殊字符
    private static String escapeXml(String value){
        // Null passes through unchanged, and string concatenation then writes the text null into
        // the message.
        if(value == null){
            return value;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again: a<b becomes a&lt;b, not a&amp;lt;b.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private class RegisterTask extends TimerTask{

        @Override
        public void run() {
            Log.i("LISE", "send WebSocket  TimerTask");
            // Until onOpen runs, each tick only logs; the first tick after the socket opens sends
            // and cancels this task, so the message goes out once per broadcast.
            if(isOpen){
                Log.i("LISE", "send register message");
                myWebSocketClient.send(xml);
                cancel();
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LISE", "onStartCommand");
        if(!t.isAlive()){
            // A thread that has never run is in state NEW and is started as is; only a TERMINATED
            // one is replaced.
            if(t.getState() == Thread.State.TERMINATED){// 连接已关闭，线程已结束，重新建立连接
                myWebSocketClient = new MyWebSocketClient(myWebSocketClient.getURI(), new Draft_17());
                t = new Thread(myWebSocketClient);
            }
            t.start();
        }
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    private class MyWebSocketClient extends WebSocketClient {

        public MyWebSocketClient(URI uri, Draft d) {
            super(uri, d);
        }

        @Override
        public void onClose(int arg0, String arg1, boolean arg2) {
            Log.i("LISE", "onClose == " + arg1);
            isOpen = false;
        }

        @Override
        public void onError(Exception arg0) {
            Log.i("LISE", "onError == " + arg0.getLocalizedMessage());
        }

        @Override
        public void onMessage(String xml) {
            Log.i("LISE", "onMessage == " + xml);
            try {
                // Single quotes become double quotes and line breaks and tabs are removed before
                // parsing; this also alters quotes inside text content.
                xml = xml.replaceAll("\'", "\"").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");
                showNotic(xml);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onOpen(ServerHandshake arg0) {
            Log.i("LISE", "onOpen == " + arg0.toString());
            isOpen = true;
        }
    }

    @SuppressLint("NewApi")
    private void showNotic(String xml) {
        try {
            // Messages without MessageType are dropped. A missing MessageTitle, MessageContent or
            // MessageType makes toString throw, and the catch below swallows that, so no
            // notification is shown.
            if (xml.contains("MessageType")) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                CharSequence tickerText = "有新消息,请点击查看.";
                long when = System.currentTimeMillis();
                Notification.Builder builder = new Notification.Builder(this);
                Map<String, Object> msgMap = XmlUtils.Dom2Map(xml);
                String title = msgMap.get("MessageTitle").toString();
                String content = msgMap.get("MessageContent").toString();
                String type = msgMap.get("MessageType").toString();
                Intent intent = new Intent("MY_NOTIFICATION_ACTION");
                intent.putExtra("XML", xml);
                intent.putExtra("account", account);
                intent.putExtra("msgtitle", title);
                intent.putExtra("msgcontent", content);
                if (msgMap.get("Url") != null) intent.putExtra("url", msgMap.get("Url").toString());
                // The fixed request code 1 with FLAG_CANCEL_CURRENT replaces the previous pending
                // intent, so only the newest notification carries live extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(pendingIntent).setTicker(tickerText).setWhen(when).setSmallIcon(R.drawable.icon).setAutoCancel(true)
                        .setContentText(content).setContentTitle(title);
                // With the fixed id 1, each new message replaces the notification shown before it.
                notificationManager.notify(1, builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled before the socket closes, so RegisterTask cannot send on a client
        // that is being closed.
        timer.cancel();
        myWebSocketClient.close();
        myWebSocketClient = null;
        t.interrupt();
        t = null;
        unregisterReceiver(receiver);
        Log.i("LISE", "WebSocketCService onDestroy");
    }
    
    public WebSocketClient getWebSocketClient(){
        return myWebSocketClient;
    }

}
