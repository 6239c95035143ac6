/*
 * Holds one login page provider per web application in a static map keyed by application id. The
 * provider's class is named by the "scui-login-page-provider" servlet context init parameter and
 * is created by reflection when a getter finds no key for the application. Either the instance or,
 * for a void parameter, null is stored, so each application is read once. A session listener,
 * registered on class initialization, tells the cached provider when one of its application's
 * sessions is destroyed.
 */
package com.obbenor.ui.web.platform.helpers;

import com.ibm.sterling.G11N;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUISessionAware;
import com.obbenor.ui.web.framework.listeners.SCUISessionListener;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.obbenor.ui.web.platform.extensions.ISCUILoginPageProvider;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogLevel;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionEvent;

public class SCUILoginPageHelper {

	private static YFCLogCategory logger = YFCLogCategory.instance(SCUILoginPageHelper.class);

	/**
	 * Looks up the provider with the String overload, which never loads. A session from an
	 * application with no resolved provider is ignored.
	 */
	private static ISCUISessionAware sessionAware = new ISCUISessionAware() {
		public void sessionDestroyed(HttpSessionEvent sessionEvent) {
			ISCUILoginPageProvider loginPageProvider = getLoginPageProvider(SCUIUtils.getApplicationId(sessionEvent
					.getSession()));
			if (loginPageProvider != null)
				loginPageProvider.sessionDestroyed(sessionEvent);
		}
	};

	static {
		// Executes once, when the class is first initialized.
		SCUISessionListener.addListener(sessionAware);
	}

	/**
	 * Maps application id to provider. A null value means "checked, none configured", while a
	 * missing key means "not yet loaded".
	 */
	private static HashMap loginPageProviderMap = new HashMap();

	/**
	 * Loads without taking the class lock itself; the getters call it while holding the lock. A
	 * direct call replaces the cached entry.
	 */
	public static ISCUILoginPageProvider loadLoginPageProvider(ServletContext servletContext) {
		try {
			String loginPageProviderClassName = servletContext.getInitParameter("scui-login-page-provider");

			// Caching null prevents repeated reads of a void parameter.
			if (SCUIUtils.isVoid(loginPageProviderClassName)) {
				setLoginPageProvider(servletContext, null);
				return null;
			}

			// Needs a fully qualified class name visible to this helper's class loader, and an
			// accessible no-arg constructor.
			Class loginPageProviderClass = Class.forName(loginPageProviderClassName);
			// The cast rejects classes that do not implement the login page provider interface.
			ISCUILoginPageProvider appLoginPageProvider = (ISCUILoginPageProvider) loginPageProviderClass
					.newInstance();
			setLoginPageProvider(servletContext, appLoginPageProvider);
			return appLoginPageProvider;
		} catch (ClassNotFoundException e) {
			if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
				logger.error(G11N.getString("resources/afc",
						"SCUILoginPageHelper: Class not Found Exception while initializing request validators"));
				logger.error(G11N.getString("resources/afc", "SCUILoginPageHelper: Throwing Exception"));

			}
			// No entry is stored on failure, so the next lookup for the application retries the
			// load.
			throw new SCUIException("Class not Found Exception while initializing login page provider");
		} catch (InstantiationException e) {
			if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
				logger.error(G11N.getString("resources/afc",
						"SCUILoginPageHelper: Instantiation Exception while initializing login page provider"));
				logger.error(G11N.getString("resources/afc", "SCUILoginPageHelper: Throwing Exception"));

			}
			throw new SCUIException("Instantiation Exception while initializing login page provider");
		} catch (IllegalAccessException e) {
			if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
				logger.error(G11N.getString("resources/afc",
						"SCUILoginPageHelper: Illegal Access Exception while initializing login page provider"));
				logger.error(G11N.getString("resources/afc", "SCUILoginPageHelper: Throwing Exception"));

			}
			throw new SCUIException("Illegal Access Exception while initializing login page provider");
		} catch (ClassCastException e) {
			if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
				logger.error(G11N.getString("resources/afc",
						"SCUILoginPageHelper: Class Cast Exception while initializing login page provider"));
				logger.error(G11N.getString("resources/afc", "SCUILoginPageHelper: Throwing Exception"));

			}
			throw new SCUIException("Class Cast Exception while initializing login page provider");
		}
	}

	/**
	 * Uses the servlet context's application id as the map key, matching the getters.
	 */
	private static void setLoginPageProvider(ServletContext servletContext, ISCUILoginPageProvider appLoginPageProvider) {
		setLoginPageProvider(SCUIUtils.getApplicationId(servletContext), appLoginPageProvider);
	}

	/**
	 * Shares the class lock with the getters, and that lock is reentrant when reached from inside
	 * them.
	 */
	private synchronized static void setLoginPageProvider(String applicationId, ISCUILoginPageProvider appLoginPageProvider) {
		loginPageProviderMap.put(applicationId, appLoginPageProvider);
	}

	/**
	 * On a miss it calls the loader directly rather than through the ServletContext overload. The
	 * class lock is already held, so two first calls for one application cannot both load.
	 */
	public synchronized static ISCUILoginPageProvider getLoginPageProvider(SCUIContext uiContext) {
		String applicationId = SCUIUtils.getApplicationId(uiContext);
		if (!loginPageProviderMap.containsKey(applicationId)) {
			loadLoginPageProvider(uiContext.getServletContext());
		}
		return (ISCUILoginPageProvider) loginPageProviderMap.get(applicationId);
	}

	/**
	 * Checks and loads under the class lock, then reads the entry that the load just stored.
	 */
	public synchronized static ISCUILoginPageProvider getLoginPageProvider(ServletContext servletContext) {
		if (!loginPageProviderMap.containsKey(SCUIUtils.getApplicationId(servletContext))) {
			loadLoginPageProvider(servletContext);
		}
		return (ISCUILoginPageProvider) loginPageProviderMap.get(SCUIUtils.getApplicationId(servletContext));
	}

	/**
	 * Plain read that returns null both before loading and when no provider is configured.
	 */
	public synchronized static ISCUILoginPageProvider getLoginPageProvider(String applicationId) {
		return (ISCUILoginPageProvider) loginPageProviderMap.get(applicationId);
	}

}
