/*
 * Stand-in for the MobileService SOAP 1.1 web service (…:9000/services/MobileService) that WsUtil calls.
 * Accounts, sessions and devices come from mobile_service.txt beside this file; each Result is computed
 * from the request: unknown user 1, expired session 2, unknown device 3, wrong code 4, over the account's
 * device limit 5, already bound to this account 6, session replaced by a later login 11, done 0;
 * ptzControl -1 for a device without a cradle head. userLogin replaces the account's earlier sessions,
 * regDev binds, CameraDevice marks the camera online after a successful SET_WIFI_REQ (setOnline).
 */
package standins;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MobileService {

	static final File DATA = new File("stubs/servers/standins/mobile_service.txt");
	static final String NS = "http://www.mobileservices.example/ns1MobileServices/";

	static class Device {
		String code, owner, local, direct, relay;
		boolean online, ptz;
		int focusSteps, focus;
	}

	private static final Map<String, String[]> accounts = new HashMap<String, String[]>(); // account -> {password, limit}
	private static final Map<String, String[]> sessions = new HashMap<String, String[]>(); // session -> {account, state}
	private static final Map<String, Device> devices = new HashMap<String, Device>();
	private static boolean loaded;

	public static void start(int port) throws Exception {
		load();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/services/MobileService", MobileService::handle);
		server.start();
	}

	static synchronized void load() throws Exception {
		if (loaded)
			return;
		for (String line : Files.readAllLines(DATA.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("account")) {
				accounts.put(f[1], new String[] { f[2], f[3] });
			} else if (f[0].equals("session")) {
				sessions.put(f[1], new String[] { f[2], f[3] });
			} else if (f[0].equals("device")) {
				Device d = new Device();
				d.code = f[2];
				d.owner = f[3].equals("-") ? null : f[3];
				d.online = f[4].equals("1");
				d.ptz = f[5].equals("1");
				d.focusSteps = Integer.parseInt(f[6]);
				d.local = f[7];
				d.direct = f[8];
				d.relay = f[9];
				devices.put(f[1], d);
			}
		}
		loaded = true;
	}

	/** the camera has joined its network (CameraDevice, after SET_WIFI_REQ answered 0) */
	static synchronized void setOnline(String devId) {
		Device d = devices.get(devId);
		if (d != null)
			d.online = true;
	}

	private static void handle(HttpExchange ex) {
		try {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			String answer;
			int status = 200;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Element env = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.toByteArray())).getDocumentElement();
				Element method = firstChild(child(env, "Body"));
				Element req = firstChild(method);
				Map<String, String> p = new HashMap<String, String>();
				for (Node n = req.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element)
						p.put(n.getLocalName() != null ? n.getLocalName() : n.getNodeName(), n.getTextContent());
				String reqName = req.getLocalName() != null ? req.getLocalName() : req.getNodeName();
				Map<String, String> res = call(method.getLocalName(), p);
				StringBuilder xml = new StringBuilder("<ns:").append(reqName.replaceAll("Req$", "Res")).append(">");
				for (Map.Entry<String, String> e : res.entrySet())
					xml.append("<").append(e.getKey()).append(">").append(escape(e.getValue())).append("</").append(e.getKey()).append(">");
				answer = xml.append("</ns:").append(reqName.replaceAll("Req$", "Res")).append(">").toString();
			} catch (Exception e) {
				status = 500;
				answer = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></soapenv:Fault>";
			}
			byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\""
					+ NS + "\"><soapenv:Body>" + answer + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
			StandIns.reply(ex, status, "text/xml; charset=UTF-8", out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	static synchronized Map<String, String> call(String method, Map<String, String> p) {
		Map<String, String> res = new LinkedHashMap<String, String>();
		if (method.equals("userLogin")) {
			String[] account = accounts.get(p.get("account"));
			if (account == null || !account[0].equals(p.get("password"))) {
				res.put("Result", "1");
				return res;
			}
			for (String[] s : sessions.values())
				if (s[0].equals(p.get("account")) && s[1].equals("live"))
					s[1] = "replaced";
			String session = UUID.randomUUID().toString();
			sessions.put(session, new String[] { p.get("account"), "live" });
			res.put("Result", "0");
			res.put("loginSession", session);
			return res;
		}
		if (method.equals("getDeviceStatus")) {
			Device d = devices.get(p.get("DevID"));
			res.put("Result", d == null ? "3" : "0");
			if (d != null)
				res.put("DevStatus", d.online ? "1" : "0");
			return res;
		}
		if (!Arrays.asList("regDev", "getPlayUrlHX", "ptzControl", "voiceControl", "setFoucsHX").contains(method))
			throw new IllegalArgumentException("unknown method " + method);
		String account = p.get("Account");
		int result = checkSession(account, p.get("LoginSession"));
		Device d = devices.get(p.get("DevID"));
		if (result == 0 && d == null)
			result = 3;
		if (result == 0 && method.equals("regDev")) {
			if (!d.code.equals(p.get("VerifyCode"))) {
				result = 4;
			} else if (account.equals(d.owner)) {
				result = 6;
			} else if (owned(account) >= Integer.parseInt(accounts.get(account)[1])) {
				result = 5;
			} else {
				d.owner = account;
			}
		} else if (result == 0 && !account.equals(d.owner)) {
			result = 3; // 不是本帐号的设备
		} else if (result == 0 && method.equals("getPlayUrlHX")) {
			res.put("Result", "0");
			res.put("LocalPlayUrl", d.local);
			res.put("DirectPlayUrl", d.direct);
			res.put("RelayPlayUrl", d.relay);
			return res;
		} else if (result == 0 && method.equals("ptzControl")) {
			result = d.ptz ? 0 : -1;
		} else if (result == 0 && method.equals("setFoucsHX")) {
			// FocusParam 1 放大, 2 缩小, 0 停止 (焦距不变); 已达最大/最小焦距 1, 不支持变焦 -1
			int step = "1".equals(p.get("FocusParam")) ? 1 : "2".equals(p.get("FocusParam")) ? -1 : 0;
			if (d.focusSteps == 0) {
				result = -1;
			} else if (d.focus + step < 0 || d.focus + step > d.focusSteps) {
				result = 1;
			} else {
				d.focus += step;
			}
		}
		res.put("Result", String.valueOf(result));
		return res;
	}

	static int checkSession(String account, String session) {
		if (account == null || !accounts.containsKey(account))
			return 1;
		String[] s = sessions.get(session);
		if (s == null || !s[0].equals(account) || s[1].equals("expired"))
			return 2;
		return s[1].equals("replaced") ? 11 : 0;
	}

	private static int owned(String account) {
		int n = 0;
		for (Device d : devices.values())
			if (account.equals(d.owner))
				n++;
		return n;
	}

	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && localName.equals(n.getLocalName()))
				return (Element) n;
		throw new IllegalArgumentException("no " + localName);
	}

	private static Element firstChild(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		throw new IllegalArgumentException("empty " + parent.getNodeName());
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
