package com.obbenor.ui.web.framework.extensibility;

/**
 * The screen extensions of an application, known to the client by their hash.
 */
public class SCUIExtensionContainer {

	private final String hash;

	public SCUIExtensionContainer(String hash) {
		this.hash = hash;
	}

	public String getHash() {
		return hash;
	}
}
