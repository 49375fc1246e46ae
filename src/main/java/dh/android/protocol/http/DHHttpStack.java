package dh.android.protocol.http;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

/**
 * One parsed answer of the DSS platform (HTTP form): status line, headers by name (any case) and
 * the body, kept one char per byte (ISO-8859-1) as it came.
 */
public class DHHttpStack {

	private String m_strStatusCode;
	private String m_strReasonPhrase;
	private Map<String, String> m_mapHead = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private String m_strBody = "";

	public DHHttpStack(byte[] data) {
		String strData;
		try {
			strData = new String(data, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		int nHeadEnd = strData.indexOf("\r\n\r\n");
		String strHead = nHeadEnd < 0 ? strData : strData.substring(0, nHeadEnd);
		if (nHeadEnd >= 0)
			m_strBody = strData.substring(nHeadEnd + 4);

		String[] lines = strHead.split("\r\n");
		// 状态行：协议/版本 状态码 原因
		String[] status = lines[0].split(" ", 3);
		if (status.length > 1)
			m_strStatusCode = status[1];
		if (status.length > 2)
			m_strReasonPhrase = status[2];
		for (int i = 1; i < lines.length; i++) {
			int nColon = lines[i].indexOf(':');
			if (nColon > 0)
				m_mapHead.put(lines[i].substring(0, nColon).trim(),
						lines[i].substring(nColon + 1).trim());
		}
	}

	public String getStatusCode() {
		return m_strStatusCode;
	}

	public String getReasonPhrase() {
		return m_strReasonPhrase;
	}

	public String getHeadWithStr(String strName) {
		return m_mapHead.get(strName);
	}

	public String getBody() {
		return m_strBody;
	}
}
