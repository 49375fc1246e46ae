/*
 * Runs a DSS device tree, built as raw HTTP answer bytes, through
 * DHCFLGetDevTreeResponse.deserialize and checks the device list it builds. Both tests share one
 * XML tree and one set of checks in assertTree. The zipped test sends the same tree gzipped and
 * Base64-encoded under a Content-Base: zip header, so it passes only if unpacking gives back the
 * plain text. The tree holds devices on and beyond both ends of the type range, a channel outside
 * UnitNodes, and rights strings whose set positions become per-device channel lists.
 */
package dh.android.protocol.dssprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import dh.android.protocol.http.DHHttpStack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DSS device tree answers, plain and zipped, and the rules of the tree: type range, rights, channel numbers. */
@RunWith(RobolectricTestRunner.class)
public class DHCFLGetDevTreeResponseTest {

	/** A rights value of 64 characters with '1' at the given positions. */
	private static String rights(int... positions) {
		// Position 0 is the first character, so rights(63) sets only the last of the 64.
		char[] r = new char[64];
		java.util.Arrays.fill(r, '0');
		for (int p : positions)
			r[p] = '1';
		return new String(r);
	}

	/**
	 * LOW (65535) and DEC (131072) lie just outside the accepted type range, while FIRST (65536)
	 * and LAST (131071) sit on its ends, so the id list tests both bounds. The non-ASCII names
	 * check that UTF-8 text survives both paths.
	 */
	private static final String TREE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Organization><Department name=\"root\">"
			+ "<Device id=\"D1\" name=\"大门\" type=\"65537\" ip=\"10.1.1.1\">"
			+ "<UnitNodes type=\"1\" subType=\"2\" channelnum=\"2\">"
			+ "<Channel id=\"D1$1$0$0\" name=\"通道一\" rights=\"" + rights(63, 62, 60) + "\"/>"
			+ "<Channel id=\"D1$1$0$2\" name=\"通道三\" rights=\"" + rights(63, 61, 60, 49) + "\"/>"
			+ "</UnitNodes>"
			+ "<Channel id=\"D1$1$0$7\" name=\"outside\" rights=\"" + rights(63) + "\"/>"
			+ "<UnitNodes type=\"3\"><Channel id=\"D1$3$0$0\" name=\"告警\"/></UnitNodes>"
			+ "<UnitNodes type=\"4\"><Channel id=\"D1$4$0$0\" name=\"输出\"/><Channel id=\"D1$4$0$1\" name=\"o2\"/></UnitNodes>"
			+ "</Device>"
			+ "<Device id=\"LOW\" name=\"below\" type=\"65535\"><UnitNodes type=\"1\" channelnum=\"1\">"
			+ "<Channel id=\"LOW$1$0$0\" rights=\"" + rights(63) + "\"/></UnitNodes></Device>"
			+ "<Device id=\"FIRST\" name=\"first\" type=\"65536\"/>"
			+ "<Device id=\"LAST\" name=\"last\" type=\"131071\"/>"
			+ "<Device id=\"DEC\" name=\"decoder\" type=\"131072\"/>"
			+ "</Department></Organization>";

	private static DHCFLGetDevTreeResponse deserialize(String head, byte[] body) throws Exception {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// Status line, a CFL_Asynch header, the caller's headers, then the blank line that ends
		// the header block. ISO-8859-1 turns each of these ASCII chars into one byte.
		answer.write(("HTTP/1.1 200 OK\r\nCFL_Asynch: 7\r\n" + head + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		answer.write(body);
		DHCFLGetDevTreeResponse response = new DHCFLGetDevTreeResponse();
		// deserialize gives true on success; the status code and reason phrase are parsed from the
		// status line.
		assertTrue(response.deserialize(new DHHttpStack(answer.toByteArray())));
		assertEquals(200, response.getStatusCode());
		assertEquals("OK", response.getReasonPhrase());
		return response;
	}

	private static void assertTree(DHCFLGetDevTreeResponse response) {
		List<String> ids = new ArrayList<String>();
		for (DHCFLGetFileResponse.Device device : response.getDevices())
			ids.add(device.getDeviceAttr().get("id"));
		// only types in [0x10000, 0x20000)
		assertEquals(List.of("D1", "FIRST", "LAST"), ids);

		// Devices come out in document order, so index 0 is D1.
		DHCFLGetFileResponse.Device d1 = response.getDevices().get(0);
		Map<String, String> attr = d1.getDeviceAttr();
		assertEquals("大门", attr.get("title"));
		assertEquals("65537", attr.get("typeid"));
		assertEquals("10.1.1.1", attr.get("ip"));
		assertEquals("2", attr.get("assiststream"));
		assertEquals("2", attr.get("channel"));
		// rights by position: 63 live, 62 playback, 61 download, 60 PTZ, 49 talk; channel number plus one
		assertEquals("1,3", attr.get("liveright"));
		assertEquals("1", attr.get("playbackright"));
		assertEquals("3", attr.get("downloadright"));
		assertEquals("1,3", attr.get("ptzright"));
		assertEquals("1,3", attr.get("ptzheightright"));
		assertEquals("3", attr.get("talkright"));

		// the channel outside UnitNodes is not collected
		assertEquals(2, d1.getChannel().size());
		// num follows the id's last part (D1$1$0$2 gives 2), not the channel's position, which is
		// index 1.
		Map<String, String> channel = d1.getChannel().get(1).m_mapChannelAttr;
		assertEquals("2", channel.get("num"));
		assertEquals("D1$1$0$2", channel.get("id"));
		assertEquals("通道三", channel.get("title"));
		assertFalse(channel.containsKey("rights"));

		// UnitNodes type 3 fills the alarm list, keyed by name; type 4 fills the alarm-out list,
		// keyed by id. Both keep document order.
		assertEquals(1, d1.getAlarm().size());
		assertEquals("告警", d1.getAlarm().get(0).m_mapAlarmAttr.get("name"));
		assertEquals(2, d1.getAlarmout().size());
		assertEquals("D1$4$0$1", d1.getAlarmout().get(1).m_mapAlarmoutAttr.get("id"));
	}

	@Test
	public void plainAnswer() throws Exception {
		assertTree(deserialize("Content-Type: text/xml\r\n", TREE.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void zippedAnswer() throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(zipped);
		gzip.write(TREE.getBytes(StandardCharsets.UTF_8));
		gzip.close();
		// Base64.DEFAULT breaks lines in its output, so the body also checks that the decoder
		// accepts those breaks.
		byte[] body = Base64.encode(zipped.toByteArray(), Base64.DEFAULT);
		// There is no Content-Type here; the Content-Base: zip header alone marks the body as
		// Base64 text of gzip data.
		assertTree(deserialize("Content-Base: zip\r\n", body));
	}
}
