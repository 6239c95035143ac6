package com.obbenor.ui.web.framework.extensibility;

import com.obbenor.ui.web.framework.context.SCUIContext;

/**
 * Screen extension containers of the applications. Nothing registers screen extensions here,
 * so no application has a container.
 */
public class SCUIExtensionHelper {

	private static final SCUIExtensionHelper instance = new SCUIExtensionHelper();

	private SCUIExtensionHelper() {
	}

	public static SCUIExtensionHelper getInstance() {
		return instance;
	}

	/**
	 * The application's container, or null when it has none.
	 */
	public SCUIExtensionContainer getExtensionContainer(SCUIContext uiContext) {
		return null;
	}
}
