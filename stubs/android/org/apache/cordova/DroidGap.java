// Stands in for Cordova 2's org.apache.cordova.DroidGap (not served by any registry at that version; the
// four-argument loadUrl is the app's own): an Activity showing the pages in a WebView (appView), with the
// splash screen, the plugin registry of res/xml/config.xml and the bridge that cordova.js calls.
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class DroidGap extends Activity {

	private static final String TAG = "DroidGap";

	/** The WebView that shows the pages, made in onCreate. */
	public WebView appView;

	private final Map<String, Integer> properties = new HashMap<String, Integer>();
	/** Plugin class names by service name, from res/xml/config.xml. */
	private final Map<String, String> pluginClasses = new HashMap<String, String>();
	/** Plugins made so far, once each. */
	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	private Plugin activityResultCallback;
	private Dialog splashDialog;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** The exec entry that cordova.js calls (window.cordovaBridge.exec). */
	public class Bridge {
		/** arguments is a JSON array; the answer reaches the page through cordova.js's callbacks. */
		@JavascriptInterface
		public String exec(final String service, final String action, final String callbackId, String arguments) {
			final JSONArray args;
			final Plugin plugin;
			try {
				args = new JSONArray(arguments == null ? "[]" : arguments);
				plugin = getPlugin(service);
			} catch (Exception e) {
				Log.e(TAG, "exec " + service + "." + action + ": " + e);
				sendJavascript(new PluginResult(PluginResult.Status.ERROR, e.toString()).toErrorCallbackString(callbackId));
				return "";
			}
			if (plugin.isSynch(action)) {
				runPlugin(plugin, action, args, callbackId);
			} else {
				new Thread() {
					@Override
					public void run() {
						runPlugin(plugin, action, args, callbackId);
					}
				}.start();
			}
			return "";
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readPluginRegistry();
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		appView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link, including tel: and mailto: ones, is loaded in appView in this stub,
				// unlike Cordova's own WebViewClient, which hands schemes such as tel: and
				// mailto:, and links off its whitelist, to other apps through intents.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				removeSplashScreen();
			}
		});
		appView.addJavascriptInterface(new Bridge(), "cordovaBridge");
		setContentView(appView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Keeps "splashscreen" and "splashscreen_center" (drawable ids). */
	public void setIntegerProperty(String name, int value) {
		properties.put(name, value);
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}

	/** Shows the splashscreen drawable until the page has loaded or time ms have passed. */
	public void loadUrl(String url, int time) {
		loadUrl(url, time, null, null);
	}

	/**
	 * As loadUrl(url, time), with the splash pictures read from the files image (the whole screen) and
	 * centerImage (centred when "splashscreen_center" is set) where they exist, else the drawables.
	 */
	public void loadUrl(String url, int time, String image, String centerImage) {
		showSplashScreen(time, image, centerImage);
		appView.loadUrl(url);
	}

	/** Runs statement in the page, on the UI thread. */
	public void sendJavascript(final String statement) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				appView.loadUrl("javascript:" + statement);
			}
		});
	}

	public Activity getActivity() {
		return this;
	}

	public Activity getContext() {
		return this;
	}

	/** Starts an activity whose result goes to plugin.onActivityResult. */
	public void startActivityForResult(Plugin plugin, Intent intent, int requestCode) {
		activityResultCallback = plugin;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Plugin callback = activityResultCallback;
		if (callback != null) {
			activityResultCallback = null;
			callback.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onDestroy() {
		removeSplashScreen();
		synchronized (plugins) {
			for (Plugin plugin : plugins.values()) {
				plugin.onDestroy();
			}
		}
		super.onDestroy();
	}

	private void runPlugin(Plugin plugin, String action, JSONArray args, String callbackId) {
		PluginResult result;
		try {
			result = plugin.execute(action, args, callbackId);
		} catch (Exception e) {
			Log.e(TAG, "exec " + action + ": " + e, e);
			result = new PluginResult(PluginResult.Status.ERROR, e.toString());
		}
		if (result == null) {
			return;
		}
		if (result.getStatus() == PluginResult.Status.OK) {
			plugin.success(result, callbackId);
		} else {
			plugin.error(result, callbackId);
		}
	}

	private Plugin getPlugin(String service) throws Exception {
		synchronized (plugins) {
			Plugin plugin = plugins.get(service);
			if (plugin == null) {
				String className = pluginClasses.get(service);
				if (className == null) {
					throw new ClassNotFoundException("no plugin named " + service);
				}
				plugin = (Plugin) Class.forName(className).newInstance();
				plugin.ctx = this;
				plugin.cordova = this;
				plugins.put(service, plugin);
			}
			return plugin;
		}
	}

	private void readPluginRegistry() {
		int id = getResources().getIdentifier("config", "xml", getPackageName());
		if (id == 0) {
			return;
		}
		XmlResourceParser xml = getResources().getXml(id);
		try {
			int event = xml.getEventType();
			while (event != XmlResourceParser.END_DOCUMENT) {
				if (event == XmlResourceParser.START_TAG && "plugin".equals(xml.getName())) {
					pluginClasses.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
				}
				event = xml.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "config.xml: " + e);
		} finally {
			xml.close();
		}
	}

	private void showSplashScreen(int time, String image, String centerImage) {
		Integer background = properties.get("splashscreen");
		Integer center = properties.get("splashscreen_center");
		Bitmap backgroundPicture = readPicture(image);
		Bitmap centerPicture = readPicture(centerImage);
		if (background == null && backgroundPicture == null) {
			return;
		}
		FrameLayout root = new FrameLayout(this);
		ImageView full = new ImageView(this);
		full.setScaleType(ImageView.ScaleType.FIT_XY);
		if (backgroundPicture != null) {
			full.setImageBitmap(backgroundPicture);
		} else {
			full.setImageResource(background);
		}
		root.addView(full, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		if (center != null) {
			ImageView middle = new ImageView(this);
			if (centerPicture != null) {
				middle.setImageBitmap(centerPicture);
			} else {
				middle.setImageResource(center);
			}
			root.addView(middle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		removeSplashScreen();
		splashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		splashDialog.setContentView(root);
		splashDialog.setCancelable(false);
		splashDialog.show();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				removeSplashScreen();
			}
		}, time);
	}

	private Bitmap readPicture(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	private void removeSplashScreen() {
		if (splashDialog != null) {
			if (splashDialog.isShowing()) {
				splashDialog.dismiss();
			}
			splashDialog = null;
		}
	}
}
