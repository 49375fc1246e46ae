package com.zendetro.ubap.io;

import com.zendetro.ubap.util.UbapConstants;

import java.util.Map;

import org.CyroNo.zkclient.ZkClient;

/**
 * 最小负载策略：选取 zookeeper 中登记的负载最轻的数据接收节点
 */
public class MinloadLoadBalance implements LoadBalance {

	@SuppressWarnings("unchecked")
	@Override
	public String select() {
		//数据接收节点登记在 UBAP_DC_NODES_ROOT 节点中："ip:port" 到负载的映射
		ZkClient zkClient = new ZkClient(UbapConstants.properties.getProperty("UBAP_ZOOKEEPER_SERVER"));
		String nodesRoot = UbapConstants.properties.getProperty("UBAP_DC_NODES_ROOT");
		Map<String, Integer> nodes = zkClient.exists(nodesRoot) ? (Map<String, Integer>) zkClient.readData(nodesRoot) : null;
		zkClient.close();

		String server = null;
		if (nodes != null) {
			for (Map.Entry<String, Integer> node : nodes.entrySet()) {
				if (server == null || node.getValue() < nodes.get(server)) {
					server = node.getKey();
				}
			}
		}
		return server;
	}
}
