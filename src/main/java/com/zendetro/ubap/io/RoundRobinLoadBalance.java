/*
 * Hands out the registered node keys in turn, sorted by key, using one position counter shared by
 * all instances; a null or empty node map gives null.
 */
package com.zendetro.ubap.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 轮询策略：依次选取 zookeeper 中登记的数据接收节点
 */
public class RoundRobinLoadBalance implements LoadBalance {

	/** 下一次选取的位置，各实例共用 */
	private static int position = 0;

	@Override
	public String select() {
		Map<String, Integer> nodes = LoadBalance.nodes();

		if (nodes == null || nodes.isEmpty()) {
			return null;
		}
		List<String> servers = new ArrayList<String>(new TreeMap<String, Integer>(nodes).keySet());
		synchronized (RoundRobinLoadBalance.class) {
			// The modulo covers a shrinking node list: with position 4 and 3 nodes it picks index
			// 1, and position becomes 2.
			String server = servers.get(position % servers.size());
			position = (position + 1) % servers.size();
			return server;
		}
	}
}
