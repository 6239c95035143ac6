package com.obbenor.ui.web.framework.listeners;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Session attributes kept across a change of session, by name.
 */
public class SCUISessionChangeData {

	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
