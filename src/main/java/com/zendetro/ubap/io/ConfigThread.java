/*
 * Runs five UbapAgent setup calls in a fixed sequence on its own thread, away from the caller's
 * thread.
 */
package com.zendetro.ubap.io;

import com.zendetro.ubap.UbapAgent;

/**
 * 配置线程，通用初始化在其中进行
 * 
 */
public class ConfigThread extends Thread {
	@Override
	public void run() {
		UbapAgent.getCityInfo();
		UbapAgent.collectOpenInfo();
		UbapAgent.collectFirstUseInfo();
		UbapAgent.openEventTrace();
		UbapAgent.getConfig();
	}
}
