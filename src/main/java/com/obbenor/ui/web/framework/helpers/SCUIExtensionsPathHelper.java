/*
 * Finds, per application, the path based extension provider and asks it whether path based
 * extensions are on and what the current path identifier is. The provider is created once per
 * application id from the class named by the context parameter and cached, a missing one cached as
 * null, so both public methods share one lookup.
 */
package com.obbenor.ui.web.framework.helpers;

import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUIExtensionsPathProvider;
import com.obbenor.ui.web.framework.utils.SCUIUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * The path based extension provider of each application, named by the context parameter
 * scui-extensions-path-provider; without one, path based extensions are off.
 */
public class SCUIExtensionsPathHelper {

	/**
	 * Application id to provider; it may hold null, which still counts as looked up. It is touched
	 * only inside the synchronized getter.
	 */
	private static final Map<String, ISCUIExtensionsPathProvider> providerMap = new HashMap<String, ISCUIExtensionsPathProvider>();

	public static boolean isPathBasedExtnEnabled(SCUIContext uiContext) {
		ISCUIExtensionsPathProvider provider = getExtensionsPathProvider(uiContext.getServletContext());
		return provider != null && provider.isPathBasedExtnEnabled();
	}

	/**
	 * The current path identifier, or null when path based extensions are off.
	 */
	public static String getExtnPathIdentifier(SCUIContext uiContext) {
		if (!isPathBasedExtnEnabled(uiContext)) {
			return null;
		}
		return getExtensionsPathProvider(uiContext.getServletContext()).getExtnPathIdentifier(uiContext);
	}

	private static synchronized ISCUIExtensionsPathProvider getExtensionsPathProvider(ServletContext servletContext) {
		String applicationId = SCUIUtils.getApplicationId(servletContext);
		if (providerMap.containsKey(applicationId)) {
			return providerMap.get(applicationId);
		}
		String className = servletContext.getInitParameter("scui-extensions-path-provider");
		ISCUIExtensionsPathProvider provider = null;
		if (!SCUIUtils.isVoid(className)) {
			try {
				// Needs a public no-argument constructor; a failure is thrown before anything is
				// cached, so the next call tries again.
				provider = (ISCUIExtensionsPathProvider) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new SCUIException("Unable to initialize extensions path provider - " + className, e);
			}
		}
		providerMap.put(applicationId, provider);
		return provider;
	}
}
