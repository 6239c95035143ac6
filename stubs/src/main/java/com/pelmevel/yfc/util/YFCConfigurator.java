// Stand-in for the backend platform's YFCConfigurator (outside code not served by any registry).
package com.pelmevel.yfc.util;

import com.obbenor.woodstock.util.frame.Manager;

/**
 * The platform's configuration: the "yfs" property set.
 */
public class YFCConfigurator {

	private static final YFCConfigurator INSTANCE = new YFCConfigurator();

	public static YFCConfigurator getInstance() {
		return INSTANCE;
	}

	public String getProperty(String name) {
		return Manager.getProperties("yfs").getProperty(name);
	}

	public String getProperty(String name, String defaultValue) {
		return Manager.getProperties("yfs").getProperty(name, defaultValue);
	}

	/**
	 * True for "true" or "Y" in any case; the default when the property is not set.
	 */
	public boolean getBooleanProperty(String name, boolean defaultValue) {
		String value = getProperty(name);
		if (YFCCommon.isVoid(value)) {
			return defaultValue;
		}
		return "true".equalsIgnoreCase(value.trim()) || "Y".equalsIgnoreCase(value.trim());
	}
}
