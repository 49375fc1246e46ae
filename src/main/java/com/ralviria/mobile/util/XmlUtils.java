/*
 * Turns an XML string into nested maps and is used for SOAP replies: the root element is dropped
 * and its child elements become the top-level keys. LinkedHashMaps keep the keys in document
 * order.
 */
package com.ralviria.mobile.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlUtils {

	/**
	 * XML转Map：根元素的子元素按本地名(去掉命名空间前缀)为键；
	 * 含子元素的元素为Map，叶子元素为其文本；同一父元素下重名的元素按顺序放入ArrayList
	 */
	public static Map<String, Object> Dom2Map(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With namespace awareness, getLocalName returns names without prefixes, so soapenv:Body
		// is stored under Body.
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		return element2Map(root);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> element2Map(Element parent) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element e = (Element) node;
			String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
			// Text mixed with child elements is dropped: any element that has a child element
			// becomes a map of those children only.
			Object value = hasChildElement(e) ? element2Map(e) : e.getTextContent();
			// A repeated name turns the entry into a list; e.g. <a>1</a><a>2</a><a>3</a> first
			// stores "1", then [1, 2], then appends to give [1, 2, 3].
			if (!map.containsKey(name)) {
				map.put(name, value);
			} else if (map.get(name) instanceof ArrayList) {
				((List<Object>) map.get(name)).add(value);
			} else {
				List<Object> list = new ArrayList<Object>();
				list.add(map.get(name));
				list.add(value);
				map.put(name, list);
			}
		}
		return map;
	}

	private static boolean hasChildElement(Element e) {
		for (Node node = e.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}
}
