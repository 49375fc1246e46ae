/*
 * Holds the result of one STUN lookup; the fields are package-private so that StunClient fills
 * them and other code reads them through the getters.
 */
package com.zendetro.stun;

/**
 * STUN 探测结果：本机地址与端口，以及 STUN 服务器看到的外网(映射)地址与端口；应答中没有映射地址时外网地址为空串
 */
public class DiscoveryInfo {
	String localIpAddress = "";
	int localPort;
	String publicIpAddress = "";
	int publicPort;

	public String getLocalIpAddress() {
		return localIpAddress;
	}

	public int getLocalPort() {
		return localPort;
	}

	public String getPublicIpAddress() {
		return publicIpAddress;
	}

	public int getPublicPort() {
		return publicPort;
	}
}
