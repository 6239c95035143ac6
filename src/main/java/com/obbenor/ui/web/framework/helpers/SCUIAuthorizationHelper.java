/*
 * Keeps one authorization provider per application id, created on first use from the class named
 * by the servlet context init parameter scui-authorization-provider and held in a static map.
 * getPermission and hasPermission look the provider up. When it is absent they load it through the
 * synchronized initializeAuthorizationProvider, then delegate to it and time the call at debug
 * level. Loading ends in setAuthorizationProvider, which calls init on the provider and refuses a
 * second provider for the same application id. Loading this class also subscribes two listeners
 * that forward session destruction and session user changes to the affected application's
 * provider, if one is stored.
 */
package com.obbenor.ui.web.framework.helpers;

import com.obbenor.ui.logging.SCUILoggerHelper;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUIAuthorizationProvider;
import com.obbenor.ui.web.framework.extensions.ISCUIResourcePermission;
import com.obbenor.ui.web.framework.extensions.ISCUISessionAware;
import com.obbenor.ui.web.framework.extensions.ISCUISessionUserChangeAware;
import com.obbenor.ui.web.framework.listeners.SCUISessionListener;
import com.obbenor.ui.web.framework.listeners.SCUISessionUserChangeListener;
import com.obbenor.ui.web.framework.utils.SCUIUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionEvent;

import org.slf4j.Logger;

public class SCUIAuthorizationHelper {

	/**
	 * The provider returned by the lookup can be assigned to ISCUISessionAware, so the provider
	 * type is itself session-aware. Sessions of applications with no stored provider are ignored.
	 */
	private static ISCUISessionAware sessionAware = new ISCUISessionAware() {

		@Override
		public void sessionDestroyed(HttpSessionEvent sessionEvent) {
			ISCUISessionAware authorizationProvider = getAuthorizationProvider(SCUIUtils.getApplicationId(sessionEvent.getSession()));
			if(authorizationProvider != null){
				authorizationProvider.sessionDestroyed(sessionEvent);
			}

		}
	};

	/**
	 * Forwards the old and new user to the provider of the context's application. Applications
	 * whose provider has not been loaded yet are skipped.
	 */
	private static ISCUISessionUserChangeAware sessionUserChangeAware= new ISCUISessionUserChangeAware() {

		@Override
		public void handleSessionUserChange(String oldUser, String newUser,
				SCUIContext uiContext) {
			ISCUISessionUserChangeAware authorizationProvider = getAuthorizationProvider(SCUIUtils.getApplicationId(uiContext));
			if(authorizationProvider != null){
				authorizationProvider.handleSessionUserChange(oldUser, newUser, uiContext);
			}
		}
	};

	static {
		// Static initializers run in textual order, so both listener fields above are already
		// assigned here. Moving this block above them would pass null to addListener.
		SCUISessionListener.addListener(sessionAware);
		SCUISessionUserChangeListener.addListener(sessionUserChangeAware);
	}

	/**
	 * Maps application id to provider. It is a plain HashMap, so reads and writes go through the
	 * synchronized static getter and setter, which share the class lock.
	 */
	private static Map authorizationProviderMap = new HashMap();
	
	public static ISCUIAuthorizationProvider getAuthorizationProvider(SCUIContext uiContext) {
		return getAuthorizationProvider(uiContext.getServletContext());
	}
	
	public static ISCUIAuthorizationProvider getAuthorizationProvider(ServletContext servletContext) {
		return getAuthorizationProvider(SCUIUtils.getApplicationId(servletContext));
	}
	
	/**
	 * Returns null when nothing has been stored for the id, which callers treat as not loaded yet.
	 */
	private synchronized static ISCUIAuthorizationProvider getAuthorizationProvider(String applicationId) {
			return (ISCUIAuthorizationProvider)authorizationProviderMap.get(applicationId);
	}
	
