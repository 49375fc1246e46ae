/*
 * Strategy for choosing a data receiving node; nodes reads the map of registered nodes from
 * ZooKeeper, opening a new client on each call and closing it before returning.
 */
package com.zendetro.ubap.io;

import com.zendetro.ubap.util.UbapConstants;

import java.util.Map;

import org.I0Itec.zkclient.ZkClient;

/**
 * 数据接收节点的负载均衡策略
 */
public interface LoadBalance {

	/**
	 * 选出一个待连接的数据接收节点
	 * @return 节点信息 "ip:port"，没有可用节点时为null
	 */
	public String select();

	/**
	 * 读取 zookeeper 中登记的数据接收节点
	 * @return 登记在 UBAP_DC_NODES_ROOT 节点中的 "ip:port" 到负载的映射，未登记时为null
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Integer> nodes() {
		ZkClient zkClient = new ZkClient(UbapConstants.properties.getProperty("UBAP_ZOOKEEPER_SERVER"));
		String nodesRoot = UbapConstants.properties.getProperty("UBAP_DC_NODES_ROOT");
		// When the root path is missing, the result is null rather than an empty map.
		Map<String, Integer> nodes = zkClient.exists(nodesRoot) ? (Map<String, Integer>) zkClient.readData(nodesRoot) : null;
		zkClient.close();
		return nodes;
	}
}
