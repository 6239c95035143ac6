/*
 * Keeps one guest user provider per web application, cached in a static map keyed by application
 * id. The provider is named by the "scui-guest-user-provider" servlet context init parameter and
 * is instantiated by reflection on first lookup. The getters load only when the application's key
 * is absent. A void parameter caches null, which also counts as loaded. A session listener
 * registered during class initialization passes session destruction to the cached provider of the
 * session's application.
 */
package com.obbenor.ui.web.platform.helpers;

import com.ibm.sterling.G11N;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUISessionAware;
import com.obbenor.ui.web.framework.listeners.SCUISessionListener;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.obbenor.ui.web.platform.extensions.ISCUIGuestUserProvider;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogLevel;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionEvent;

public class SCUIGuestUserHelper {

	private static YFCLogCategory logger = YFCLogCategory.instance(SCUIGuestUserHelper.class);

	/**
	 * Forwards a destroyed session through the non-loading String lookup. Applications that never
	 * resolved a provider, or that have none configured, are skipped.
	 */
	private static ISCUISessionAware sessionAware = new ISCUISessionAware() {
		public void sessionDestroyed(HttpSessionEvent sessionEvent) {
			ISCUIGuestUserProvider guestUserProvider = getGuestUserProvider(SCUIUtils.getApplicationId(sessionEvent
					.getSession()));
			if (guestUserProvider != null)
				guestUserProvider.sessionDestroyed(sessionEvent);
		}
	};

	static {
		// Registration happens at class initialization, that is, at the first access to this
		// helper.
		SCUISessionListener.addListener(sessionAware);
	}

	/**
	 * Maps application id to provider, possibly null. The presence of a key, not a non-null value,
	 * is what stops further loads.
	 */
	private static HashMap guestUserProviderMap = new HashMap();

	/**
	 * Reads the parameter, instantiates the named class and stores it under the application id.
	 * Calling it directly overwrites any cached entry.
	 */
	public static ISCUIGuestUserProvider loadGuestUserProvider(ServletContext servletContext) {
		try {
			String guestUserProviderClassName = servletContext.getInitParameter("scui-guest-user-provider");

			// Null is recorded so a missing or void parameter is looked up once per application,
			// not on every request.
			if (SCUIUtils.isVoid(guestUserProviderClassName)) {
				setGuestUserProvider(servletContext, null);
				return null;
			}

			// The class name must be fully qualified and visible to this helper's class loader.
			// The class needs an accessible no-arg constructor for newInstance.
			Class guestUserProviderClass = Class.forName(guestUserProviderClassName);
			// A class of the wrong type surfaces here as ClassCastException.
			ISCUIGuestUserProvider appGuestUserProvider = (ISCUIGuestUserProvider) guestUserProviderClass
					.newInstance();
			setGuestUserProvider(servletContext, appGuestUserProvider);
			return appGuestUserProvider;
		} catch (ClassNotFoundException e) {
			if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
				logger.error(G11N.getString("resources/afc",
						"SCUIGuestUserHelper: Class not Found Exception while initializing request validators"));
				logger.error(G11N.getString("resources/afc", "SCUIGuestUserHelper: Throwing Exception"));

			}
			// The map is left untouched on failure, so each later getter call for this application
			// retries and throws again.
			throw new SCUIException("Class not Found Exception while initializing guest user provider");
		} catch (InstantiationException e) {
			if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
				logger.error(G11N.getString("resources/afc",
						"SCUIGuestUserHelper: Instantiation Exception while initializing guest user provider"));
				logger.error(G11N.getString("resources/afc", "SCUIGuestUserHelper: Throwing Exception"));

			}
			throw new SCUIException("Instantiation Exception while initializing guest user provider");
		} catch (IllegalAccessException e) {
			if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
				logger.error(G11N.getString("resources/afc",
						"SCUIGuestUserHelper: Illegal Access Exception while initializing guest user provider"));
				logger.error(G11N.getString("resources/afc", "SCUIGuestUserHelper: Throwing Exception"));

			}
			throw new SCUIException("Illegal Access Exception while initializing guest user provider");
		} catch (ClassCastException e) {
			if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
				logger.error(G11N.getString("resources/afc",
						"SCUIGuestUserHelper: Class Cast Exception while initializing guest user provider"));
				logger.error(G11N.getString("resources/afc", "SCUIGuestUserHelper: Throwing Exception"));

			}
			throw new SCUIException("Class Cast Exception while initializing guest user provider");
		}
	}

	/**
	 * Converts the servlet context to its application id, the only key form the map uses.
	 */
	private static void setGuestUserProvider(ServletContext servletContext, ISCUIGuestUserProvider appGuestUserProvider) {
		setGuestUserProvider(SCUIUtils.getApplicationId(servletContext), appGuestUserProvider);
	}

	/**
	 * Synchronized on the class like the getters. Re-entering from a getter that already holds the
	 * lock is allowed.
	 */
	private synchronized static void setGuestUserProvider(String applicationId, ISCUIGuestUserProvider appGuestUserProvider) {
		guestUserProviderMap.put(applicationId, appGuestUserProvider);
	}

	/**
	 * On a miss it loads through the ServletContext overload, then returns the entry stored under
	 * the id taken from the UI context.
	 */
	public synchronized static ISCUIGuestUserProvider getGuestUserProvider(SCUIContext uiContext) {
		String applicationId = SCUIUtils.getApplicationId(uiContext);
		if (!guestUserProviderMap.containsKey(applicationId)) {
			getGuestUserProvider(uiContext.getServletContext());
		}
		return (ISCUIGuestUserProvider) guestUserProviderMap.get(applicationId);
	}

	/**
	 * The class lock is held for the whole check, load and read, so concurrent first lookups for
	 * one application create a single provider.
	 */
	public synchronized static ISCUIGuestUserProvider getGuestUserProvider(ServletContext servletContext) {
		if (!guestUserProviderMap.containsKey(SCUIUtils.getApplicationId(servletContext))) {
			loadGuestUserProvider(servletContext);
		}
		return (ISCUIGuestUserProvider) guestUserProviderMap.get(SCUIUtils.getApplicationId(servletContext));
	}

	/**
	 * Never loads. Null here may mean either never loaded or no provider configured.
	 */
	public synchronized static ISCUIGuestUserProvider getGuestUserProvider(String applicationId) {
		return (ISCUIGuestUserProvider) guestUserProviderMap.get(applicationId);
	}

}
