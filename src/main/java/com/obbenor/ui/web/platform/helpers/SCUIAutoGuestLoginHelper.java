/*
 * Finds the auto guest login provider for each web application and caches it in a static map keyed
 * by application id. The provider's class name comes from the "scui-auto-guest-login-provider"
 * servlet context init parameter, and the class is created by reflection the first time the
 * application asks for it. Each public getter checks the map and loads on a miss. A load stores
 * either the new instance or null, so later calls are answered from the map. A session listener is
 * registered when the class initializes, and it passes each destroyed session to the provider
 * cached for that session's application.
 */
package com.obbenor.ui.web.platform.helpers;

import com.ibm.sterling.G11N;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUISessionAware;
import com.obbenor.ui.web.framework.listeners.SCUISessionListener;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.obbenor.ui.web.platform.extensions.ISCUIAutoGuestLoginProvider;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogLevel;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionEvent;

public class SCUIAutoGuestLoginHelper {

	private static YFCLogCategory logger = YFCLogCategory.instance(SCUIAutoGuestLoginHelper.class);

	/**
	 * Passes a destroyed session to its application's provider. It uses the String lookup, which
	 * never loads, so an application whose provider was never resolved is not notified.
	 */
	private static ISCUISessionAware sessionAware = new ISCUISessionAware() {
		public void sessionDestroyed(HttpSessionEvent sessionEvent) {
			ISCUIAutoGuestLoginProvider autoGuestLoginProvider = getAutoGuestLoginProvider(SCUIUtils
					.getApplicationId(sessionEvent.getSession()));
			if (autoGuestLoginProvider != null)
				autoGuestLoginProvider.sessionDestroyed(sessionEvent);
		}
	};

	static {
		// Runs once, at class initialization, so the callback is registered at the first use of
		// this helper and not at application start.
		SCUISessionListener.addListener(sessionAware);
	}

	/**
	 * Maps application id to provider. A key mapped to null means the parameter was read and found
	 * void. An absent key means nothing has been loaded yet, and a getter will load. The accessors
	 * guard it with the class lock.
	 */
	private static HashMap autoGuestLoginProviderMap = new HashMap();

