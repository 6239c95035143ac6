package com.obbenor.ui.web.framework;

/**
 * A UI theme, by name.
 */
public class SCUITheme {

	private final String name;

	public SCUITheme(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
