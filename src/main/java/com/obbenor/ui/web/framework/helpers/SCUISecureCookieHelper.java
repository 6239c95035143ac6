/*
 * Keeps one secure cookie provider per application id, loaded from the class named by the
 * scui-secure-cookie-provider init parameter. Cookie setting, cookie validation and
 * secure-connection checks are delegated to it. An unconfigured application gets an explicit null
 * entry, so the map records that loading was already tried. validateCookie and isSecureConnection
 * test for the key before loading, and fall back to true and false respectively when the entry is
 * null. A static listener also forwards session destruction to the application's provider.
 */
package com.obbenor.ui.web.framework.helpers;

import com.obbenor.ui.logging.SCUILoggerHelper;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUISecureCookieProvider;
import com.obbenor.ui.web.framework.extensions.ISCUISessionAware;
import com.obbenor.ui.web.framework.listeners.SCUISessionListener;
import com.obbenor.ui.web.framework.utils.SCUIUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionEvent;

import org.slf4j.Logger;

public class SCUISecureCookieHelper {

	/**
	 * The provider type is assignable to ISCUISessionAware, so session destruction is forwarded to
	 * it when the session's application has one.
	 */
	private static ISCUISessionAware sessionAware = new ISCUISessionAware() {

		public void sessionDestroyed(HttpSessionEvent sessionEvent) {
			ISCUISessionAware secureCookieProvider = getSecureCookieProvider(SCUIUtils.getApplicationId(sessionEvent.getSession()));
			if(secureCookieProvider != null){
				secureCookieProvider.sessionDestroyed(sessionEvent);
			}

		}
	};

	static {
		// Runs after sessionAware is assigned, because static initializers run in textual order.
		SCUISessionListener.addListener(sessionAware);
	}
	
	/**
	 * Wrapped with Collections.synchronizedMap so that the unsynchronized getter and the
	 * containsKey calls each take the map's own lock. A stored null means loaded with none
	 * configured.
	 */
	private static Map secureCookieProviderMap = Collections.synchronizedMap(new HashMap());
	
	public static ISCUISecureCookieProvider getSecureCookieProvider(SCUIContext uiContext) {
		return getSecureCookieProvider(uiContext.getServletContext());
	}
	
	public static ISCUISecureCookieProvider getSecureCookieProvider(ServletContext servletContext) {
		return getSecureCookieProvider(SCUIUtils.getApplicationId(servletContext));
	}
	
	private static ISCUISecureCookieProvider getSecureCookieProvider(String applicationId) {
			return (ISCUISecureCookieProvider)secureCookieProviderMap.get(applicationId);
	}
	

	
	/**
	 * Re-checks under the class lock. A null entry reads the same as no entry here, so an
	 * application without a provider reaches loadSecureCookieProvider again on every call through
	 * this method.
	 */
	private synchronized static ISCUISecureCookieProvider initializeSecureCookieProvider(SCUIContext uiContext) {
		ISCUISecureCookieProvider appsecureCookieProvider = getSecureCookieProvider(uiContext);
		if ( appsecureCookieProvider != null )
			return appsecureCookieProvider;
		
		return loadSecureCookieProvider(uiContext);
	}
	
	
	public static ISCUISecureCookieProvider loadSecureCookieProvider(SCUIContext uiContext){
		return loadSecureCookieProvider(uiContext.getServletContext());
	}
	
