/*
 * Finds the public address of a UDP socket as a STUN server sees it. binding sends a 20-byte
 * Binding request with a random transaction id, and parse accepts only a reply that matches it and
 * fills in the public address. After TRIES timeouts binding throws, and the socket is closed on
 * every path.
 */
package com.zendetro.stun;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import android.util.Log;

/**
 * STUN 客户端(RFC 5389)：经 UDP 向 STUN 服务器发 Binding 请求，从应答的 XOR-MAPPED-ADDRESS(或 MAPPED-ADDRESS)
 * 读出外网地址；无应答时抛出异常
 */
public class StunClient {
	private static final String TAG = "StunClient";
	private static final int BINDING_REQUEST = 0x0001;
	private static final int BINDING_RESPONSE = 0x0101;
	private static final int BINDING_ERROR = 0x0111;
	private static final int MAGIC_COOKIE = 0x2112A442;
	private static final int MAPPED_ADDRESS = 0x0001;
	private static final int XOR_MAPPED_ADDRESS = 0x0020;
	private static final int TIMEOUT = 1000;
	private static final int TRIES = 3;

	private final String host;
	private final int port;

	public StunClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * 从 localAddress(为 null 时任意本机地址)发 Binding 请求，超时重发，共 TRIES 次
	 */
	public DiscoveryInfo binding(InetAddress localAddress) throws IOException {
		DatagramSocket socket = new DatagramSocket(0, localAddress);
		try {
			socket.connect(InetAddress.getByName(host), port);
			socket.setSoTimeout(TIMEOUT);
			byte[] id = new byte[12];
			new SecureRandom().nextBytes(id);
			// Header: type 0x0001, body length 0, the magic cookie, then the 12-byte id, for 2 + 2
			// + 4 + 12 = 20 bytes.
			byte[] request = ByteBuffer.allocate(20).putShort((short) BINDING_REQUEST).putShort((short) 0)
					.putInt(MAGIC_COOKIE).put(id).array();
			DiscoveryInfo info = new DiscoveryInfo();
			info.localIpAddress = socket.getLocalAddress().getHostAddress();
			info.localPort = socket.getLocalPort();
			byte[] buf = new byte[1500];
			for (int i = 0; i < TRIES; i++) {
				socket.send(new DatagramPacket(request, request.length));
				try {
					// Replies that parse rejects are skipped and the socket is read again; each
					// receive waits up to TIMEOUT ms, and only a timeout leads to a resend.
					while (true) {
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						socket.receive(packet);
						if (parse(ByteBuffer.wrap(buf, 0, packet.getLength()), id, info)) {
							return info;
						}
					}
				} catch (SocketTimeoutException e) {
					Log.d(TAG, "no answer from " + host + ":" + port);
				}
			}
			throw new SocketTimeoutException("no STUN answer from " + host + ":" + port);
		} finally {
			socket.close();
		}
	}

	/**
	 * 解析本次请求的应答，读出映射地址；不是本次请求的应答时返回 false
	 */
	private static boolean parse(ByteBuffer b, byte[] id, DiscoveryInfo info) throws IOException {
		if (b.remaining() < 20) {
			return false;
		}
		int type = b.getShort() & 0xFFFF;
		int length = b.getShort() & 0xFFFF;
		// magic cookie 与 transaction id，也是 XOR 地址的密钥
		byte[] head = new byte[16];
		b.get(head);
		// A reply whose cookie or transaction id differs from the request is ignored, so stray or
		// late answers are skipped.
		if (ByteBuffer.wrap(head).getInt() != MAGIC_COOKIE || !Arrays.equals(Arrays.copyOfRange(head, 4, 16), id)) {
			return false;
		}
		if (type == BINDING_ERROR) {
			throw new IOException("STUN error answer from server");
		}
		if (type != BINDING_RESPONSE) {
			return false;
		}
		int end = Math.min(b.limit(), 20 + length);
		boolean xor = false;
		while (b.position() + 4 <= end) {
			int attr = b.getShort() & 0xFFFF;
			int len = b.getShort() & 0xFFFF;
			// Attribute values are padded to 4 bytes; e.g. a length of 5 moves 8 bytes ahead.
			int next = b.position() + ((len + 3) & ~3);
			if (b.position() + len > end) {
				break;
			}
			// The family is the second value byte: 0x02 means IPv6 with 16 address bytes, anything
			// else is read as IPv4 with 4.
			int family = len >= 8 ? b.get(b.position() + 1) : 0;
			// Once an XOR-MAPPED-ADDRESS is read, later MAPPED-ADDRESS attributes are skipped,
			// while an XOR one replaces an earlier plain one.
			if ((attr == XOR_MAPPED_ADDRESS || attr == MAPPED_ADDRESS && !xor) && len >= (family == 0x02 ? 20 : 8)) {
				int p = b.getShort(b.position() + 2) & 0xFFFF;
				byte[] addr = new byte[family == 0x02 ? 16 : 4];
				for (int i = 0; i < addr.length; i++) {
					addr[i] = b.get(b.position() + 4 + i);
				}
				if (attr == XOR_MAPPED_ADDRESS) {
					// The port is XORed with the cookie's top 16 bits, 0x2112, and the address
					// with the cookie followed by the id, which head holds in that order.
					p ^= MAGIC_COOKIE >>> 16;
					for (int i = 0; i < addr.length; i++) {
						addr[i] ^= head[i];
					}
					xor = true;
				}
				info.publicIpAddress = InetAddress.getByAddress(addr).getHostAddress();
				info.publicPort = p;
			}
			b.position(next);
		}
		// A matching response counts as an answer even without an address attribute, leaving the
		// public address empty.
		return true;
	}
}
