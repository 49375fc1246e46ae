/*
 * Calls a SOAP 1.1 web service over HTTP POST. callWs builds the envelope from a JSON tree of
 * parameters, posts it and turns the reply into nested maps through XmlUtils.Dom2Map. regDev and
 * getDeviceStatus build their trees with param, call callWs with the default serviceURL and
 * nameSpace, and pick their answer out with result. Failures are logged and reported as null or -1
 * rather than thrown.
 */
package com.ralviria.mobile.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * MobileService 接口调用 (SOAP 1.1)
 */
public class WsUtil {
	private static final String TAG = "WsUtil";

	/**
	 * The bfyy.service system property can override the service address.
	 */
	public static String serviceURL = System.getProperty("bfyy.service", "http://203.0.113.10:9000/services/MobileService");
	public static String nameSpace = "http://www.mobileservices.example/ns1MobileServices/";

	/**
	 * 调用webservice，params形如 {"xxxReq":{"Name":{"value":..,"type":..},...}}，
	 * 返回应答的Dom2Map（含"Body"），失败返回null
	 */
	public static Map<String, Object> callWs(String url, String nameSpace, String method, int soapVersion, JSONObject params, String soapAction) {
		// Only 110, meaning SOAP 1.1, is handled; any other value returns null without sending a
		// request.
		if (soapVersion != 110) {
			Log.e(TAG, "unsupported soap version " + soapVersion);
			return null;
		}
		try {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xml.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"")
					.append(escapeXml(nameSpace)).append("\"><soapenv:Body><ns:").append(method).append(">");
			appendParams(xml, params);
			xml.append("</ns:").append(method).append("></soapenv:Body></soapenv:Envelope>");

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			// SOAP 1.1 expects the SOAPAction header to be a quoted string; a null action is sent
			// as "".
			conn.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
			OutputStream out = conn.getOutputStream();
			out.write(xml.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200, a SOAP fault included, returns null without reading the
			// body.
			if (conn.getResponseCode() != 200) {
				Log.e(TAG, method + " http " + conn.getResponseCode());
				conn.disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// The whole reply is collected before decoding as UTF-8, so multibyte characters split
			// across chunks stay intact.
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			in.close();
			conn.disconnect();
			return XmlUtils.Dom2Map(bytes.toString("UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, method + " failed", e);
			return null;
		}
	}

	// 每个 {value, type} 为一个文本元素，其它对象为嵌套元素
	private static void appendParams(StringBuilder xml, JSONObject params) throws Exception {
		Iterator<?> keys = params.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			JSONObject param = params.getJSONObject(key);
			xml.append("<").append(key).append(">");
			// An object with value or type becomes escaped text; e.g.
			// {"DevID":{"value":"a&b","type":"string"}} becomes <DevID>a&amp;b</DevID>, and type
			// is not written.
			if (param.has("value") || param.has("type")) {
				xml.append(escapeXml(param.optString("value")));
			} else {
				appendParams(xml, param);
			}
			xml.append("</").append(key).append(">");
		}
	}

	/**
	 * 绑定设备，返回regDevRes的Result，调用失败返回-1
	 */
	public static int regDev(String account, String loginSession, String devId, String code) {
		try {
			JSONObject req = new JSONObject();
			req.put("Account", param(account));
			req.put("LoginSession", param(loginSession));
			req.put("DevID", param(devId));
			req.put("VerifyCode", param(code));
			JSONObject allParam = new JSONObject();
			allParam.put("regDevReq", req);
			Map<String, Object> res = callWs(serviceURL, nameSpace, "regDev", 110, allParam, "");
			// A null reply from callWs makes result throw, and the catch turns that into -1.
			return Integer.valueOf(result(res, "regDevRes").get("Result").toString().trim());
		} catch (Exception e) {
			Log.e(TAG, "regDev failed", e);
			return -1;
		}
	}

	/**
	 * 查询设备状态，在线返回1，不在线返回0，调用失败返回-1
	 */
	public static int getDeviceStatus(String devId) {
		try {
			JSONObject req = new JSONObject();
			req.put("DevID", param(devId));
			JSONObject allParam = new JSONObject();
			allParam.put("getDeviceStatusReq", req);
			Map<String, Object> res = result(callWs(serviceURL, nameSpace, "getDeviceStatus", 110, allParam, ""), "getDeviceStatusRes");
			// Returns 1 only when Result is 0 and DevStatus is 1; a completed call with any other
			// values gives 0.
			return "0".equals(res.get("Result").toString().trim()) && "1".equals(String.valueOf(res.get("DevStatus")).trim()) ? 1 : 0;
		} catch (Exception e) {
			Log.e(TAG, "getDeviceStatus failed", e);
			return -1;
		}
	}

	private static JSONObject param(String value) throws Exception {
		JSONObject param = new JSONObject();
		param.put("value", value == null ? "" : value);
		param.put("type", "string");
		return param;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> result(Map<String, Object> res, String name) {
		// Reads the named response from the Body map; e.g. result(res, "regDevRes") returns
		// res.Body.regDevRes.
		return (Map<String, Object>) ((Map<String, Object>) res.get("Body")).get(name);
	}

	private static String escapeXml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
