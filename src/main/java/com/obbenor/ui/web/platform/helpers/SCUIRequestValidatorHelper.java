/*
 * Builds and caches, per web application, the set of request validators named by every servlet
 * context init parameter whose name starts with "scui-request-validator". Each class is
 * instantiated by reflection and initialized with the servlet context before joining the set. The
 * set is stored in a static map under the application id, and the getters load it only when the id
 * is absent. A session listener registered at class initialization passes session destruction to
 * every validator cached for the session's application.
 */
package com.obbenor.ui.web.platform.helpers;

import com.ibm.sterling.G11N;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUISessionAware;
import com.obbenor.ui.web.framework.listeners.SCUISessionListener;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.obbenor.ui.web.platform.extensions.ISCUIRequestValidator;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogLevel;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionEvent;

public class SCUIRequestValidatorHelper {

	private static final YFCLogCategory logger = YFCLogCategory.instance(SCUIRequestValidatorHelper.class);

	// Add the session listener
	private static ISCUISessionAware sessionAware = new ISCUISessionAware() {
		// Uses the private String lookup, which never loads. It returns early if the application
		// was never loaded or its set is empty.
		public void sessionDestroyed(HttpSessionEvent sessionEvent) {
			// Now get the request validators for this application and notify
			// each of them.
			HashSet requestValidatorSet = getRequestValidators(SCUIUtils.getApplicationId(sessionEvent.getSession()));
			if (requestValidatorSet == null || requestValidatorSet.size() == 0)
				return;
			// HashSet iteration order is unspecified. An exception from one validator ends the
			// loop, so the remaining validators are not notified.
			for (Iterator it = requestValidatorSet.iterator(); it.hasNext();) {
				ISCUIRequestValidator requestValidator = (ISCUIRequestValidator) it.next();
				requestValidator.sessionDestroyed(sessionEvent);
			}
		}
	};
	static {
		// Registers the callback once, at class initialization.
		SCUISessionListener.addListener(sessionAware);
	}

	/**
	 * Maps application id to a HashSet of validators. An empty set is cached when no parameter
	 * matches, so the key's presence, not the set's size, marks an application as loaded.
	 */
	private static HashMap requestValidatorsMap = new HashMap();

	/**
	 * The set is built locally and stored only after every matching parameter has been processed.
	 */
	public static HashSet loadRequestValidators(ServletContext servletContext) {
		try {
			HashSet requestValidatorsSet = new HashSet();
			Enumeration e = servletContext.getInitParameterNames();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				// Case-sensitive prefix test, so any suffix matches. For example,
				// "scui-request-validator", "scui-request-validator-audit" and
				// "scui-request-validator2" each add one validator.
				if (name.startsWith("scui-request-validator")) {

					String requestValidatorClassName = servletContext.getInitParameter(name);

					// Each value must be a fully qualified class name visible to this helper's
					// class loader, with an accessible no-arg constructor.
					Class requestValidatorClass = Class.forName(requestValidatorClassName);
					ISCUIRequestValidator appRequestValidator = (ISCUIRequestValidator) requestValidatorClass
							.newInstance();

					if (appRequestValidator != null) {
						// init runs before the validator is added, so every cached validator has
						// already received the servlet context.
						appRequestValidator.init(servletContext);

						// Set membership uses the validator's equals and hashCode. With Object's
						// identity defaults, two parameters naming the same class yield two
						// entries.
						requestValidatorsSet.add(appRequestValidator);
					}
				}
			}

			// Reached only when every class loaded. An exception on any parameter leaves the map
			// unchanged, and the next getter call rescans all parameters.
			setRequestValidator(servletContext, requestValidatorsSet);
			return requestValidatorsSet;
		} catch (ClassNotFoundException e) {
			if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
				logger.error(G11N.getString("resources/afc",
						"SCUIRequestValidatorHelper: Class not Found Exception while initializing request validators"));
				logger.error(G11N.getString("resources/afc", "SCUIRequestValidatorHelper: Throwing Exception"));

			}
			// Nothing is cached on failure, so the scan repeats on the next lookup for this
			// application.
			throw new SCUIException("Class not Found Exception while initializing request validators");
		} catch (InstantiationException e) {
			if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
				logger.error(G11N.getString("resources/afc",
						"SCUIRequestValidatorHelper: Instantiation Exception while initializing request validators"));
				logger.error(G11N.getString("resources/afc", "SCUIRequestValidatorHelper: Throwing Exception"));

			}
			throw new SCUIException("Instantiation Exception while initializing request validators");
		} catch (IllegalAccessException e) {
			if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
				logger.error(G11N.getString("resources/afc",
						"SCUIRequestValidatorHelper: Illegal Access Exception while initializing request validators"));
				logger.error(G11N.getString("resources/afc", "SCUIRequestValidatorHelper: Throwing Exception"));

			}
			throw new SCUIException("Illegal Access Exception while initializing request validators");
		} catch (ClassCastException e) {
			if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
				logger.error(G11N.getString("resources/afc",
						"SCUIRequestValidatorHelper: Class Cast Exception while initializing request validators"));
				logger.error(G11N.getString("resources/afc", "SCUIRequestValidatorHelper: Throwing Exception"));

			}
			throw new SCUIException("Class Cast Exception while initializing request validators");
		}
	}

	/**
	 * Derives the key from the servlet context, the same way the getters do.
	 */
	private static void setRequestValidator(ServletContext servletContext, HashSet requestValidatorsSet) {
		setRequestValidator(SCUIUtils.getApplicationId(servletContext), requestValidatorsSet);
	}
	
	/**
	 * Holds the class lock like the getters, and re-enters it when called from inside them.
	 */
	private synchronized static void setRequestValidator(String applicationId, HashSet requestValidatorsSet) {
		requestValidatorsMap.put(applicationId, requestValidatorsSet);
	}

	/**
	 * On a miss it loads through the ServletContext overload, then returns the set stored under
	 * the UI context's application id.
	 */
	public synchronized static HashSet getRequestValidators(SCUIContext uiContext) {
		String applicationId = SCUIUtils.getApplicationId(uiContext);
		if ( ! requestValidatorsMap.containsKey(applicationId) ) {
			getRequestValidators(uiContext.getServletContext());
		}
		return (HashSet) requestValidatorsMap.get(applicationId);
	}

	/**
	 * Never loads. Returns null for an application that has not been loaded.
	 */
	private synchronized static HashSet getRequestValidators(String applicationId) {
		return (HashSet) requestValidatorsMap.get(applicationId);
	}

	/**
	 * Returns the set held in the map itself, not a copy, so callers iterating it share the cached
	 * object. The class lock is held across the check and the load.
	 */
	public synchronized static HashSet getRequestValidators(ServletContext servletContext) {
		if ( ! requestValidatorsMap.containsKey(SCUIUtils.getApplicationId(servletContext)) ) {
			loadRequestValidators(servletContext);
		}
		return (HashSet) requestValidatorsMap.get(SCUIUtils.getApplicationId(servletContext));
	}

}
