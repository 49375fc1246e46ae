/*
 * Stand-in for the file server of the camera cloud: answers an alarm picture url (AlarmImgActivity's
 * picUrl, posted) with the picture whose id follows the url's last "=", read from the folder alarmpics/
 * beside this file (<id>.jpg or <id>.png), 404 for an unknown id; and takes the voice uploads at
 * /tykdFtpServer/ftpsvr/uploadFtpFile.action (VoiceUpload).
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FileServer {

	static final File PIC_DIR = new File("stubs/servers/standins/alarmpics");

	public static void start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String url = ex.getRequestURI().toString();
				String id = url.substring(url.lastIndexOf('=') + 1);
				File pic = null;
				// ids are plain names: nothing outside the folder is served
				if (url.contains("=") && id.matches("[A-Za-z0-9_.-]+") && !id.startsWith(".")) {
					for (String ext : new String[] { ".jpg", ".png" }) {
						if (new File(PIC_DIR, id + ext).isFile())
							pic = new File(PIC_DIR, id + ext);
					}
				}
				System.out.println("files: " + ex.getRequestMethod() + " " + url + " -> " + (pic == null ? "404" : pic.getName()));
				ex.getRequestBody().readAllBytes();
				if (pic == null) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				byte[] body = Files.readAllBytes(pic.toPath());
				StandIns.reply(ex, 200, pic.getName().endsWith(".png") ? "image/png" : "image/jpeg", body);
			}
		});
		server.createContext("/tykdFtpServer/ftpsvr/uploadFtpFile.action", new VoiceUpload());
		server.start();
	}
}
