/*
 * Stand-in for the operator's WAP gateway (the ctwap proxy): an HTTP proxy that answers a request
 * coming through it with the phone number that its table, WapGateway.txt beside it (one line a
 * URL, a tab, the number), holds for the requested URL; any other URL gets 404.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class WapGateway {

	static final String TABLE = "stubs/servers/standins/WapGateway.txt";

	public static void start(int port) throws Exception {
		final Map<String, String> numbers = new HashMap<String, String>();
		for (String line : Files.readAllLines(Paths.get(TABLE), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f.length == 2)
				numbers.put(f[0].trim(), f[1].trim());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// a request through a proxy names the whole URL
				String url = ex.getRequestURI().toString();
				if (!url.startsWith("http://"))
					url = "http://" + ex.getRequestHeaders().getFirst("Host") + url;
				String number = numbers.get(url);
				byte[] body = (number == null ? "unknown url" : number).getBytes(StandardCharsets.UTF_8);
				StandIns.reply(ex, number == null ? 404 : 200, "text/plain; charset=utf-8", body);
			}
		});
		server.start();
	}
}
