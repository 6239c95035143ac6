// Stand-in for the application server framework's property Manager (outside code not served by any registry).
package com.obbenor.woodstock.util.frame;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Named property sets: set "name" is the classpath resource /name.properties, loaded once.
 * A system property of the same name wins over the file's value when a key is read.
 */
public class Manager {

	private static final Map<String, Properties> SETS = new HashMap<String, Properties>();

	public static synchronized Properties getProperties(String name) {
		Properties props = SETS.get(name);
		if (props == null) {
			props = new Properties() {
				private static final long serialVersionUID = 1L;

				@Override
				public String getProperty(String key) {
					String value = System.getProperty(key);
					return value != null ? value : super.getProperty(key);
				}
			};
			InputStream in = Manager.class.getResourceAsStream("/" + name + ".properties");
			if (in != null) {
				try {
					props.load(in);
				} catch (IOException e) {
					throw new IllegalStateException("Cannot read " + name + ".properties", e);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			SETS.put(name, props);
		}
		return props;
	}

	public static String getProperty(String name, String key) {
		return getProperties(name).getProperty(key);
	}

	/**
	 * True for "true" or "Y" in any case; the default when the key is not set.
	 */
	public static boolean getBooleanProperty(String name, String key, boolean defaultValue) {
		String value = getProperty(name, key);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		return "true".equalsIgnoreCase(value.trim()) || "Y".equalsIgnoreCase(value.trim());
	}
}
