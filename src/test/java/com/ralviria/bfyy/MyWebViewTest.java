/*
 * Opens MyWebView with a url extra and checks that it loads that URL and that its WebViewClient
 * loads followed links in the same view. It also checks that the back button finishes it.
 */
package com.ralviria.bfyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewTest {

	@Test
	public void loadsUrlFollowsLinksAndBackCloses() {
		Intent intent = new Intent().putExtra("url", "http://127.0.0.1/notice.html");
		MyWebView activity = Robolectric.buildActivity(MyWebView.class, intent.setClassName("com.ralviria.bfyy", MyWebView.class.getName())).setup().get();
		WebView web = activity.findViewById(R.id.mywebview);
		assertEquals("http://127.0.0.1/notice.html", shadowOf(web).getLastLoadedUrl());
		// A true return means the client took over the navigation, and the last loaded URL shows
		// it loaded the link itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/more.html"));
		assertEquals("http://127.0.0.1/more.html", shadowOf(web).getLastLoadedUrl());
		activity.findViewById(R.id.btn_bck).performClick();
		assertTrue(activity.isFinishing());
	}
}
