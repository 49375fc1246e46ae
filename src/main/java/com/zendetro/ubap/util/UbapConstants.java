package com.zendetro.ubap.util;

import java.util.Properties;

/**
 * UBAP 常量
 */
public class UbapConstants {

	/** res/raw/ubap.properties 中的配置，由 UbapAgent.loadProperties 加载 */
	public static Properties properties = new Properties();
}
