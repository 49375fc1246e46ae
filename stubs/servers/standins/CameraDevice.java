/*
 * Stand-in for the camera's own web interface on its Wi-Fi hotspot (http://192.168.0.1:8888/wifi), as
 * APConfigurationActivity, CameraWIFIConfActivity and CameraLinkingActivity post to it. The camera and the
 * networks it sees are the "camera" and "wifi" lines of mobile_service.txt. GET_WIFI_REQ answers Result 0
 * and a WifiSSID (SSID, Security, Signal) per network; SET_WIFI_REQ answers Result 0 when the SSID is one
 * it lists and the password is that network's (any for an open one), else 1. After a 0 the camera
 * joins that network: MobileService counts it online.
 */
package standins;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CameraDevice {

	private static String cameraId;
	/** {Security, Signal, password, SSID} */
	private static final List<String[]> networks = new ArrayList<String[]>();

	public static void start(int port) throws Exception {
		for (String line : Files.readAllLines(MobileService.DATA.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 5);
			if (f[0].equals("camera"))
				cameraId = f[1];
			else if (f[0].equals("wifi"))
				networks.add(new String[] { f[1], f[2], f[3], f[4] });
		}
		MobileService.load();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/wifi", CameraDevice::handle);
		server.start();
	}

	private static void handle(HttpExchange ex) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(body);
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			int status = 200;
			try {
				Element req = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(body.toByteArray())).getDocumentElement();
				if (req.getTagName().equals("GET_WIFI_REQ")) {
					xml.append("<GET_WIFI_RES><Result>0</Result>");
					for (String[] n : networks)
						xml.append("<WifiSSID><SSID>").append(MobileService.escape(n[3])).append("</SSID><Security>").append(n[0])
								.append("</Security><Signal>").append(n[1]).append("</Signal></WifiSSID>");
					xml.append("</GET_WIFI_RES>");
				} else if (req.getTagName().equals("SET_WIFI_REQ")) {
					String result = "1";
					for (String[] n : networks)
						if (n[3].equals(text(req, "SSID")) && (n[0].equals("0") || n[2].equals(text(req, "Password"))))
							result = "0";
					System.out.println("camera " + cameraId + " SET_WIFI_REQ " + text(req, "SSID") + ": " + result);
					if (result.equals("0"))
						MobileService.setOnline(cameraId);
					xml.append("<SET_WIFI_RES><Result>").append(result).append("</Result></SET_WIFI_RES>");
				} else {
					status = 400;
				}
			} catch (Exception e) {
				status = 400;
			}
			byte[] out = xml.toString().getBytes(StandardCharsets.UTF_8);
			StandIns.reply(ex, status, "text/xml; charset=UTF-8", out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static String text(Element req, String name) {
		return req.getElementsByTagName(name).getLength() == 0 ? "" : req.getElementsByTagName(name).item(0).getTextContent();
	}
}
