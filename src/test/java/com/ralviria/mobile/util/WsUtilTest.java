/*
 * Calls WsUtil's MobileService operations against the service that StandIns.start brings up before
 * each test, and checks the integer codes that regDev and getDeviceStatus answer. A failed call
 * shows up as null from callWs and as -1 from the two typed methods.
 */
package com.ralviria.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.StandIns;

/** The MobileService calls, against the MobileService stand-in (mobile_service.txt). */
@RunWith(RobolectricTestRunner.class)
public class WsUtilTest {

	@Before
	public void setUp() {
		StandIns.start();
	}

	@Test
	public void regDevAnswersResultWithValuesEscaped() {
		// 6 is the answer for a code the service accepts; the second call sends a code full of
		// markup characters, which has to arrive intact to be judged a wrong code.
		assertEquals(6, WsUtil.regDev("demo_user", "S-DEMO-LIVE", "22812251003", "CODE1003"));
		// unescaped, this code would make the request unreadable (-1) instead of a wrong code (4)
		assertEquals(4, WsUtil.regDev("demo_user", "S-DEMO-LIVE", "22812251003", "<CODE1003&'\">"));
	}

	@Test
	public void deviceStatusIsOneOnlyWhenOnline() {
		// One device is online and answers 1; the other answers 0.
		assertEquals(1, WsUtil.getDeviceStatus("22812251004"));
		assertEquals(0, WsUtil.getDeviceStatus("22812251006"));
	}

	@Test
	public void failedCallsAnswerNullOrMinusOne() throws Exception {
		// The request wraps each field as a value with a type under "<operation>Req"; callWs
		// answers null for an operation the service does not have.
		JSONObject req = new JSONObject().put("fooReq", new JSONObject().put("DevID", new JSONObject().put("value", "1").put("type", "string")));
		assertNull(WsUtil.callWs(WsUtil.serviceURL, WsUtil.nameSpace, "foo", 110, req, ""));
		String url = WsUtil.serviceURL;
		// Nothing listens on loopback port 1, so both calls fail to connect and answer -1; the
		// finally block restores the static URL for the tests that follow.
		WsUtil.serviceURL = "http://127.0.0.1:1/services/MobileService";
		try {
			assertEquals(-1, WsUtil.regDev("demo_user", "S-DEMO-LIVE", "22812251003", "CODE1003"));
			assertEquals(-1, WsUtil.getDeviceStatus("22812251004"));
		} finally {
			WsUtil.serviceURL = url;
		}
	}
}
