package dh.android.protocol.dssprotocol;

import android.util.Log;

import dh.android.protocol.http.DHHttpStack;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the DSS (CFL) answers: parsePDU runs the SAX parser over the XML body and hands each
 * event to the on* callbacks of the subclass, which collects what it needs.
 */
public abstract class DHCFLResponse {

	// CFL_Asynch 头的值（异步应答序号），没有时为空串
	protected String m_strCFLAsynch = "";

	public abstract void onCharacters(char[] ch, int start, int length);

	public abstract void onStartDocument();

	public abstract void onEndDocument();

	public abstract void onStartElement(String uri, String localName,
			String qName, Attributes attributes);

	public abstract void onEndElement(String uri, String localName, String qName);

	public abstract boolean deserialize(DHHttpStack packet);

	public abstract int getStatusCode();

	public abstract void setStatusCode(int nStatusCode);

	public abstract String getReasonPhrase();

	public abstract void setReasonPhrase(String strReasonPhrase);

	protected void parseCFLAsynch(String strHead) {
		m_strCFLAsynch = strHead == null ? "" : strHead.trim();
	}

	/**
	 * Parses the XML body, driving the on* callbacks. Returns false when the XML cannot be parsed;
	 * an exception thrown by a callback goes on to the caller.
	 */
	protected boolean parsePDU(String strXml) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(new StringReader(strXml)),
					new DefaultHandler() {
						@Override
						public void characters(char[] ch, int start, int length) {
							onCharacters(ch, start, length);
						}

						@Override
						public void startDocument() {
							onStartDocument();
						}

						@Override
						public void endDocument() {
							onEndDocument();
						}

						@Override
						public void startElement(String uri, String localName,
								String qName, Attributes attributes) {
							onStartElement(uri, localName, qName, attributes);
						}

						@Override
						public void endElement(String uri, String localName, String qName) {
							onEndElement(uri, localName, qName);
						}
					});
			return true;
		} catch (SAXException e) {
			Log.e("DHCFLResponse", "parsePDU: " + e.getMessage());
		} catch (IOException e) {
			Log.e("DHCFLResponse", "parsePDU: " + e.getMessage());
		} catch (ParserConfigurationException e) {
			Log.e("DHCFLResponse", "parsePDU: " + e.getMessage());
		}
		return false;
	}
}
