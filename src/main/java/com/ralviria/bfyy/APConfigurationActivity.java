/*
 * Joins the device's own Wi-Fi access point and then configures, over HTTP, which Wi-Fi network
 * the device itself should join. onCreate reads the AP name and password from the intent and calls
 * connectDevAP, which enables the configure button only if the system accepts the network. The
 * configure click posts a GET_WIFI_REQ, keeps the parsed list in wifiSSIDData and shows its SSIDs
 * in a dialog. The dialog callback reads the chosen entry from that same list, asks for a password
 * unless Security is "0", and then setwifi posts a SET_WIFI_REQ. Both requests go to httpUrl as
 * UTF-8 XML, and their outcome is shown through tvErrText.
 */
package com.ralviria.bfyy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviria.mobile.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class APConfigurationActivity extends Activity implements
		View.OnClickListener {
	private String SSID;
	private String wifiPwd;
	private WifiManager wifimanager;
	TextView tvErrText;
	Button ibtnRef;
	Button btnConfDev;
	HttpClient httpclient;
	private String chooseSec;
	private String chooseSSID;
	private String choosePWD;
	private EditText editpwd;
	private List wifiSSIDData;
	/**
	 * Taken from the JVM system property bfyy.device, with a fixed device endpoint as the default;
	 * the list request and setwifi both post here.
	 */
	String httpUrl = System.getProperty("bfyy.device", "http://192.168.0.1:8888/wifi");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ap_configuration);
		tvErrText = (TextView) this.findViewById(R.id.err_msg);
		ibtnRef = (Button) this.findViewById(R.id.refresh_btn);
		btnConfDev = (Button) this.findViewById(R.id.conf_btn);
		ibtnRef.setOnClickListener(this);
		btnConfDev.setOnClickListener(this);

		tvErrText.setText("正在搜索设备...");
		btnConfDev.setEnabled(false);
		SSID = getIntent().getStringExtra("SSID");
		wifiPwd = getIntent().getStringExtra("wifiPwd");
		// Without these extras, fixed fallback values are used, so connectDevAP always has
		// non-null strings to quote.
		if (SSID == null) SSID = "22812251003";
		if (wifiPwd == null) wifiPwd = "12345678";
		System.out.println("connect to " + SSID);

		connectDevAP();
	}

	private boolean connectDevAP() {
		wifimanager = (WifiManager) getSystemService(WIFI_SERVICE);

		// APType is fixed at 2, so only the WPA branch below runs.
		int APType = 2; // 接入点连接类型, 1无 2加密
		WifiConfiguration config = new WifiConfiguration(); // 创建网络对象
		// WifiConfiguration expects a plain-text SSID inside double quotes, so an AP named abc is
		// stored as "abc". The pre-shared key below is quoted the same way.
		config.SSID = "\"" + SSID + "\""; // SSID
		if (APType == 1) {
			// 无加密
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		} else if (APType == 2) {
			// WPA加密
			config.preSharedKey = "\"" + wifiPwd + "\""; // password

			// hiddenSSID makes the system probe for the AP even when it does not broadcast its
			// name. Both TKIP and CCMP are allowed as group and pairwise ciphers, so either one
			// offered by the AP matches.
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.status = WifiConfiguration.Status.ENABLED;
		}

		// 连接网络，已配置网络id
		int wcgID = wifimanager.addNetwork(config);

		System.out.println("wcgID " + wcgID);
		// addNetwork returns -1 when it fails; enableNetwork then fails too, and the error branch
		// runs. Passing true asks the system to disable other networks so that it associates with
		// this one.
		boolean flag = wifimanager.enableNetwork(wcgID, true);
		// Persists the added network in the system's saved configuration.
		wifimanager.saveConfiguration();
		System.out.println("connect to " + config.SSID);
		System.out.println("connect success? " + flag);

		// flag only reports whether the enable request was accepted, so the success text can
		// appear before association has finished.
		if (flag) {
			// 连接成功
			tvErrText.setText("已连接设备：" + SSID);
			tvErrText.setTextColor(Color.GREEN);
			btnConfDev.setBackgroundColor(Color.GREEN);
			// The configure button starts out disabled in onCreate, and this is the only place
			// that enables it.
			btnConfDev.setEnabled(true);
			WifiInfo wifiInfo;
			wifiInfo = wifimanager.getConnectionInfo();
			System.out.println("wifiInfi getSSID:" + wifiInfo.getSSID());
			System.out.println("wifiInfi getIpAddress:"
					+ wifiInfo.getIpAddress());

		} else {
			tvErrText.setText("设备连接失败，请重启设备确认设备进入AP模式，点击刷新按钮");
			tvErrText.setTextColor(Color.RED);
		}

		return flag;
	}

	@Override
	public void onClick(View v) {
		// Refresh retries the AP connection. Configure fetches the networks the device can see and
		// hands their SSIDs to showwifiList.
		switch (v.getId()) {
		case R.id.refresh_btn:
			// 尝试连接
			connectDevAP();
			break;
		case R.id.conf_btn:
			
				System.out.println("get wifi list");
				// The button stays disabled after this request, whatever its outcome, until a
				// later successful connectDevAP turns it back on.
				btnConfDev.setEnabled(false);
				tvErrText.setText("获取接设备：" + SSID + "可连接wifi热点");
				try {
					String reqStr = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><GET_WIFI_REQ></GET_WIFI_REQ>";
					
					HttpPost httpRequest = new HttpPost(httpUrl);
					StringEntity myEntity = new StringEntity(reqStr, "UTF-8");
					httpRequest.addHeader("Content-Type", "text/xml");
					httpRequest.setEntity(myEntity);

					// A new DefaultHttpClient is created for each request and replaces the one
					// held in httpclient.
					httpclient = new DefaultHttpClient();
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					
					// Any status other than 200 shows the failure text, which tells the user to
					// refresh and try again.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String strResult = EntityUtils.toString(httpResponse.getEntity());
						System.out.println("strResult:" + strResult);
						Map<String, Object> msgMap = XmlUtils.Dom2Map(strResult);
						// The value is discarded, but a reply with no Result element throws here,
						// and the catch below turns that into the failure text.
						msgMap.get("Result").toString();
						// WifiSSID is read as a list of maps, each holding SSID and Security.
						// wifis is filled in the same order, so dialog index i maps back to
						// wifiSSIDData.get(i).
						wifiSSIDData = (ArrayList) msgMap.get("WifiSSID");
						System.out.println("wifiSSIDData size:" + wifiSSIDData.size());
						String[] wifis = new String[wifiSSIDData.size()];
						for (int i = 0; i < wifiSSIDData.size(); i++) {
							Map tempmap = (Map) wifiSSIDData.get(i);
							wifis[i] = (String) tempmap.get("SSID");
						}
						showwifiList(wifis);
					} else {
						System.out.println("get wifi list error");
						tvErrText.setText("获取接设备：" + SSID + "可连接wifi热点失败，请刷新连接并重新点击配置摄像机");
					}
				} catch (Exception e) {
					e.printStackTrace();
					tvErrText.setText("获取接设备：" + SSID + "可连接wifi热点失败，请刷新连接并重新点击配置摄像机");
				}
			break;
		default:
			break;
		}
	}

	/**
	 * Item 0 is pre-checked, but nothing is stored until the user taps an item. The tap handler
	 * relies on wifiArray having been built from wifiSSIDData in the same order.
	 */
	private void showwifiList(String[] wifiArray) {

		new AlertDialog.Builder(this)
				.setTitle("请选择摄像机要连接的wifi热点")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(wifiArray, 0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								System.out.println("choose wifi:" + which);
								Map tempmap = (Map) wifiSSIDData.get(which);
								chooseSSID = (String) tempmap.get("SSID");
								chooseSec = (String) tempmap.get("Security");
								// 需要填写密码
								if (!chooseSec.equalsIgnoreCase("0")) {
									// A new EditText is made for each prompt, and the OK handler
									// reads whichever one editpwd holds at that moment.
									editpwd = new EditText(APConfigurationActivity.this);
									new AlertDialog.Builder(APConfigurationActivity.this)
											.setTitle("请输入\"" + chooseSSID + "\"的密码")
											.setIcon(android.R.drawable.ic_dialog_info)
											.setView(editpwd)
											.setPositiveButton(
													"确定",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int id) {
															choosePWD = editpwd.getText().toString();
															System.out.println("choosePWD entered");
															// setwifi runs only on OK; cancelling the prompt
															// sends nothing to the device.
															setwifi();
														}
													}).setNegativeButton("取消", null)
											.show();
								} else {
									// 无需填写密码
									setwifi();
								}
								// The list dialog closes right after a choice, while the password
								// prompt stays open on its own.
								dialog.dismiss();
							}
						}).setNegativeButton("取消", null).show();

	}

	/**
	 * Posts the chosen SSID, security value and password and reports the device's answer. The
	 * returned result stays 0 on every path, so callers learn the outcome only through tvErrText
	 * and the Toasts.
	 */
	private int setwifi() {
		int result = 0;
		System.out.println("setwifi:" + chooseSSID + " " + chooseSec);
		// Every value is escaped so that an SSID or password with & or < cannot break the XML. For
		// example, a&b is sent as a&amp;b. Static IP and DNS are left off (flags 0, empty fields).
		String setwifi = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><SET_WIFI_REQ><SSID>" + escapeXml(chooseSSID)
				+ "</SSID><Security>" + escapeXml(chooseSec) + "</Security>"
				+ "<Password>" + escapeXml(choosePWD) + "</Password><ConfigureIPv4>0</ConfigureIPv4>"
				+ "<IP></IP><Mask></Mask><Gateway></Gateway><ConfigureDNS>0</ConfigureDNS>"
				+ "<DNS></DNS><BackupDNS></BackupDNS></SET_WIFI_REQ>";
		try {
			
			HttpPost httpRequest = new HttpPost(httpUrl);
			StringEntity myEntity = new StringEntity(setwifi, "UTF-8"); 
			httpRequest.addHeader("Content-Type", "text/xml");
			httpRequest.setEntity(myEntity);
			httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// A status other than 200 leaves the status text as it was and shows no Toast.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				System.out.println("setWIFIRes:" + strResult);
				Map<String, Object> msgMap = XmlUtils.Dom2Map(strResult);
				String restut = msgMap.get("Result").toString();
				// A Result of "0" counts as success. Any other value is shown to the user as the
				// error code.
				if (restut.equalsIgnoreCase("0")) {
					tvErrText.setText("设备：" + SSID + "无线网络配置成功！");
					tvErrText.setTextColor(Color.GREEN);
					Toast.makeText(getApplicationContext(), "配置成功", Toast.LENGTH_SHORT).show();
				} else {
					tvErrText.setText("设备：" + SSID + "无线网络配置失败，错误代码：" + restut);
					Toast.makeText(getApplicationContext(), "配置失败", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Network and parsing failures both end here, and the Toast includes the exception
			// message.
			Toast.makeText(getApplicationContext(), "配置无线网络失败，错误远程：与设备通信失败" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		return result;
	}

	// 转义XML特殊字符，null 仍按字符串 "null" 拼接
	private static String escapeXml(String text) {
		// "&" must be replaced first. Otherwise the ampersands added by the later replacements
		// would be escaped again, turning "<" into "&amp;lt;".
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