	public static ISCUISecureCookieProvider loadSecureCookieProvider(ServletContext servletContext){
		Logger logger = SCUILoggerHelper.getLogger(SCUISecureCookieHelper.class);
		
					try {
						String secureCookieProviderClassName = servletContext.getInitParameter("scui-secure-cookie-provider");
						// A void class name stores null for the application, marking it as
						// checked. setSecureCookieProvider accepts this because an existing null
						// entry does not count as set.
						if(SCUIUtils.isVoid(secureCookieProviderClassName)){
							setSecureCookieProvider(servletContext, null);	
							return null;
						}
						Class secureCookieProviderClass = Class.forName(secureCookieProviderClassName);
						ISCUISecureCookieProvider secureCookieProvider=(ISCUISecureCookieProvider)secureCookieProviderClass.newInstance();
						setSecureCookieProvider(servletContext, secureCookieProvider);
						return secureCookieProvider;
		
							
					} catch (ClassNotFoundException e) {
						// Each reflective failure becomes an SCUIException with a fixed message,
						// and the caught exception is not attached.
						SCUIException uiException = new SCUIException("Class not Found Exception while initializing SecureCookie provider");
						if(logger.isErrorEnabled()){
							logger.error("SCUISecureCookieHelper: Class not Found Exception while initializing SecureCookie provider");
							logger.error("SCUISecureCookieHelper: Throwing Exception.");
						}
						throw uiException;
					} catch (InstantiationException e) {
						SCUIException uiException = new SCUIException("Instantiation Exception while initializing SecureCookie provider");
						if(logger.isErrorEnabled()){
							logger.error("SCUISecureCookieHelper: Instantiation Exception while initializing SecureCookie provider");
							logger.error("SCUISecureCookieHelper: Throwing Exception.");
						}
						throw uiException;
					} catch (IllegalAccessException e) {
						SCUIException uiException = new SCUIException("Illegal Access Exception while initializing SecureCookie provider");
						if(logger.isErrorEnabled()){
							logger.error("SCUISecureCookieHelper: Illegal Access Exception while initializing SecureCookie provider");
							logger.error("SCUISecureCookieHelper: Throwing Exception.");
						}
						throw uiException;
					} catch (ClassCastException e){
						SCUIException uiException = new SCUIException("Class Cast Exception while initializing SecureCookie provider");
						if(logger.isErrorEnabled()){
							logger.error("SCUISecureCookieHelper: Class Cast Exception while initializing SecureCookie provider");
							logger.error("SCUISecureCookieHelper: Throwing Exception.");
						}
						throw uiException;
					}
	}
	
	/**
	 * Uses a null lookup rather than containsKey. For an unconfigured application, each call
	 * therefore goes back through initializeSecureCookieProvider and reads the init parameter
	 * again.
	 */
	public static void setSecureCookie(SCUIContext uiContext){
			ISCUISecureCookieProvider secureCookieProvider=getSecureCookieProvider(uiContext);
			if(secureCookieProvider == null){
				secureCookieProvider=initializeSecureCookieProvider(uiContext);
			}
			// no provider configured: nothing to set
			if(secureCookieProvider != null){
				secureCookieProvider.setSecureCookie(uiContext);
			}

	}
	
	public static void setSecureCookieProvider(SCUIContext uiContext, ISCUISecureCookieProvider secureCookieProvider) {
		setSecureCookieProvider(uiContext.getServletContext(), secureCookieProvider);
	}
	
	public static void setSecureCookieProvider(ServletContext servletContext, ISCUISecureCookieProvider secureCookieProvider) {
		setSecureCookieProvider(SCUIUtils.getApplicationId(servletContext), secureCookieProvider);
	}
	
	private synchronized static void setSecureCookieProvider(String applicationId, ISCUISecureCookieProvider secureCookieProvider) {
		Logger logger = SCUILoggerHelper.getLogger(SCUISecureCookieHelper.class);
		
		// A second provider for an application that already has a non-null one throws. An existing
		// null entry can be overwritten.
		if(getSecureCookieProvider(applicationId) != null) {
			if(logger.isErrorEnabled()){
				logger.error("SCUISecureCookieHelper: SecureCookieProvider already set");
				logger.error("SCUISecureCookieHelper: Throwing Exception");
			}
			throw new SCUIException("SecureCookieProvider already set");
		}
		// init is skipped for a null provider, which is stored as the none-configured marker.
		if(!SCUIUtils.isVoid(secureCookieProvider)){
		secureCookieProvider.init();
		}
		secureCookieProviderMap.put(applicationId, secureCookieProvider);
		
	}
	
	public static boolean validateCookie(SCUIContext uiContext){
		boolean validCookie=true;
		// Once the application has any entry, even null, this key check avoids reloading. The
		// first call loads and stores either the provider or the null marker.
		if(!secureCookieProviderMap.containsKey(SCUIUtils.getApplicationId(uiContext))){
			initializeSecureCookieProvider(uiContext);			
		}
		ISCUISecureCookieProvider secureCookieProvider = getSecureCookieProvider(uiContext);
		// With no provider, every cookie counts as valid.
		if(secureCookieProvider == null){
			return true;
		}else{
		validCookie = secureCookieProvider.validateCookie(uiContext);
		}
		return validCookie;
	}
	
	public static boolean isSecureConnection(SCUIContext uiContext){
		boolean isSecureConn=false;
		if(!secureCookieProviderMap.containsKey(SCUIUtils.getApplicationId(uiContext))){
			initializeSecureCookieProvider(uiContext);			
		}
		ISCUISecureCookieProvider secureCookieProvider = getSecureCookieProvider(uiContext);
		// With no provider, the connection is reported as not secure.
		if(secureCookieProvider == null){
			return false;
		}else{
		isSecureConn = secureCookieProvider.isSecureConnection(uiContext);
		}
		return isSecureConn;
	}
	

}