	public static ISCUIResourcePermission getPermission(SCUIContext uiContext, String resourceId) {
		Logger logger = SCUILoggerHelper.getLogger(SCUIAuthorizationHelper.class);
		if(logger.isDebugEnabled()){logger.debug("SCUIAuthorizationHelper.getPermission: Entering");}
		Logger timerLogger = SCUILoggerHelper.getLogger(SCUIAuthorizationHelper.class);
		long endTimeInMilliSecs = 0;
		long startTimeInMilliSecs = new java.util.Date().getTime();

		// Fast path: the lock is held only for the lookup, and the slower load runs only when the
		// map has no entry.
		ISCUIAuthorizationProvider appAuthorizationProvider = getAuthorizationProvider(uiContext);
		if ( appAuthorizationProvider == null )
			appAuthorizationProvider = initializeAuthorizationProvider(uiContext);

		// A null here means the scui-authorization-provider init parameter is absent, so there is
		// no permission object to return and no timing is logged.
		if ( appAuthorizationProvider == null ) {
			return null;
		}

		ISCUIResourcePermission resourcePermission = appAuthorizationProvider.getPermission(uiContext, resourceId);
		endTimeInMilliSecs = new java.util.Date().getTime();
		// The elapsed time is end minus start in wall-clock milliseconds. For example, start 1000
		// and end 1012 log "End time:12milliseconds".
		if(timerLogger.isDebugEnabled()){timerLogger.debug("SCUIAuthorizationHelper.getPermission End time:" + (endTimeInMilliSecs- startTimeInMilliSecs) + "milliseconds");}
		if(logger.isDebugEnabled()){logger.debug("SCUIAuthorizationHelper.getPermission: Exiting");}
		return resourcePermission;
	}
	
	public static boolean hasPermission(SCUIContext uiContext, String resourceId) {
		// Defaults to true, so an application without a configured provider is granted every
		// resource.
		boolean hasPermission = true;
		Logger logger = SCUILoggerHelper.getLogger(SCUIAuthorizationHelper.class);
		if(logger.isDebugEnabled()){logger.debug("SCUIAuthorizationHelper.hasPermission: Entering");}
		Logger timerLogger = SCUILoggerHelper.getLogger(SCUIAuthorizationHelper.class);
		long endTimeInMilliSecs = 0;
		long startTimeInMilliSecs = new java.util.Date().getTime();
		
		ISCUIAuthorizationProvider appAuthorizationProvider = getAuthorizationProvider(uiContext);
		if ( appAuthorizationProvider == null )
			appAuthorizationProvider = initializeAuthorizationProvider(uiContext);

		if ( appAuthorizationProvider == null ) {
			endTimeInMilliSecs = new java.util.Date().getTime();
			if(timerLogger.isDebugEnabled()){timerLogger.debug("SCUIAuthorizationHelper.hasPermission End time:" + (endTimeInMilliSecs- startTimeInMilliSecs) + "milliseconds");}
			if(logger.isDebugEnabled()){logger.debug("SCUIAuthorizationHelper.hasPermission: Exiting");}
			return hasPermission;
		}

		hasPermission = appAuthorizationProvider.hasPermission(uiContext, resourceId);
		endTimeInMilliSecs = new java.util.Date().getTime();
		if(timerLogger.isDebugEnabled()){timerLogger.debug("SCUIAuthorizationHelper.hasPermission End time:" + (endTimeInMilliSecs- startTimeInMilliSecs) + "milliseconds");}
		if(logger.isDebugEnabled()){logger.debug("SCUIAuthorizationHelper.hasPermission: Exiting");}
		return hasPermission;
	}
	
	/**
	 * Re-checks under the class lock so that two threads missing the provider at the same moment
	 * load it only once. Without the re-check, the second load would reach
	 * setAuthorizationProvider and throw "AuthorizationProvider already set".
	 */
	private synchronized static ISCUIAuthorizationProvider initializeAuthorizationProvider(SCUIContext uiContext) {
		ISCUIAuthorizationProvider appAuthorizationProvider = getAuthorizationProvider(uiContext);
		if ( appAuthorizationProvider != null )
			return appAuthorizationProvider;
		
		return loadAuthorizationProvider(uiContext);
	}
	
	
	public static ISCUIAuthorizationProvider loadAuthorizationProvider(SCUIContext uiContext){
		return loadAuthorizationProvider(uiContext.getServletContext());
	}
	
