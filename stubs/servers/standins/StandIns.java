/*
 * Stand-in servers and devices (stubs/servers): the one program that starts, on loopback, every
 * server and device the app talks to here, for the runs, the tests and the start.
 * Ports are those the README names.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;

public class StandIns {

	private static boolean started;

	/** Starts every stand-in once; a port already held (that stand-in runs elsewhere) is left as it is. */
	public static synchronized void start() {
		if (started)
			return;
		started = true;
		start("MobileService", () -> MobileService.start(9000));
		start("CameraDevice", () -> CameraDevice.start(8888));
		start("PushServer", () -> PushServer.start(1818));
		start("DataCentre", () -> DataCentre.start(8000));
		start("FileServer", () -> FileServer.start(9100));
		start("CameraStream", () -> CameraStream.start(8554));
		start("WapGateway", () -> WapGateway.start(8080));
		start("CityLookup", () -> CityLookup.start(9200));
	}

	interface Starter {
		void start() throws Exception;
	}

	private static void start(String name, Starter starter) {
		try {
			starter.start();
		} catch (BindException e) {
			System.out.println("stand-ins: " + name + "'s port is already in use, taking the one running");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Answers an HTTP stand-in's request with status, content type and body. */
	static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-ins running on 127.0.0.1: 9000 8888 1818 8000 9100 8554 8080 9200");
		Thread.currentThread().join();
	}
}
