/*
 * Parses a device-tree XML reply into a stack of Device objects, each holding channels, alarm
 * inputs and alarm outputs. deserialize takes status and reason from the HTTP packet, re-decodes
 * the body as UTF-8, unzips it when flagged and passes it to parsePDU. onStartElement and
 * onEndElement build one Device at a time through shared fields: m_temDev is the open device,
 * m_channelType the type of the current UnitNodes group, and the other m_tem fields the open
 * child, which the matching end tag appends and clears. Devices whose type falls outside the
 * device range are skipped along with everything nested in them.
 */
package dh.android.protocol.dssprotocol;

import android.util.Log;

import com.dh.mm.android.utilty.StringUtilty;

import dh.android.protocol.http.DHHttpStack;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;

public class DHCFLGetDevTreeResponse extends DHCFLResponse {
	private final String STR_DEVICE = "Device";
	private final String STR_UNITNODES = "UnitNodes";
	private final String STR_CHANNEL = "Channel";

	/**
	 * Accepted device types lie in [0x10000, 0x20000); for example type 65537 (0x10001) is kept
	 * and 131072 (0x20000) is skipped.
	 */
	private final long DEVICE_BASE = 0x10000;
	private final long DECODER_BASE = 0x20000;

	private DHCFLGetFileResponse fileResponse;

	private String m_strStatusCode;
	private String m_strReasonPhrase;

	/**
	 * Filled with add in document order, so a caller that pops it gets the last device first.
	 */
	private Stack<DHCFLGetFileResponse.Device> m_devices = null;
	private DHCFLGetFileResponse.Device m_temDev = null;
	private UnitNodes m_temUnitNodes = null;
	private DHCFLGetFileResponse.Channel m_temChannel = null;
	private DHCFLGetFileResponse.Alarm m_temAlarm = null;
	private DHCFLGetFileResponse.Alarmout m_temAlarmout = null;

	/**
	 * Type attribute of the enclosing UnitNodes (1 channels, 3 alarm inputs, 4 alarm outputs);
	 * reset to 0 when the group closes, so a Channel outside any group is ignored.
	 */
	private int m_channelType = 0;
	// 当前节点的名称
	private String m_strXmlNodeName = null;

	public Stack<DHCFLGetFileResponse.Device> getDevices() {
		return m_devices;
	}

	public DHCFLGetDevTreeResponse() {
		fileResponse = new DHCFLGetFileResponse();
		m_devices = new Stack<DHCFLGetFileResponse.Device>();
	}

	@Override
	public void onCharacters(char[] ch, int start, int length) {
	}

	@Override
	public void onStartDocument() {
	}

	@Override
	public void onEndDocument() {
	}

