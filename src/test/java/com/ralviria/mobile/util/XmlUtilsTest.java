/*
 * Checks how XmlUtils.Dom2Map turns an XML string into nested maps keyed by local element names
 * with their namespace prefixes dropped. Elements with children become maps, text-only or empty
 * elements become strings, whitespace between elements adds nothing, and repeated sibling names
 * collect into a list in document order.
 */
package com.ralviria.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Map values come back as Object and have to be cast to maps and lists.
 */
@SuppressWarnings("unchecked")
public class XmlUtilsTest {

	@Test
	public void dropsPrefixesAndNestsElementsWithChildren() throws Exception {
		Map<String, Object> map = XmlUtils.Dom2Map("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"urn:x\">"
				+ "<soapenv:Header/><soapenv:Body>\n  <ns:userLoginRes>\n    <Result>0</Result>\n    <loginSession>a&amp;b</loginSession>"
				+ "<IP></IP></ns:userLoginRes>\n</soapenv:Body></soapenv:Envelope>");
		// The empty Header element becomes "", not an empty map.
		assertEquals("", map.get("Header"));
		Map<String, Object> res = (Map<String, Object>) ((Map<String, Object>) map.get("Body")).get("userLoginRes");
		// Exactly three entries: the whitespace text between elements does not add any.
		assertEquals(3, res.size());
		assertEquals("0", res.get("Result"));
		// The &amp; entity is decoded into a plain "&".
		assertEquals("a&b", res.get("loginSession"));
		assertEquals("", res.get("IP"));
	}

	@Test
	public void repeatedNamesGiveListInOrderSingleNamesDoNot() throws Exception {
		Map<String, Object> map = XmlUtils.Dom2Map("<GET_WIFI_RES><Result>0</Result>"
				+ "<WifiSSID><SSID>one</SSID><Security>4</Security></WifiSSID><Note>n</Note>"
				+ "<WifiSSID><SSID>two</SSID><Security>0</Security></WifiSSID>"
				+ "<WifiSSID><SSID>three</SSID></WifiSSID><Tag>a</Tag><Tag>b</Tag></GET_WIFI_RES>");
		// Three WifiSSID siblings are interleaved with Note and still collect into one list in
		// order; the third, lacking Security, is still a map.
		List<Object> list = (List<Object>) map.get("WifiSSID");
		assertEquals(3, list.size());
		assertEquals("one", ((Map<String, Object>) list.get(0)).get("SSID"));
		assertEquals("0", ((Map<String, Object>) list.get(1)).get("Security"));
		assertEquals("three", ((Map<String, Object>) list.get(2)).get("SSID"));
		assertEquals("n", map.get("Note"));
		// Repeated text-only elements form a list of strings, while the single Note stays a plain
		// string.
		assertEquals(List.of("a", "b"), map.get("Tag"));
		assertTrue(((Map<String, Object>) list.get(0)).get("SSID") instanceof String);
	}
}
