package com.zendetro.ubap.io;

import com.zendetro.ubap.util.UbapConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.CyroNo.zkclient.ZkClient;

/**
 * 轮询策略：依次选取 zookeeper 中登记的数据接收节点
 */
public class RoundRobinLoadBalance implements LoadBalance {

	/** 下一次选取的位置，各实例共用 */
	private static int position = 0;

	@SuppressWarnings("unchecked")
	@Override
	public String select() {
		//数据接收节点登记在 UBAP_DC_NODES_ROOT 节点中："ip:port" 到负载的映射
		ZkClient zkClient = new ZkClient(UbapConstants.properties.getProperty("UBAP_ZOOKEEPER_SERVER"));
		String nodesRoot = UbapConstants.properties.getProperty("UBAP_DC_NODES_ROOT");
		Map<String, Integer> nodes = zkClient.exists(nodesRoot) ? (Map<String, Integer>) zkClient.readData(nodesRoot) : null;
		zkClient.close();

		if (nodes == null || nodes.isEmpty()) {
			return null;
		}
		List<String> servers = new ArrayList<String>(new TreeMap<String, Integer>(nodes).keySet());
		synchronized (RoundRobinLoadBalance.class) {
			String server = servers.get(position % servers.size());
			position = (position + 1) % servers.size();
			return server;
		}
	}
}
