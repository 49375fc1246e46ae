/*
 * Stand-in for the city look-up service that UbapAgent.getCityInfo asks (/iplookup/iplookup.php?format=json):
 * answers the caller's address with the JSON object {"country","province","city"} of its row in the table
 * city_info.txt beside this file (one line an address, its country, province and city, split by blanks);
 * an address the table doesn't hold gets {"ret":-1} without those keys. Text outside ASCII goes out as
 * JSON escapes (backslash-u).
 */
package standins;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class CityLookup {

	static final String TABLE = "stubs/servers/standins/city_info.txt";

	public static void start(int port) throws Exception {
		final Map<String, String[]> cities = new HashMap<String, String[]>();
		for (String line : Files.readAllLines(Paths.get(TABLE), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 4 && !f[0].startsWith("#"))
				cities.put(f[0], f);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/iplookup/iplookup.php", ex -> {
			String address = ex.getRemoteAddress().getAddress().getHostAddress();
			String[] f = cities.get(address);
			String json = f == null ? "{\"ret\":-1}"
					: "{\"ret\":1,\"country\":\"" + f[1] + "\",\"province\":\"" + f[2] + "\",\"city\":\"" + f[3] + "\"}";
			StringBuilder ascii = new StringBuilder();
			for (char c : json.toCharArray())
				ascii.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
			System.out.println("city look-up: " + address + " -> " + json);
			StandIns.reply(ex, 200, "application/json", ascii.toString().getBytes(StandardCharsets.US_ASCII));
		});
		server.start();
	}
}
