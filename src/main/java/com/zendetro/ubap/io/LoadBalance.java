package com.zendetro.ubap.io;

/**
 * 数据接收节点的负载均衡策略
 */
public interface LoadBalance {

	/**
	 * 选出一个待连接的数据接收节点
	 * @return 节点信息 "ip:port"，没有可用节点时为null
	 */
	public String select();
}