	@Override
	public void onStartElement(String uri, String localName, String qName,
			Attributes attributes) {
		m_strXmlNodeName = localName;

		if (m_strXmlNodeName.compareToIgnoreCase(STR_DEVICE) == 0) {
			// Long.parseLong throws if a Device lacks a numeric type attribute, and nothing here
			// catches it.
			long deviceType = Long.parseLong(attributes.getValue("type"));
			String strId = attributes.getValue("id");

			Log.d("id", deviceType + "--------" + strId);
			// 只处理类型在 [DEVICE_BASE, DECODER_BASE) 范围内的设备
			if (deviceType >= DEVICE_BASE && deviceType < DECODER_BASE) {
				// Every attribute is copied, with name renamed to title and type to typeid; id and
				// all others keep their local names.
				m_temDev = fileResponse.new Device();
				for (int i = 0; i < attributes.getLength(); i++) {

					if (attributes.getQName(i).equals("id")) {
						Log.d("id", attributes.getValue(i));
					}
					if (attributes.getQName(i).equals("name")) {
						m_temDev.getDeviceAttr().put("title",
								attributes.getValue(i));
					} else if (attributes.getQName(i).equals("type")) {
						m_temDev.getDeviceAttr().put("typeid",
								attributes.getValue(i));
					} else {

						m_temDev.getDeviceAttr().put(attributes.getLocalName(i),
								attributes.getValue(i));
					}
				}
			}

		} else if (m_strXmlNodeName.compareToIgnoreCase(STR_UNITNODES) == 0
				&& m_temDev != null) {
			m_temUnitNodes = new UnitNodes();
			// Integer.parseInt needs a numeric type on every UnitNodes inside a kept device.
			m_channelType = Integer.parseInt(attributes.getValue("type"));
			// Only a channel group copies subType and channelnum onto the device, as assiststream
			// and channel.
			if (1 == m_channelType) {
				m_temDev.getDeviceAttr().put("assiststream",
						attributes.getValue("subType"));
				m_temDev.getDeviceAttr().put("channel",
						attributes.getValue("channelnum"));

				for (int i = 0; i < attributes.getLength(); i++) {

					m_temUnitNodes.m_mapUnitNodesAttr.put(attributes.getLocalName(i), attributes.getValue(i));
				}

			}
		} else if (m_strXmlNodeName.compareToIgnoreCase(STR_CHANNEL) == 0
				&& m_temDev != null) {
			switch (m_channelType) {
			case 1:// 通道
				m_temChannel = fileResponse.new Channel();
				String id = attributes.getValue("id");
				// The fourth $-separated field of the id is the zero-based channel number, e.g. id
				// "x$1$0$2" gives 2, stored as num; an id with fewer than four fields throws.
				int videoChannel = Integer.parseInt(id.split("\\$")[3]);
				m_temChannel.m_mapChannelAttr.put("num", videoChannel + "");
				for (int i = 0; i < attributes.getLength(); i++) {
					if (attributes.getQName(i).equals("id")) {
						m_temChannel.m_mapChannelAttr.put(
								attributes.getLocalName(i),
								attributes.getValue(i));
					}
					if (attributes.getQName(i).equals("name")) {
						m_temChannel.m_mapChannelAttr.put("title",
								attributes.getValue(i));
					}
					// rights is read at fixed positions, so it must hold at least 64 characters;
					// each set flag appends the one-based channel to a comma list on the device,
					// e.g. channels 0 and 2 with position 63 set give liveright "1,3".
					if (attributes.getQName(i).equals("rights")) {

						String tempRight = attributes.getValue(i);
						if (tempRight.charAt(63) == '1') {
							if (m_temDev.getDeviceAttr().containsKey("liveright")) {
								String value = m_temDev.getDeviceAttr().get("liveright");
								m_temDev.getDeviceAttr().put("liveright",
										value + "," + (videoChannel + 1));
							} else {
								m_temDev.getDeviceAttr().put("liveright",
										String.valueOf((videoChannel + 1)));
							}
						}
						if (tempRight.charAt(62) == '1') {
							if (m_temDev.getDeviceAttr().containsKey("playbackright")) {
								String value = m_temDev.getDeviceAttr().get("playbackright");
								m_temDev.getDeviceAttr().put(
										"playbackright",
										value + "," + (videoChannel + 1));
							} else {
								m_temDev.getDeviceAttr()
										.put("playbackright",
												String.valueOf((videoChannel + 1)));
							}
						}

						if (tempRight.charAt(61) == '1') {
							if (m_temDev.getDeviceAttr().containsKey("downloadright")) {
								String value = m_temDev.getDeviceAttr().get(
										"downloadright");
								m_temDev.getDeviceAttr().put(
										"downloadright",
										value + "," + (videoChannel + 1));
							} else {
								m_temDev.getDeviceAttr()
										.put("downloadright",
												String.valueOf((videoChannel + 1)));
							}
						}
						if (tempRight.charAt(60) == '1') {
							if (m_temDev.getDeviceAttr().containsKey("ptzright")) {
								String value = m_temDev.getDeviceAttr().get("ptzright");
								m_temDev.getDeviceAttr().put("ptzright",
										value + "," + (videoChannel + 1));

								// ptzheightright is written together with ptzright in both
								// branches, so when ptzright exists it is extended the same way
								// and the two lists stay equal.
								m_temDev.getDeviceAttr()
										.put("ptzheightright",
												m_temDev.getDeviceAttr().get("ptzheightright")
														+ ","
														+ (videoChannel + 1));// 高速球通道权限

							} else {
								m_temDev.getDeviceAttr().put("ptzright",
										String.valueOf((videoChannel + 1)));
								m_temDev.getDeviceAttr().put("ptzheightright",
										String.valueOf((videoChannel + 1)));// 高速球通道权限
							}
						}
						if (tempRight.charAt(49) == '1') {
							if (m_temDev.getDeviceAttr().containsKey("talkright")) {
								String value = m_temDev.getDeviceAttr().get("talkright");
								m_temDev.getDeviceAttr().put("talkright",
										value + "," + (videoChannel + 1));
							} else {
								m_temDev.getDeviceAttr().put("talkright",
										String.valueOf((videoChannel + 1)));
							}
						}
					}
				}
				break;
			// Alarm inputs and outputs copy all attributes unchanged under their local names.
			case 3:// 告警输入
				m_temAlarm = fileResponse.new Alarm();
				for (int i = 0; i < attributes.getLength(); i++) {
					m_temAlarm.m_mapAlarmAttr.put(
							attributes.getLocalName(i),
							attributes.getValue(i));
				}

				break;
			case 4:// 告警输出
				m_temAlarmout = fileResponse.new Alarmout();
				for (int i = 0; i < attributes.getLength(); i++) {
					m_temAlarmout.m_mapAlarmoutAttr
							.put(attributes.getLocalName(i),
									attributes.getValue(i));
				}
				break;
			}
		}
	}

