package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: calls a plugin the way a page does (through DroidGap's registry and the cordovaBridge
 * JavaScript interface) and reads the javascript that DroidGap sent back to the page. Tests using it
 * carry {@code @Config(shadows = PageBridge.Recorder.class)}.
 */
public final class PageBridge {
	private static final long WAIT_MS = 10000;
	private static int nextId;

	private PageBridge() {
	}

	/** Records every url a WebView loads, "javascript:" ones included. */
	@Implements(WebView.class)
	public static class Recorder extends ShadowWebView {
		final List<String> urls = new ArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
			synchronized (urls) {
				urls.add(url);
			}
			super.loadUrl(url, additionalHttpHeaders);
		}
	}

	/**
	 * Calls service.action(args) as cordova.exec does, with a fresh callbackId, and returns the script
	 * the page got in answer to that call, or null if none came within a few seconds.
	 */
	public static String exec(DroidGap activity, String service, String action, String argsJson) {
		String callbackId = service + "_" + (++nextId);
		DroidGap.Bridge bridge = (DroidGap.Bridge) shadowOf(activity.appView).getJavascriptInterface("cordovaBridge");
		bridge.exec(service, action, callbackId, argsJson);
		String mark = "('" + callbackId + "'";
		long end = System.currentTimeMillis() + WAIT_MS;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			for (String js : scripts(activity)) {
				if (js.contains(mark)) {
					return js;
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** All javascript sent to the page so far (without the "javascript:" prefix), in order. */
	public static List<String> scripts(DroidGap activity) {
		Recorder recorder = Shadow.extract(activity.appView);
		List<String> scripts = new ArrayList<String>();
		synchronized (recorder.urls) {
			for (String url : recorder.urls) {
				if (url.startsWith("javascript:")) {
					scripts.add(url.substring("javascript:".length()));
				}
			}
		}
		return scripts;
	}
}