	/**
	 * Instantiates the configured class through its no-argument constructor and stores it. Calling
	 * this again for an application that already has a provider throws from
	 * setAuthorizationProvider. A missing init parameter returns null and stores nothing, so the
	 * next request tries again.
	 */
	public static ISCUIAuthorizationProvider loadAuthorizationProvider(ServletContext servletContext){
		Logger logger = SCUILoggerHelper.getLogger(SCUIAuthorizationHelper.class);
		String authProviderClassName = servletContext.getInitParameter("scui-authorization-provider");
		if(authProviderClassName==null){
			return null;
		}
		try {
			Class authProviderClass=Class.forName(authProviderClassName);
			ISCUIAuthorizationProvider appAuthorizationProvider=(ISCUIAuthorizationProvider)authProviderClass.newInstance();
			setAuthorizationProvider(servletContext, appAuthorizationProvider);
			return appAuthorizationProvider;

				
		} catch (ClassNotFoundException e) {
			// Each reflective failure becomes an SCUIException with a fixed message, and the
			// caught exception is not passed to it.
			SCUIException uiException = new SCUIException("Class not Found Exception while initializing authorization provider");
			if(logger.isErrorEnabled()){
				logger.error("SCUIAuthorizationHelper: Class not Found Exception while initializing authorization provider");
				logger.error("SCUIAuthorizationHelper: Throwing Exception");
			}
			throw uiException;
		} catch (InstantiationException e) {
			SCUIException uiException = new SCUIException("Instantiation Exception while initializing authorization provider");
			if(logger.isErrorEnabled()){
				logger.error("SCUIAuthorizationHelper: Instantiation Exception while initializing authorization provider");
				logger.error("SCUIAuthorizationHelper: Throwing Exception");
			}
			throw uiException;
		} catch (IllegalAccessException e) {
			SCUIException uiException = new SCUIException("Illegal Access Exception while initializing authorization provider");
			if(logger.isErrorEnabled()){
				logger.error("SCUIAuthorizationHelper: Illegal Access Exception while initializing authorization provider");
				logger.error("SCUIAuthorizationHelper: Throwing Exception");
			}
			throw uiException;
		} catch (ClassCastException e){
			SCUIException uiException = new SCUIException("Class Cast Exception while initializing authorization provider");
			if(logger.isErrorEnabled()){
				logger.error("SCUIAuthorizationHelper: Class Cast Exception while initializing authorization provider");
				logger.error("SCUIAuthorizationHelper: Throwing Exception");
			}
			throw uiException;
		}
	}
	
	public static void setAuthorizationProvider(SCUIContext uiContext, ISCUIAuthorizationProvider authProvider) {
		setAuthorizationProvider(uiContext.getServletContext(), authProvider);
	}
	
	public static void setAuthorizationProvider(ServletContext servletContext, ISCUIAuthorizationProvider authProvider) {
		setAuthorizationProvider(SCUIUtils.getApplicationId(servletContext), authProvider);
	}
	
	/**
	 * The first provider stored for an application id stays, because no method here removes or
	 * replaces an entry.
	 */
	private synchronized static void setAuthorizationProvider(String applicationId, ISCUIAuthorizationProvider authProvider) {
		Logger logger = SCUILoggerHelper.getLogger(SCUIAuthorizationHelper.class);
		
		if(getAuthorizationProvider(applicationId) != null) {
			if(logger.isErrorEnabled()){
				logger.error("SCUIAuthorizationHelper: AuthorizationProvider already set");
				logger.error("SCUIAuthorizationHelper: Throwing Exception");
			}
			throw new SCUIException("AuthorizationProvider already set");
		}
			// init runs before the put, so if it throws, nothing is stored for this id and a later
			// call can load again.
			authProvider.init();
			authorizationProviderMap.put(applicationId, authProvider);
	}
	

}
