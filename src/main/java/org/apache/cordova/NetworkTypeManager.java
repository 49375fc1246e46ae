/*
 * Cordova plugin that reads and switches the device's preferred mobile APN through the telephony
 * carriers content provider. It finds rows by comparing their user, password and proxy columns
 * with the wap and net constants. It also fetches a phone number over HTTP through the wap proxy.
 * getNetId and getWapId each scan the carrier rows and return the first matching _id or "-1".
 * getPreferAPN compares the preferred row against both, and setPreferAPN writes an id to the
 * preferred-APN URI. getPhoneNumber in execute switches to wap when on net, polls, then switches
 * back to net.
 */
package org.apache.cordova;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class NetworkTypeManager extends Plugin {

	public static final String strWap = "ctwap";
	public static final String strNet = "ctnet";

	// content://telephony/carriers
	public static final String ctnetUser = "ctnet@mycdma.cn";
	public static final String ctpassWord = "vnet.mobi";

	public static final String ctwapUser = "ctwap@mycdma.cn";

	/**
	 * Host and port can be overridden by system properties. The port must be numeric because
	 * getPhoneNumber parses it with Integer.parseInt.
	 */
	public static final String ctWapProxy = System.getProperty("bfyy.ctwap.proxy", "10.0.0.200");
	public static final String ctWapPort = System.getProperty("bfyy.ctwap.port", "80");

	/**
	 * "-1" means not yet found. getNET_WAP_ID fills each of these only while it still holds "-1".
	 */
	private String ctnetID = "-1";
	private String ctwapID = "-1";

	/**
	 * WAPFIELDS and WAPVALUES are parallel lists: the value for a field sits at the same index,
	 * e.g. "proxy" at index 4 takes ctWapProxy. NETFIELDS and NETVALUES pair the same way.
	 */
	private final List<String> WAPFIELDS = Arrays.asList("name", "apn", "user",
			"password", "proxy", "port");
	private final List<String> WAPVALUES = Arrays.asList("ctwap", "ctwap",
			"ctwap@mycdma.cn", "vnet.mobi", ctWapProxy, ctWapPort);

	private final List<String> NETFIELDS = Arrays.asList("name", "apn", "user",
			"password");
	private final List<String> NETVALUES = Arrays.asList("ctnet", "ctnet",
			"ctnet@mycdma.cn", "vnet.mobi");

	public final static String preferApnUri = "content://telephony/carriers/preferapn";
	public final static String allApnUri = "content://telephony/carriers";

	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult.Status status = PluginResult.Status.OK;
		String result = "";
		try {
			if (action.equals("getPhoneNumber")) {
				// The branch depends on the preferred APN's type. "unknown" matches neither
				// branch, leaves result empty and so returns ERROR.
				String currenttype = getPreferAPN();
				int i = 0;
				int maxTries = 10;

				if ("ctnet".equals(currenttype)) {// 先切到wap

					// With no wap row, getWapId gives "-1" and setPreferAPN refuses it, so the
					// request fails before any switch.
					if (!setPreferAPN(getWapId())) {
						return new PluginResult(PluginResult.Status.ERROR,
								result);
					}
					// 网络切换需要时间
					try {
						// After 2 s, up to 10 tries follow, each after a 1 s sleep. If every try
						// returns empty this waits at least 12 s plus each request's timeouts.
						Thread.sleep(2000);
					} catch (Exception e) {
					}

					while (i < maxTries) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						result = getPhoneNumber(args.getString(0));
						if (!"".equals(result)) {
							break;
						}
						i++;
					}
					// The switch back to net happens whether or not a number was read.
					setPreferAPN(getNetId());// 切换回net

				} else if ("ctwap".equals(currenttype)) {
					// Already on wap: one try with no retry, then a switch to net even though wap
					// was preferred before.
					result = getPhoneNumber(args.getString(0));
					setPreferAPN(getNetId());// 切换回net
				}

				if (result.equals("")) {
					return new PluginResult(PluginResult.Status.ERROR, result);
				}

			} else if (action.equals("setPreferAPN")) {

				// args[0] must be "ctnet" or "ctwap". Any other value falls through to an OK
				// result with an empty string.
				if (strNet.equals(args.getString(0))) {
					boolean switched = setPreferAPN(getNetId());

					if (!switched) {
						// A failed switch still reports status OK, with false as the payload.
						return new PluginResult(status, switched);
					}

					boolean reachable = false;
					// Up to 10 pings, 1 s apart. The sleep happens only after a failed ping, and a
					// ping that throws counts as a failure.
					for (int i = 0; i < 10; i++) {
						try {
							if (ping()) {
								reachable = true;
								break;
							}
							Thread.sleep(1000);
						} catch (Exception e) {
						}
					}

					if (!reachable) {
						return new PluginResult(
								PluginResult.Status.IO_EXCEPTION, result);
					} else {
						return new PluginResult(status, switched);
					}

				} else if (strWap.equals(args.getString(0))) {
					return new PluginResult(status, setPreferAPN(getWapId()));
				}

			} else if (action.equals("getPreferAPN")) {

				result = getPreferAPN();
				return new PluginResult(status, result);

			} else if (action.equals("checkNetWifi")) {
				return new PluginResult(status, checkNetWifi());

			} else if (action.equals("insertWapItemValue")) {
				// insertWapItemValue also makes the new row preferred before its URI is returned.
				return new PluginResult(status, insertWapItemValue().toString());

			} else if (action.equals("insertNetItemValue")) {
				return new PluginResult(status, insertNetItemValue().toString());

			} else if (action.equals("insertNetItemValue")) {
				return new PluginResult(status, insertNetItemValue().toString());
			} else if (action.equals("getMobileType")) {
				// getMobileType yields an int code from 0 to 3.
				return new PluginResult(status, getMobileType(ctx
						.getApplicationContext()));
			}
			return new PluginResult(status, result);
		} catch (JSONException e) {
			return new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
	}

	/**
	 * getPhoneNumber不能同步执行，因为调用此方法后，必须等待getPhoneNumber执行完毕 才可切换回net
	 */
	public boolean isSynch(String action) {
		// None of the actions execute handles is in this list, so isSynch returns false for all of
		// them, getPhoneNumber included.
		return action.equals("alert") || action.equals("confirm")
				|| action.equals("activityStart")
				|| action.equals("activityStop")
				|| action.equals("progressStart")
				|| action.equals("progressValue")
				|| action.equals("progressStop");
	}

	private void getNET_WAP_ID() {
		Uri uri = Uri.parse(allApnUri);
		Cursor mCursor = ctx.getActivity().getContentResolver().query(uri, null,
				null, null, null);
		while (mCursor != null && mCursor.moveToNext()) {
			String proxyStr = mCursor.getString(mCursor
					.getColumnIndex("proxy"));
			String strUser = mCursor.getString(mCursor.getColumnIndex("user"));
			String strPassWord = mCursor.getString(mCursor
					.getColumnIndex("password"));
			try {

				// Each id comes from the first row that matches and is then kept. The wap row
				// additionally needs a non-empty proxy. The loop stops once both ids are set.
				if ("-1".equals(ctnetID) && strUser.equals(ctnetUser)
						&& ctpassWord.equals(strPassWord)) {
					ctnetID = mCursor
							.getString(mCursor.getColumnIndex("_id"));
				} else if ("-1".equals(ctwapID) && !"".equals(proxyStr)
						&& strUser.equals(ctwapUser)
						&& ctpassWord.equals(strPassWord)) {
					ctwapID = mCursor.getString(mCursor.getColumnIndex("_id"));
				}
				if (!"-1".equals(ctnetID) && !"-1".equals(ctwapID)) {
					break;
				}
			} catch (Exception ex) {

			}
		}
		if (mCursor != null) {
			mCursor.close();
		}
	}

	private String getNetId() {
		Uri uri = Uri.parse(allApnUri);
		String netId = "-1";
		Cursor mCursor = ctx.getActivity().getContentResolver().query(uri, null,
				null, null, null);
		while (mCursor != null && mCursor.moveToNext()) {
			String proxyStr = mCursor.getString(mCursor
					.getColumnIndex("proxy"));
			String strUser = mCursor.getString(mCursor.getColumnIndex("user"));
			String strPassWord = mCursor.getString(mCursor
					.getColumnIndex("password"));
			try {

				// Proxy is not compared here, so the first row with the net user and password
				// wins. A null user throws, and that row is skipped.
				if (strUser.equals(ctnetUser)
						&& ctpassWord.equals(strPassWord)) {
					netId = mCursor.getString(mCursor.getColumnIndex("_id"));
					break;
				}
			} catch (Exception ex) {

			}
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return netId;
	}

	private String getWapId() {
		Uri uri = Uri.parse(allApnUri);
		String wapId = "-1";
		Cursor mCursor = ctx.getActivity().getContentResolver().query(uri, null,
				null, null, null);
		while (mCursor != null && mCursor.moveToNext()) {
			String proxyStr = mCursor.getString(mCursor
					.getColumnIndex("proxy"));
			String strUser = mCursor.getString(mCursor.getColumnIndex("user"));
			String strPassWord = mCursor.getString(mCursor
					.getColumnIndex("password"));
			try {
				// The wap row must also have its proxy equal to ctWapProxy, so overriding
				// bfyy.ctwap.proxy changes which row matches.
				if (strUser.equals(ctwapUser) && ctpassWord.equals(strPassWord)
						&& ctWapProxy.equals(proxyStr)) {
					wapId = mCursor.getString(mCursor.getColumnIndex("_id"));
					break;
				}
			} catch (Exception ex) {

			}
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return wapId;
	}

	private String getPreferAPN() {
		String nettype = "unknown";
		Uri uri = Uri.parse(preferApnUri);
		Cursor mCursor = ctx.getActivity().getContentResolver().query(uri, null,
				null, null, null);
		// Only the first preferred row is read. Its _id is checked against a full net scan, then a
		// full wap scan, so if both matched, strWap would win. With no match the result stays
		// "unknown".
		if (mCursor.moveToFirst()) {
			String id = mCursor.getString(mCursor.getColumnIndex("_id"));
			if (id.equals(getNetId())) {
				nettype = strNet;
			}
			if (id.equals(getWapId())) {
				nettype = strWap;
			}
		}
		mCursor.close();
		return nettype;
	}

	/*
	 * 设置默认上网接入点
	 */
	public boolean setPreferAPN(String apn_id) {
		boolean updated = false;
		// "-1" is what getNetId, getWapId and parseUri2Id return when no row exists, so nothing is
		// written and false is returned.
		if ("-1".equals(apn_id)) {
			return updated;
		}
		Uri uri = Uri.parse(preferApnUri);
		ContentValues values = new ContentValues();
		values.put("apn_id", apn_id);
		int i = ctx.getActivity().getContentResolver().update(uri, values, null,
				null);
		// True when the provider reports at least one updated row.
		if (i > 0) {
			updated = true;
		}
		return updated;
	}

	/*
	 * 新增一条APN
	 */
	public Uri insertWapItemValue() {
		Uri uri = Uri.parse(allApnUri);
		ContentValues values = new ContentValues();

		for (String field : WAPFIELDS) {
			// indexOf gives the field's position, and WAPVALUES at that position supplies its
			// value.
			values.put(field, WAPVALUES.get(WAPFIELDS.indexOf(field)));
		}

		Uri itemUri = ctx.getActivity().getContentResolver().insert(uri,
				values);
		// The id is the text after the last slash, e.g. ".../carriers/17" gives "17". A null URI
		// gives "-1", so setPreferAPN does nothing.
		String id = parseUri2Id(itemUri);
		setPreferAPN(id);
		return itemUri;
	}

	public Uri insertNetItemValue() {
		Uri uri = Uri.parse(allApnUri);
		ContentValues values = new ContentValues();

		for (String field : NETFIELDS) {
			values.put(field, NETVALUES.get(NETFIELDS.indexOf(field)));
		}

		// Unlike insertWapItemValue, this does not make the new row preferred.
		return ctx.getActivity().getContentResolver().insert(uri,
				values);
	}

	/*
	 * 返回uri的_id
	 */
	private String parseUri2Id(Uri uri) {
		if (uri == null) {
			return "-1";
		}
		String id = uri.toString();
		return id.substring(id.lastIndexOf("/") + 1);
	}

	/**
	 * Authenticator that hands back a fixed user and password whenever the HTTP stack asks for
	 * credentials.
	 */
	class MyAuthenticator extends Authenticator {
		private String user = "";
		private String password = "";

		public MyAuthenticator(String user, String password) {
			this.user = user;
			this.password = password;
		}

		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(user, password.toCharArray());
		}
	}

	public String getPhoneNumber(String urlStr) {
		// The wap proxy serves this connection only, so ping and later connections go direct. The
		// default authenticator is process-wide.
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ctWapProxy, Integer.parseInt(ctWapPort)));
		Authenticator.setDefault(new MyAuthenticator(ctwapUser, ctpassWord));

		BufferedReader reader = null;
		StringBuffer sb = new StringBuffer();
		try {
			URL url = new URL(urlStr);
			// The request runs through the wap proxy with 5 s connect and read timeouts. On any
			// failure the trace is printed and whatever was read so far is returned, possibly
			// empty, which callers treat as no number. Lines are joined without separators.
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection(proxy);
			urlConn.setConnectTimeout(5000);
			urlConn.setReadTimeout(5000);

			reader = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();
	}

	public String checkNetWifi() {
		ConnectivityManager cmgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Mobile is checked first: when it is connected the APN type is returned even if wifi is
		// also up. When neither is connected the result is "-1".
		if (cmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
				&& cmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) {
			return getPreferAPN();
		} else if (cmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState() == NetworkInfo.State.CONNECTED) {
			return "wifi";
		} else {
			return "-1";
		}
	}

	private boolean ping() {
		try {
			Properties prop = new Properties();
			// A properties file in a raw resource supplies PhoneNumberServer. A missing or empty
			// value falls back to a fixed URL.
			prop.load(ctx.getResources().openRawResource(2131034113));
			String urlStr = prop.getProperty("PhoneNumberServer");
			if (urlStr == null || "".equals(urlStr)) {
				urlStr = "http://www.baidu.com";
			}
			URL url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			// With 1 s timeouts, the ping succeeds only if the whole body is read without an
			// exception.
			urlConn.setConnectTimeout(1000);
			urlConn.setReadTimeout(1000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));

			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private int getMobileType(Context context) {
		int type = 0;
		TelephonyManager iPhoneManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// MCC+MNC,唯一，脱离卡接收不到任何值及sim
		String iNumeric = iPhoneManager.getSimOperator();
		// An empty operator string leaves type 0. The listed operator codes map to 2, 1 or 3, and
		// any other code also leaves 0.
		if (iNumeric.length() > 0) {// 可能没有sim卡或者sim卡故障
			if (iNumeric.equals("46000") || iNumeric.equals("46002")) {
				type = 2;
			} else if (iNumeric.equals("46001")) {
				type = 1;
			} else if (iNumeric.equals("46003")) {
				type = 3;
			}
		}
		return type;
	}

}
