// Stand-in for the backend platform's YFCException (outside code not served by any registry).
package com.pelmevel.yfc.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The platform's unchecked error, carrying named attributes beside its message.
 */
public class YFCException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public YFCException(String message) {
		super(message);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/**
	 * The value set for the name, or null.
	 */
	public String getAttribute(String name) {
		return attributes.get(name);
	}
}