	/**
	 * Reads the parameter, creates the class through its no-arg constructor and caches the result.
	 * The method is not synchronized itself, so a direct call replaces whatever entry is cached
	 * for the application.
	 */
	public static ISCUIAutoGuestLoginProvider loadAutoGuestLoginProvider(ServletContext servletContext) {
		try {
			String autoGuestLoginProviderClassName = servletContext.getInitParameter("scui-auto-guest-login-provider");

			// Caching null here stops the getters from retrying the load for this application.
			if (SCUIUtils.isVoid(autoGuestLoginProviderClassName)) {
				setAutoGuestLoginProvider(servletContext, null);
				return null;
			}

			// The one-argument Class.forName resolves through this helper's class loader, so the
			// provider class must be visible to it.
			Class autoGuestLoginProviderClass = Class.forName(autoGuestLoginProviderClassName);
			// A class that does not implement the provider interface fails this cast with
			// ClassCastException, which is handled below.
			ISCUIAutoGuestLoginProvider appAutoGuestLoginProvider = (ISCUIAutoGuestLoginProvider) autoGuestLoginProviderClass
					.newInstance();
			setAutoGuestLoginProvider(servletContext, appAutoGuestLoginProvider);
			return appAutoGuestLoginProvider;
		} catch (ClassNotFoundException e) {
			if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
				logger.error(G11N.getString("resources/afc",
						"SCUIAutoGuestLoginHelper: Class not Found Exception while initializing auto guest login provider"));
				logger.error(G11N.getString("resources/afc", "SCUIAutoGuestLoginHelper: Throwing Exception"));

			}
			// Nothing was stored for the application, so the next getter call tries the load again
			// and fails the same way until the configuration changes.
			throw new SCUIException("Class not Found Exception while initializing auto guest login provider");
		} catch (InstantiationException e) {
			if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
				logger.error(G11N.getString("resources/afc",
						"SCUIAutoGuestLoginHelper: Instantiation Exception while initializing auto guest login provider"));
				logger.error(G11N.getString("resources/afc", "SCUIAutoGuestLoginHelper: Throwing Exception"));

			}
			throw new SCUIException("Instantiation Exception while initializing auto guest login provider");
		} catch (IllegalAccessException e) {
			if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
				logger.error(G11N.getString("resources/afc",
						"SCUIAutoGuestLoginHelper: Illegal Access Exception while initializing auto guest login provider"));
				logger.error(G11N.getString("resources/afc", "SCUIAutoGuestLoginHelper: Throwing Exception"));

			}
			throw new SCUIException("Illegal Access Exception while initializing auto guest login provider");
		} catch (ClassCastException e) {
			if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
				logger.error(G11N.getString("resources/afc",
						"SCUIAutoGuestLoginHelper: Class Cast Exception while initializing auto guest login provider"));
				logger.error(G11N.getString("resources/afc", "SCUIAutoGuestLoginHelper: Throwing Exception"));

			}
			throw new SCUIException(G11N.getString("resources/afc",
					"Class Cast Exception while initializing auto guest login provider"));
		}
	}

	/**
	 * Takes the key from the servlet context, so loads and lookups for one application share the
	 * same key.
	 */
	private static void setAutoGuestLoginProvider(ServletContext servletContext,
			ISCUIAutoGuestLoginProvider appAutoGuestLoginProvider) {
		setAutoGuestLoginProvider(SCUIUtils.getApplicationId(servletContext), appAutoGuestLoginProvider);
	}

	/**
	 * Uses the same class lock as the getters, so a put never interleaves with their
	 * containsKey/get pairs. Java monitors are reentrant, so calling this from a synchronized
	 * getter does not block.
	 */
	private synchronized static void setAutoGuestLoginProvider(String applicationId,
			ISCUIAutoGuestLoginProvider appAutoGuestLoginProvider) {
		autoGuestLoginProviderMap.put(applicationId, appAutoGuestLoginProvider);
	}

	/**
	 * Takes the application id from the UI context. On a miss it hands off to the ServletContext
	 * overload, which loads, and then reads the map again. Example: the first call for application
	 * A finds no key, stores provider P (or null) and returns it; later calls return that entry
	 * without reading the init parameters.
	 */
	public synchronized static ISCUIAutoGuestLoginProvider getAutoGuestLoginProvider(SCUIContext uiContext) {
		String applicationId = SCUIUtils.getApplicationId(uiContext);
		if (!autoGuestLoginProviderMap.containsKey(applicationId)) {
			getAutoGuestLoginProvider(uiContext.getServletContext());
		}
		return (ISCUIAutoGuestLoginProvider) autoGuestLoginProviderMap.get(applicationId);
	}

	/**
	 * The class lock is held across the load, so when two first calls race for one application
	 * only one instantiates the provider; the other finds the key already present.
	 */
	public synchronized static ISCUIAutoGuestLoginProvider getAutoGuestLoginProvider(ServletContext servletContext) {
		if (!autoGuestLoginProviderMap.containsKey(SCUIUtils.getApplicationId(servletContext))) {
			loadAutoGuestLoginProvider(servletContext);
		}
		return (ISCUIAutoGuestLoginProvider) autoGuestLoginProviderMap.get(SCUIUtils
				.getApplicationId(servletContext));
	}

	/**
	 * Plain map read. It returns null both for an application that was never loaded and for one
	 * with no provider configured.
	 */
	public synchronized static ISCUIAutoGuestLoginProvider getAutoGuestLoginProvider(String applicationId) {
		return (ISCUIAutoGuestLoginProvider) autoGuestLoginProviderMap.get(applicationId);
	}

}
