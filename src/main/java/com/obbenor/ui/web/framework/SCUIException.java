package com.obbenor.ui.web.framework;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unchecked framework exception carrying named attributes that describe the failure.
 */
public class SCUIException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public SCUIException(String message) {
		super(message);
	}

	public SCUIException(String message, Throwable cause) {
		super(message, cause);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/**
	 * The message followed by the attributes, e.g. {@code Invalid page size [Parameter Name=PageSize]}.
	 */
	public String getExceptionString() {
		StringBuilder sb = new StringBuilder(String.valueOf(getMessage()));
		if (!attributes.isEmpty()) {
			sb.append(' ').append('[');
			String sep = "";
			for (Map.Entry<String, String> e : attributes.entrySet()) {
				sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
				sep = ", ";
			}
			sb.append(']');
		}
		return sb.toString();
	}
}
