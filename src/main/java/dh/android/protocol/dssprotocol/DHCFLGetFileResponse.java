package dh.android.protocol.dssprotocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entities of a device file (device tree): a device with its attributes, its video channels,
 * alarm inputs and alarm outputs, each child with its own attribute map.
 */
public class DHCFLGetFileResponse {

	public class Device {
		private Map<String, String> m_mapDeviceAttr = new HashMap<String, String>();
		private List<Channel> m_channels = new ArrayList<Channel>();
		private List<Alarm> m_alarms = new ArrayList<Alarm>();
		private List<Alarmout> m_alarmouts = new ArrayList<Alarmout>();

		public Map<String, String> getDeviceAttr() {
			return m_mapDeviceAttr;
		}

		public List<Channel> getChannel() {
			return m_channels;
		}

		public List<Alarm> getAlarm() {
			return m_alarms;
		}

		public List<Alarmout> getAlarmout() {
			return m_alarmouts;
		}
	}

	public class Channel {
		public Map<String, String> m_mapChannelAttr = new HashMap<String, String>();
	}

	// 告警输入
	public class Alarm {
		public Map<String, String> m_mapAlarmAttr = new HashMap<String, String>();
	}

	// 告警输出
	public class Alarmout {
		public Map<String, String> m_mapAlarmoutAttr = new HashMap<String, String>();
	}
}
