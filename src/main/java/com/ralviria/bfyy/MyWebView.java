/*
 * Shows the page given in the url extra inside an in-app WebView with JavaScript enabled; links
 * tapped there stay in the same view, because shouldOverrideUrlLoading loads them itself and
 * returns true, and the back button finishes the screen.
 */
package com.ralviria.bfyy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class MyWebView extends Activity {

	WebView myWebView;
	ImageButton backBtn;
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.webview);
	        
	        backBtn = (ImageButton)findViewById(R.id.btn_bck);
	        myWebView = (WebView)findViewById(R.id.mywebview);
	        myWebView.getSettings().setJavaScriptEnabled(true);
	        // Without this client, tapped links would be handed to the platform default handling
	        // instead of this view.
	        myWebView.setWebViewClient(new WebViewClient(){  
	        	
	            @Override  
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	            	//默认按压网页中的连接按钮时，会调用此方法
	                view.loadUrl(url);  
	                //返回boolean值true，表示doesn't run the default handler  
	                return true;  
	            }  
	        });  
	        
	        backBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
	        });
	        
	        //接收传入参数
	        String url = getIntent().getStringExtra("url");
	        myWebView.loadUrl(url);
	            
	    }
}
