/*
 * Stand-in for the camera's stream port (the RTSP port of a camera or of the platform's relay): a loopback TCP
 * listener. It answers a DESCRIBE of a media URL with the video size and, for a recording (a URL with starttime and
 * endtime, yyyyMMddHHmmss), its range; live video has no end. Then it sends the stream, a chunk per frame, until the
 * client goes.
 */
package standins;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class CameraStream {
	static final int WIDTH = 640, HEIGHT = 360;
	static final int FRAME_BYTES = 1024, FRAME_MS = 40;

	public static void start(int port) throws Exception {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread("CameraStream " + port) {
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						Thread t = new Thread("CameraStream client") {
							public void run() {
								serve(s);
							}
						};
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	static void serve(Socket s) {
		try {
			s.setSoTimeout(30000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String request = readLine(in);
			String cseq = "1";
			for (String line = readLine(in); line.length() > 0; line = readLine(in))
				if (line.startsWith("CSeq:"))
					cseq = line.substring(5).trim();
			String[] parts = request.split(" ");
			if (parts.length != 3 || !parts[0].equals("DESCRIBE")) {
				out.write(("RTSP/1.0 400 Bad Request\r\nCSeq: " + cseq + "\r\n\r\n").getBytes("UTF-8"));
				return;
			}
			Map<String, String> query = new HashMap<String, String>();
			String q = new URI(parts[1]).getQuery();
			if (q != null)
				for (String kv : q.split("&"))
					if (kv.indexOf('=') > 0)
						query.put(kv.substring(0, kv.indexOf('=')).toLowerCase(), kv.substring(kv.indexOf('=') + 1));
			String range = "now-";
			if (query.containsKey("starttime") && query.containsKey("endtime")) {
				SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
				long ms = f.parse(query.get("endtime")).getTime() - f.parse(query.get("starttime")).getTime();
				range = "0-" + (ms / 1000) + "." + String.format("%03d", ms % 1000);
			}
			out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nContent-Base: " + parts[1] + "\r\nx-Dimensions: " + WIDTH + ","
					+ HEIGHT + "\r\nRange: npt=" + range + "\r\n\r\n").getBytes("UTF-8"));
			byte[] frame = new byte[FRAME_BYTES];
			while (true) {
				out.write(frame);
				out.flush();
				Thread.sleep(FRAME_MS);
			}
		} catch (Exception e) {
			// the client went
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new IOException("closed");
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}
}
