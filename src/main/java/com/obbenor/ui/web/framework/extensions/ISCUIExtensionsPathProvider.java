package com.obbenor.ui.web.framework.extensions;

import com.obbenor.ui.web.framework.context.SCUIContext;

import java.util.HashMap;

/**
 * Path based extensions, named by the context parameter scui-extensions-path-provider.
 */
public interface ISCUIExtensionsPathProvider {

	public boolean isPathBasedExtnEnabled();

	public String getExtnPathIdentifier(SCUIContext uiContext);

	/**
	 * Maps each path identifier to its parent identifier.
	 */
	public HashMap<String, String> getExtnPathIdentifierHierarchy(String extnPathIdentifier, SCUIContext uiContext);
}
