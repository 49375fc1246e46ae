package com.ralviria.confdev;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Test Wi-Fi: Robolectric's WifiManager, whose enableNetwork joins the network when the scan shows it, as
 * the phone would, and which counts the scans. The phone starts at home (HOME joined) with the camera's
 * hotspot CAMERA in the scan results. Tests using it carry {@code @Config(shadows = CameraHotspot.class)}.
 */
@Implements(WifiManager.class)
public class CameraHotspot extends ShadowWifiManager {
	public static final String CAMERA = "22812251003";
	public static final String HOME = "Home-WiFi";
	public int scans;
	public int homeId;

	/** The shared WifiManager of the test, the phone joined to HOME, the scan showing the given networks. */
	public static CameraHotspot atHome(String... visible) {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		CameraHotspot shadow = Shadow.extract(wifi);
		shadow.show(visible);
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"" + HOME + "\"";
		shadow.homeId = wifi.addNetwork(home);
		shadow.join(HOME, shadow.homeId);
		return shadow;
	}

	public void show(String... ssids) {
		List<ScanResult> list = new ArrayList<ScanResult>();
		for (String ssid : ssids)
			list.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:" + (10 + list.size()), "", -50, 2437));
		setScanResults(list);
	}

	public String connected() {
		return getConnectionInfo().getSSID().replace("\"", "");
	}

	void join(String ssid, int netId) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo s = Shadow.extract(info);
		s.setSSID(ssid);
		s.setNetworkId(netId);
		setConnectionInfo(info);
	}

	@Implementation
	@Override
	protected synchronized boolean startScan() {
		scans++;
		return super.startScan();
	}

	@Implementation
	@Override
	protected boolean enableNetwork(int netId, boolean attemptConnect) {
		boolean ok = super.enableNetwork(netId, attemptConnect);
		WifiConfiguration config = getWifiConfiguration(netId);
		for (ScanResult r : getScanResults())
			if (config != null && config.SSID.equals("\"" + r.SSID + "\""))
				join(r.SSID, netId);
		return ok;
	}
}
