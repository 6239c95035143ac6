/*
 * Keeps one localization provider per application id, created from the class named by the
 * scui-localization-provider init parameter and held in a static map. The string and bundle
 * lookups fetch the provider, load it on first use through the synchronized
 * initializeLocalizationProvider, and delegate to it. When no provider is configured, getString
 * and getDBString return the message unchanged and getBundleFor returns null. Each provider stored
 * here is initialised and given the platform bundle before lookups can reach it.
 */
package com.obbenor.ui.web.framework.helpers;

import com.obbenor.ui.logging.SCUILoggerHelper;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUILocalizationProvider;
import com.obbenor.ui.web.framework.utils.SCUIUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.slf4j.Logger;

public class SCUILocalizationHelper {

	/**
	 * Maps application id to provider. It is read and written only inside the synchronized static
	 * getter and setter, which share the class lock.
	 */
	private static Map localizationProviderMap = new HashMap();
	
	public static ISCUILocalizationProvider loadLocalizationProvider(SCUIContext uiContext) {
		return loadLocalizationProvider(uiContext.getServletContext());
	}
	
	/**
	 * Returns null without storing anything when the init parameter is absent, so each later
	 * lookup tries again. Reflective failures are rethrown as SCUIException carrying the class
	 * name, with the caught exception as the cause.
	 */
	public static ISCUILocalizationProvider loadLocalizationProvider(ServletContext servletContext) {
		Logger logger = SCUILoggerHelper.getLogger(SCUILocalizationHelper.class);
		String localizationProviderClassName = servletContext.getInitParameter("scui-localization-provider");
		if(localizationProviderClassName==null){
			return null;
		}
		try {
			Class localizationProviderClass = Class.forName(localizationProviderClassName);
			ISCUILocalizationProvider appLocalizationProvider = (ISCUILocalizationProvider)localizationProviderClass.newInstance();
			setLocalizationProvider(servletContext, appLocalizationProvider);
			return appLocalizationProvider;
		} catch (ClassNotFoundException e) {
			if(logger.isErrorEnabled()){
				logger.error("SCUILocalizationHelper: Unable to locate localization provider class - " + localizationProviderClassName);
				logger.error("SCUILocalizationHelper: Throwing Exception");
			}
			throw new SCUIException("Unable to locate localization provider class - " + localizationProviderClassName, e);
		} catch (InstantiationException e) {
			if(logger.isErrorEnabled()){
				logger.error("SCUILocalizationHelper: Failed to instantiate localization provider class - " + localizationProviderClassName);
				logger.error("SCUILocalizationHelper: Throwing Exception");
			}
			throw new SCUIException("Failed to instantiate localization provider class - " + localizationProviderClassName, e);
		} catch (IllegalAccessException e) {
			if(logger.isErrorEnabled()){
				logger.error("SCUILocalizationHelper: Illegal Access Exception while initializing localization provider class - " + localizationProviderClassName);
				logger.error("SCUILocalizationHelper: Throwing Exception");
			}
			throw new SCUIException("Illegal Access Exception while initializing localization provider class - " + localizationProviderClassName, e);
		} catch (ClassCastException e){
			if(logger.isErrorEnabled()){
				logger.error("SCUILocalizationHelper: Cannot cast " + localizationProviderClassName + " to type ISCUILocalizationProvider");
				logger.error("SCUILocalizationHelper: Throwing Exception");
			}
			throw new SCUIException("Cannot cast " + localizationProviderClassName + " to type " + "ISCUILocalizationProvider", e);
		}
	}
	
	public static void setLocalizationProvider(SCUIContext uiContext, ISCUILocalizationProvider localizationProvider) {
		setLocalizationProvider(uiContext.getServletContext(), localizationProvider);
	}
	
	public static void setLocalizationProvider(ServletContext servletContext, ISCUILocalizationProvider localizationProvider) {
		setLocalizationProvider(SCUIUtils.getApplicationId(servletContext), localizationProvider);
	}
	
 
	/**
	 * Runs init, then registers the platform bundle, then stores the provider. A lookup therefore
	 * never gets this provider before it has that bundle, and if either call throws, nothing is
	 * stored.
	 */
	private synchronized static void setLocalizationProvider(String applicationId, ISCUILocalizationProvider localizationProvider) {

		if(getLocalizationProvider(applicationId) != null) {
		
		}
			localizationProvider.init();
			localizationProvider.registerBundle("resources/scuiplatbundle");
			localizationProviderMap.put(applicationId, localizationProvider);
	}
	
	public static ISCUILocalizationProvider getLocalizationProvider(SCUIContext uiContext) {
		return getLocalizationProvider(uiContext.getServletContext());
	}
	
	public static ISCUILocalizationProvider getLocalizationProvider(ServletContext servletContext) {
		return getLocalizationProvider(SCUIUtils.getApplicationId(servletContext));
	}
	
	private synchronized static ISCUILocalizationProvider getLocalizationProvider(String applicationId) {
			return (ISCUILocalizationProvider)localizationProviderMap.get(applicationId);
	}
	
	public static String getDBString(SCUIContext uiContext, String message) {

		ISCUILocalizationProvider appLocalizationProvider = getLocalizationProvider(uiContext);
		if ( appLocalizationProvider == null )
			appLocalizationProvider = initializeLocalizationProvider(uiContext);

		if ( appLocalizationProvider == null ) {
			// Without a provider the key itself comes back, so the caller gets exactly the message
			// it passed.
			return message;
		}

		return appLocalizationProvider.getDBString(uiContext,message);

	}

	public static String getString(SCUIContext uiContext, String message) {

		ISCUILocalizationProvider appLocalizationProvider = getLocalizationProvider(uiContext);
		if ( appLocalizationProvider == null )
			appLocalizationProvider = initializeLocalizationProvider(uiContext);

		if ( appLocalizationProvider == null ) {
			return message;
		}

		return appLocalizationProvider.getString(uiContext,message);

	}

	public static void registerBundle(String bundleName, ServletContext context) {
		// Unlike the other lookups, this one loads directly instead of going through the
		// synchronized re-check in initializeLocalizationProvider. If no provider is configured,
		// nothing is registered.
		ISCUILocalizationProvider appLocalizationProvider = getLocalizationProvider(context);
		if(appLocalizationProvider == null){
			appLocalizationProvider = loadLocalizationProvider(context);
		}
		if(appLocalizationProvider != null){
			appLocalizationProvider.registerBundle(bundleName);
		}
		return;
	}	
	

	public static String getBundleFor(SCUIContext uiContext,String name) {
		ISCUILocalizationProvider appLocalizationProvider = getLocalizationProvider(uiContext);
		if ( appLocalizationProvider == null )
			appLocalizationProvider = initializeLocalizationProvider(uiContext);
		
		if ( appLocalizationProvider == null ) {
			// No provider means no bundle name can be resolved, so callers must handle null here.
			return null;
		}

		return appLocalizationProvider.getBundleFor(name);
	}

	/**
	 * Re-checks under the class lock so that concurrent first calls for the same application load
	 * the provider only once.
	 */
	private synchronized static ISCUILocalizationProvider initializeLocalizationProvider(SCUIContext uiContext) {
		ISCUILocalizationProvider appLocalizationProvider = getLocalizationProvider(uiContext);
		if ( appLocalizationProvider != null )
			return appLocalizationProvider;
		
		return loadLocalizationProvider(uiContext);
	}
	
}