	@Override
	public void onEndElement(String uri, String localName, String qName) {
		m_strXmlNodeName = localName;
		// End tags close the open object only while a device is kept; the closing tag of a skipped
		// Device finds m_temDev null and adds nothing.
		if (m_strXmlNodeName.compareToIgnoreCase(STR_DEVICE) == 0
				&& m_temDev != null) {

			m_devices.add(m_temDev);
			m_temDev = null;

		} else if (m_strXmlNodeName.compareToIgnoreCase(STR_UNITNODES) == 0
				&& m_temDev != null) {
			// Clearing the type makes later Channel tags ignored until the next UnitNodes opens.
			m_temUnitNodes = null;
			m_channelType = 0;
		} else if (m_strXmlNodeName.compareToIgnoreCase(STR_CHANNEL) == 0
				&& m_temDev != null) {
			// Uses the same group type as the start tag to append the open child to the matching
			// list and clear it.
			switch (m_channelType) {
			case 1:
				m_temDev.getChannel().add(m_temChannel);
				m_temChannel = null;

				break;
			case 3:
				m_temDev.getAlarm().add(m_temAlarm);
				m_temAlarm = null;
				break;
			case 4:
				m_temDev.getAlarmout().add(m_temAlarmout);
				m_temAlarmout = null;
				break;

			}
		}
	}

	@Override
	public boolean deserialize(DHHttpStack packet) {

		m_strStatusCode = packet.getStatusCode();
		m_strReasonPhrase = packet.getReasonPhrase();

		// The CFL_Asynch header goes to parseCFLAsynch before the body is parsed.
		String strHead = packet.getHeadWithStr("CFL_Asynch");
		parseCFLAsynch(strHead);
		try {
			// Turning the body back into bytes with ISO-8859-1 and decoding them as UTF-8 recovers
			// multibyte text that was read one byte per character.
			String strTemp = new String(packet.getBody().getBytes("ISO-8859-1"),
					"utf-8");
			String contentEncoding = packet.getHeadWithStr("Content-Base");
			// A Content-Base header equal to zip marks the body as compressed, so it is unpacked
			// before parsing.
			if ("zip".equals(contentEncoding)) {// 解压
				strTemp = StringUtilty.decodZipData(strTemp, "utf-8");
			}
			parsePDU(strTemp);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Returns true even when the charset step throws and parsing is skipped.
		return true;
	}

	@Override
	public int getStatusCode() {
		// Falls back to 0 when the stored code is not numeric, including before deserialize when
		// it is still null.
		int nStatusCode = 0;
		try {
			nStatusCode = Integer.valueOf(m_strStatusCode);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return nStatusCode;
	}

	@Override
	public void setStatusCode(int nStatusCode) {
		// Stores the code as plain decimal text, the form getStatusCode parses back.
		m_strStatusCode = String.format("%1$d", nStatusCode);
	}

	@Override
	public String getReasonPhrase() {
		return m_strReasonPhrase;
	}

	@Override
	public void setReasonPhrase(String strReasonPhrase) {
		m_strReasonPhrase = strReasonPhrase;
	}

	public class UnitNodes {
		private Map<String, String> m_mapUnitNodesAttr = null;

		public UnitNodes() {
			m_mapUnitNodesAttr = new HashMap<String, String>();
		}

	}
}
