/*
 * Activity that shows the page from the "url" extra in a WebView, puts the "title" extra in a text
 * view and closes from a button. Its layout and view ids come from the GlobalApplication resource
 * map by key rather than from R fields. Links open inside the same WebView, and load errors are
 * shown as a toast.
 */
package org.apache.cordova;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zendetro.jszx.GlobalApplication;

public class WebPageActivity extends Activity {
	private WebView webView;
	private Button btn;
	private TextView titleView;
	private int layout; 
	private int webview_id;
	private int backbtn_id;
	private int title_id;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes before
        // the layout is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        /*** 获取GlobalApplication实例，取资源文件 ***/
        GlobalApplication phoneApp = (GlobalApplication)getApplicationContext();
        
        /*** 资源文件不全的，此页面不能用，直接返回 ***/
        if(phoneApp.resourceMap.get("webpage") == null
        		|phoneApp.resourceMap.get("webpage_webview") == null
        		|phoneApp.resourceMap.get("webpage_btn") == null)
        {
        	// finish does not stop onCreate, so the else branch is what keeps the code below from
        	// running with missing ids.
        	finish();
        }
        else
        {
	        layout = phoneApp.resourceMap.get("webpage");
	        webview_id = phoneApp.resourceMap.get("webpage_webview");
	        backbtn_id = phoneApp.resourceMap.get("webpage_btn");
	        title_id = phoneApp.resourceMap.get("webpage_title");
	        
	        setContentView(layout);
	        
	        titleView=(TextView)this.findViewById(title_id);
	        titleView.setText(getIntent().getStringExtra("title"));
	        
	        webView = (WebView) findViewById(webview_id);
	        btn = (Button) findViewById(backbtn_id);
	
	        btn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                WebPageActivity.this.finish();
	            }
	        });
	        webView.setWebChromeClient(new WebChromeClient() {
	            @Override
	            public void onProgressChanged(WebView view, int newProgress) {
	                // WebView progress runs from 0 to 100 and window progress from 0 to 10000, so
	                // multiplying by 100 rescales it, e.g. 50 becomes 5000.
	                WebPageActivity.this.setProgress(newProgress * 100);
	            }
	        });
	
	        webView.setWebViewClient(new WebViewClient() {
	            //当于载入网页的特定环节时在该环节添加自定义操作
	
	            @Override
	            public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            }
	
	            @Override
	            public void onPageFinished(WebView view, String url) {
	            }
	
	            // Loading the URL here and returning true keeps every link inside this WebView
	            // instead of handing it to another app.
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                //网页中的链接在该webview里跳转
	                webView.loadUrl(url);
	
	                //返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
	                return true;
	            }
	
	            @Override
	            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	                Toast.makeText(WebPageActivity.this, description, Toast.LENGTH_LONG).show();
	            }
	        });
	
	        webView.requestFocusFromTouch();
	        // An initial scale of 100 starts the page at 100 percent.
	        webView.setInitialScale(100);
	        WebSettings webSettings = webView.getSettings();
	
	        webSettings.setJavaScriptEnabled(true);//设置支持javascript
	        webSettings.setAllowFileAccess(false);
	        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	        //设置支持缩放
	        webSettings.setSupportZoom(true);
	
	        // If loading from the extra throws, a fixed error page is shown instead.
	        try{
		        String url=getIntent().getStringExtra("url");
		        webView.loadUrl(url);
	        }catch(Exception e){
	        	webView.loadDataWithBaseURL(null, "<html><body>Sorry!</body></html>", "text/html", "utf-8", null);
	        }
        }
    }
}
