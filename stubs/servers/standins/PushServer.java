/*
 * Stand-in for the push-message server that WebSocketCService connects to (ws://…:1818/websocket),
 * on Java-WebSocket's server. It reads each register message (<Message><Cmd>1</Cmd><Account>…
 * <LoginSession>…), prints it, and pushes to that account every message handed to it:
 * the files push/<account>/*.xml beside this file (each file once to each connection, in name order),
 * lines "<account> <xml>" on the standard input of main(), or push(account, xml).
 */
package standins;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.w3c.dom.Document;

public class PushServer extends WebSocketServer {

	static final File PUSH_DIR = new File("stubs/servers/standins/push");

	/** account of each registered connection */
	private static final Map<WebSocket, String> accounts = new ConcurrentHashMap<WebSocket, String>();
	/** files of PUSH_DIR already sent to each connection */
	private static final Map<WebSocket, Set<String>> sent = new ConcurrentHashMap<WebSocket, Set<String>>();
	/** every message the clients sent, in order */
	private static final List<String> received = new ArrayList<String>();
	private static boolean watching;

	private PushServer(int port) throws Exception {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	public static synchronized void start(int port) throws Exception {
		// the server binds in its own thread: a port already held shows here as a BindException
		new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close();
		new PushServer(port).start();
		if (watching)
			return;
		watching = true;
		Thread watcher = new Thread("push-dir") {
			public void run() {
				while (true) {
					for (Map.Entry<WebSocket, String> e : accounts.entrySet())
						pushFiles(e.getKey(), e.getValue());
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						return;
					}
				}
			}
		};
		watcher.setDaemon(true);
		watcher.start();
	}

	/** Pushes xml to every open connection registered with account; gives the number reached. */
	public static int push(String account, String xml) {
		int n = 0;
		for (Map.Entry<WebSocket, String> e : accounts.entrySet()) {
			if (e.getValue().equals(account) && e.getKey().isOpen()) {
				e.getKey().send(xml);
				n++;
			}
		}
		System.out.println("push: " + account + " (" + n + " connection(s)): " + xml);
		return n;
	}

	/** The messages the clients sent so far. */
	public static synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	private static void pushFiles(WebSocket conn, String account) {
		File[] files = new File(PUSH_DIR, account).listFiles();
		if (files == null || !conn.isOpen())
			return;
		Arrays.sort(files);
		Set<String> done = sent.get(conn);
		for (File f : files) {
			if (f.getName().endsWith(".xml") && done != null && done.add(f.getName())) {
				try {
					conn.send(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
					System.out.println("push: " + account + " <- " + f);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		if (!"/websocket".equals(handshake.getResourceDescriptor()))
			conn.close(CloseFrame.POLICY_VALIDATION, "unknown path " + handshake.getResourceDescriptor());
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		synchronized (PushServer.class) {
			received.add(message);
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
			String cmd = text(doc, "Cmd");
			String account = text(doc, "Account");
			System.out.println("push: register Cmd=" + cmd + " Account=" + account + " LoginSession="
					+ text(doc, "LoginSession") + " ClientType=" + text(doc, "ClientType"));
			if ("1".equals(cmd) && account != null) {
				sent.put(conn, new HashSet<String>());
				accounts.put(conn, account);
				pushFiles(conn, account);
			}
		} catch (Exception e) {
			System.out.println("push: unreadable message " + message + ": " + e);
		}
	}

	private static String text(Document doc, String tag) {
		return doc.getElementsByTagName(tag).getLength() == 0 ? null
				: doc.getElementsByTagName(tag).item(0).getTextContent();
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		accounts.remove(conn);
		sent.remove(conn);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.out.println("push: " + ex);
	}

	/** Runs the server alone on 1818 and pushes each line "<account> <xml>" of the standard input. */
	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 1818);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			int sp = line.indexOf(' ');
			if (sp > 0)
				push(line.substring(0, sp), line.substring(sp + 1));
		}
	}
}
