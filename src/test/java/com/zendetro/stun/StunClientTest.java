/*
 * Sends STUN binding requests through StunClient.binding to a server on loopback port 3478 and to
 * UDP port 1, where nothing answers. Over loopback no address translation happens, so the mapped
 * address and port must equal the local ones; with no answer, binding must throw IOException.
 */
package com.zendetro.stun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Binding requests to coturn (turnserver --stun-only on 127.0.0.1:3478); nothing answers on UDP port 1. */
@RunWith(RobolectricTestRunner.class)
public class StunClientTest {

	@Test
	public void bindingAnswerGivesTheMappedAddress() throws Exception {
		DiscoveryInfo info = new StunClient("127.0.0.1", 3478).binding(null);
		assertEquals("127.0.0.1", info.getLocalIpAddress());
		assertEquals("127.0.0.1", info.getPublicIpAddress());
		// With no translation on loopback, the port the server saw is the port the client bound.
		assertEquals(info.getLocalPort(), info.getPublicPort());
	}

	@Test
	public void noAnswerFails() {
		try {
			// Reaching the next line means some answer was parsed from a port that has no server.
			new StunClient("127.0.0.1", 1).binding(null);
			fail("answer from a closed port");
		} catch (IOException e) {
			// expected
		}
	}
}
