/*
 * Returns the key of LoadBalance.nodes() with the smallest value, keeping the first one met on
 * ties; a null or empty map gives null.
 */
package com.zendetro.ubap.io;

import java.util.Map;

/**
 * 最小负载策略：选取 zookeeper 中登记的负载最轻的数据接收节点
 */
public class MinloadLoadBalance implements LoadBalance {

	@Override
	public String select() {
		Map<String, Integer> nodes = LoadBalance.nodes();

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
