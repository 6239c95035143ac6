/*
 * Keeps one authentication provider and a set of post-authentication providers for each
 * application id, in two static maps. The providers are created lazily by reflection from servlet
 * init parameters. processAuthentication drives a request: it checks the secure cookie,
 * authenticates, stores the result on the request, runs post-authentication if the context asks
 * for it, and finally sets the secure cookie for a user's first secure visit. The static
 * initializer registers listeners so that the providers hear about session destruction and session
 * user changes. Every read and write of the two maps happens inside a static synchronized method,
 * so all of them share the class lock.
 */
package com.obbenor.ui.web.framework.helpers;

import com.ibm.sterling.G11N;
import com.obbenor.ui.logging.SCUILoggerHelper;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUIAuthenticationProvider;
import com.obbenor.ui.web.framework.extensions.ISCUIPostAuthenticationProvider;
import com.obbenor.ui.web.framework.extensions.ISCUISessionAware;
import com.obbenor.ui.web.framework.extensions.ISCUISessionUserChangeAware;
import com.obbenor.ui.web.framework.listeners.SCUIHttpSessionListener;
import com.obbenor.ui.web.framework.listeners.SCUISessionListener;
import com.obbenor.ui.web.framework.listeners.SCUISessionUserChangeListener;
import com.obbenor.ui.web.framework.security.SCUISecurityResponse;
import com.obbenor.ui.web.framework.utils.SCUIUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionEvent;

import org.slf4j.Logger;

public class SCUIAuthenticationHelper {
	/**
	 * Forwards session destruction to the application's main provider and then to each of its
	 * post-authentication providers. The assignment below compiles only because an
	 * ISCUIAuthenticationProvider is also an ISCUISessionAware.
	 */
	private static ISCUISessionAware sessionAware = new ISCUISessionAware()
	{
		@Override
		public void sessionDestroyed(HttpSessionEvent sessionEvent)
		{
			// let the authentication provider know about this destruction
			ISCUISessionAware authenticationProvider = SCUIAuthenticationHelper.getAuthenticationProvider(SCUIUtils.getApplicationId(sessionEvent.getSession()));
			// No provider is stored until the first authenticate or getLoginPageResponse call for
			// this application, so a session destroyed before that reaches no main provider.
			if (!SCUIUtils.isVoid(authenticationProvider)) {
				authenticationProvider.sessionDestroyed(sessionEvent);
			}

			// The set exists only after postAuthenticate, loadPostAuthenticationProvider or
			// setPostAuthenticationProvider has run for this application.
			HashSet postAuthenticationProviderSet = SCUIAuthenticationHelper.getPostAuthenticationProvider(SCUIUtils.getApplicationId(sessionEvent.getSession()));
			if (!SCUIUtils.isVoid(postAuthenticationProviderSet)) {
				Iterator it = postAuthenticationProviderSet.iterator();
				while (it.hasNext()) {
					ISCUIPostAuthenticationProvider postAuthenticationProvider = (ISCUIPostAuthenticationProvider) it.next();
					// setPostAuthenticationProvider adds whatever it is given, so entries are
					// checked one by one before use.
					if (!SCUIUtils.isVoid(postAuthenticationProvider)) {
						postAuthenticationProvider.sessionDestroyed(sessionEvent);
					}
				}
			}
		}
	};

	/**
	 * Passes user changes only to the main authentication provider; post-authentication providers
	 * are not told.
	 */
	private static ISCUISessionUserChangeAware sessionUserChangeAware = new ISCUISessionUserChangeAware() {
		@Override
		public void handleSessionUserChange(String oldUser, String newUser, SCUIContext uiContext){
			ISCUISessionUserChangeAware authenticationProvider = SCUIAuthenticationHelper.getAuthenticationProvider(uiContext);
			if(! SCUIUtils.isVoid(authenticationProvider)){
				authenticationProvider.handleSessionUserChange(oldUser, newUser, uiContext);
			}
		}
	};

	/**
	 * Both maps are keyed by the id from SCUIUtils.getApplicationId. They are plain HashMaps, so
	 * each access goes through a synchronized static method that holds the class lock. The second
	 * map holds a HashSet of post-authentication providers for each application.
	 */
	private static Map authenticationProviderMap = new HashMap();
	private static Map postAuthenticationProviderMap = new HashMap();

	/**
	 * Runs once when the class loads, before any static method can run, so the listeners are in
	 * place before any provider is created.
	 */
	static
	{
		SCUISessionListener.addListener(sessionAware);
		SCUISessionUserChangeListener.addListener(sessionUserChangeAware);

		SCUIHttpSessionListener httpListener = new SCUIHttpSessionListener();
		// The HTTP session listener is registered through SCUISessionListener as well, next to
		// sessionAware.
		SCUISessionListener.addListener(httpListener);
	}

	/**
	 * The map lookup holds the lock only briefly. Only a miss takes the synchronized initialize
	 * path, which can throw SCUIException if the configured class cannot be loaded.
	 */
	public static SCUISecurityResponse authenticate(SCUIContext uiContext) {
		ISCUIAuthenticationProvider appAuthenticationProvider = getAuthenticationProvider(uiContext);		
	
		if (SCUIUtils.isVoid(appAuthenticationProvider)) {
			appAuthenticationProvider = initializeAuthenticationProvider(uiContext);
		}
		
		return appAuthenticationProvider.authenticate(uiContext);
	}
	
	/**
	 * secureCookieNotfound is passed to the provider unchanged; validateSecureCookie calls this
	 * with 1 when the cookie check fails.
	 */
	public static SCUISecurityResponse getLoginPageResponse(SCUIContext uiContext, int secureCookieNotfound) {
		ISCUIAuthenticationProvider appAuthenticationProvider = getAuthenticationProvider(uiContext);
		
		if (SCUIUtils.isVoid(appAuthenticationProvider)) {
			appAuthenticationProvider = initializeAuthenticationProvider(uiContext);
		}
		
		return appAuthenticationProvider.getLoginPageResponse(uiContext, secureCookieNotfound);
	}
		
	/**
	 * Each public overload narrows its argument in steps: from SCUIContext to ServletContext, and
	 * from ServletContext to application id.
	 */
	public static ISCUIAuthenticationProvider getAuthenticationProvider(SCUIContext uiContext) {
		return getAuthenticationProvider(uiContext.getServletContext());
	}

	public static ISCUIAuthenticationProvider getAuthenticationProvider(ServletContext servletContext) {
		return getAuthenticationProvider(SCUIUtils.getApplicationId(servletContext));
	}
	
	private synchronized static ISCUIAuthenticationProvider getAuthenticationProvider(String applicationId) {
		return (ISCUIAuthenticationProvider) authenticationProviderMap.get(applicationId);
	}

	public static HashSet getPostAuthenticationProvider(SCUIContext uiContext) {
		return getPostAuthenticationProvider(uiContext.getServletContext());
	}

	public static HashSet getPostAuthenticationProvider(ServletContext servletContext) {
		return getPostAuthenticationProvider(SCUIUtils.getApplicationId(servletContext));
	}

	private synchronized static HashSet getPostAuthenticationProvider(String applicationId) {
		return (HashSet) postAuthenticationProviderMap.get(applicationId);
	}

	/**
	 * Checks the map again under the class lock, so threads racing past the lookup in
	 * authenticate or getLoginPageResponse create only one provider per application; without the
	 * recheck the loser would hit the "already set" exception in setAuthenticationProvider.
	 */
	private synchronized static ISCUIAuthenticationProvider initializeAuthenticationProvider(SCUIContext uiContext) {
		ISCUIAuthenticationProvider appAuthenticationProvider = getAuthenticationProvider(uiContext);

		if (!SCUIUtils.isVoid(appAuthenticationProvider)) {
			return appAuthenticationProvider;
		}

		return loadAuthenticationProvider(uiContext);
	}

	/**
	 * Plays the same role for post-authentication: it checks the map again under the lock before
	 * loading the set from init parameters.
	 */
	private synchronized static HashSet initializePostAuthenticationProvider(SCUIContext uiContext) {
		HashSet appPostAuthenticationProviderSet = getPostAuthenticationProvider(uiContext);

		if (SCUIUtils.isVoid(appPostAuthenticationProviderSet)) {
			return loadPostAuthenticationProvider(uiContext);
		}
		
		return appPostAuthenticationProviderSet;
	}

	/**
	 * This path does not recheck the map, so calling it when a provider is already registered ends
	 * in the "already set" SCUIException.
	 */
	public static ISCUIAuthenticationProvider loadAuthenticationProvider(SCUIContext uiContext) {
		return loadAuthenticationProvider(uiContext.getServletContext());
	}
	
	/**
	 * Reads the class name from the "scui-authentication-provider" init parameter and creates the
	 * object with its public no-argument constructor. Each of the four reflection failures is
	 * logged and turned into an SCUIException with a fixed message.
	 */
	public static ISCUIAuthenticationProvider loadAuthenticationProvider(ServletContext servletContext) {
		Logger logger = SCUILoggerHelper.getLogger(SCUIAuthenticationHelper.class);

		try {
			String authProviderClassName = servletContext.getInitParameter("scui-authentication-provider");
			Class authProviderClass = Class.forName(authProviderClassName);
			ISCUIAuthenticationProvider appAuthenticationProvider = (ISCUIAuthenticationProvider) authProviderClass.newInstance();
	
			// Registering here also runs the provider's init() and stores it in the map, so the
			// caller gets back an object that is ready to use.
			setAuthenticationProvider(servletContext, appAuthenticationProvider);
			
			return appAuthenticationProvider;
		} catch (ClassNotFoundException e) {
			SCUIException uiException = new SCUIException("Class not Found Exception while initializing authentication provider");
			if (logger.isErrorEnabled()) {
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Class not Found Exception while initializing authentication provider"));
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Throwing Exception"));
			}
			throw uiException;
		} catch (InstantiationException e) {
			SCUIException uiException = new SCUIException("Instantiation Exception while initializing authentication provider");
			if (logger.isErrorEnabled()) {
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Instantiation Exception while initializing authentication provider"));
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Throwing Exception"));
			}
			throw uiException;
		} catch (IllegalAccessException e) {
			SCUIException uiException = new SCUIException("Illegal Access Exception while initializing authentication provider");
			if (logger.isErrorEnabled()) {
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Illegal Access Exception while initializing authentication provider"));
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Throwing Exception"));
			}
			throw uiException;
		} catch (ClassCastException e) {
			SCUIException uiException = new SCUIException("Class Cast Exception while initializing authentication provider");
			if (logger.isErrorEnabled()) {
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Class Cast Exception while initializing authentication provider"));
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Throwing Exception"));
			}
			throw uiException;
		}
	}
	
	public static HashSet loadPostAuthenticationProvider(SCUIContext uiContext) {
		return loadPostAuthenticationProvider(uiContext.getServletContext());
	}
	
	/**
	 * Every init parameter whose name starts with the prefix counts. For example,
	 * "scui-post-authentication-provider" and "scui-post-authentication-provider.2" each give one
	 * provider. Blank values are skipped, and each instance has init() called before it is added.
	 */
	public synchronized static HashSet loadPostAuthenticationProvider(ServletContext servletContext) {
		Logger logger = SCUILoggerHelper.getLogger(SCUIAuthenticationHelper.class);

		try {
			HashSet postAuthProvidersSet = new HashSet();
			Enumeration e = servletContext.getInitParameterNames();
			while(e.hasMoreElements()) {
				String name = (String)e.nextElement();
				if (name.startsWith("scui-post-authentication-provider")) {
					String postAuthProviderClassName = servletContext.getInitParameter(name);
					// A parameter with the right name but a void value is skipped rather than
					// passed to Class.forName.
					if(SCUIUtils.isVoid(postAuthProviderClassName)){continue;}
					Class postAuthProviderClass = Class.forName(postAuthProviderClassName);
					ISCUIPostAuthenticationProvider appPostAuthenticationProvider = (ISCUIPostAuthenticationProvider) postAuthProviderClass.newInstance();
					appPostAuthenticationProvider.init();
					postAuthProvidersSet.add(appPostAuthenticationProvider);
				}
			}
			
			// This replaces whatever set was stored for the application, including providers added
			// earlier through setPostAuthenticationProvider. If any class fails to load, the
			// method throws before this line and nothing is stored.
			postAuthenticationProviderMap.put(SCUIUtils.getApplicationId(servletContext), postAuthProvidersSet);
			return postAuthProvidersSet;
		} catch (ClassNotFoundException e) {
			SCUIException uiException = new SCUIException("Class not Found Exception while initializing postAuthentication provider");
			if (logger.isErrorEnabled()) {
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Class not Found Exception while initializing postAuthentication provider"));
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Throwing Exception"));
			}
			throw uiException;
		} catch (InstantiationException e) {
			SCUIException uiException = new SCUIException("Instantiation Exception while initializing postAuthentication provider");
			if (logger.isErrorEnabled()) {
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Instantiation Exception while initializing postAuthentication provider"));
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Throwing Exception"));
			}
			throw uiException;
		} catch (IllegalAccessException e) {
			SCUIException uiException = new SCUIException("Illegal Access Exception while initializing postAuthentication provider");
			if (logger.isErrorEnabled()) {
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Illegal Access Exception while initializing postAuthentication provider"));
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Throwing Exception"));
			}
			throw uiException;
		} catch (ClassCastException e) {
			SCUIException uiException = new SCUIException("Class Cast Exception while initializing postAuthentication provider");
			if (logger.isErrorEnabled()) {
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Class Cast Exception while initializing postAuthentication provider"));
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Throwing Exception"));
			}
			throw uiException;
		}
	}
	
	/**
	 * Calls each post-authentication provider in the set's iteration order, which HashSet does not
	 * define. It stops at the first response whose return status is false. If every provider
	 * passes, the last provider's response is returned.
	 */
	public static SCUISecurityResponse postAuthenticate(SCUIContext uiContext)
	{
		Logger logger = SCUILoggerHelper.getLogger(SCUIAuthenticationHelper.class);
		HashSet postAuthenticationSet = getPostAuthenticationProvider(uiContext);
		
		// The first call for an application loads the set through the synchronized recheck path.
		if (SCUIUtils.isVoid(postAuthenticationSet)) {
			postAuthenticationSet = initializePostAuthenticationProvider(uiContext);
		}
		
		SCUISecurityResponse securityResponse = null;
		Iterator it = postAuthenticationSet.iterator();
		while (it.hasNext()) {
			ISCUIPostAuthenticationProvider postAuthenticationProvider = (ISCUIPostAuthenticationProvider) it.next();
			if (!SCUIUtils.isVoid(postAuthenticationProvider)) {
				securityResponse = postAuthenticationProvider.postAuthenticate(uiContext);
				if (!securityResponse.getReturnStatus()) {
					return securityResponse;
				}
			}
		}
		
		// securityResponse can be null if there is no post authentication class;
		// fall back to the authentication response stored on the request
		if (securityResponse == null) {
			logger.debug("No Post authentication Implementation");
			// The authentication response is read from the request attribute that
			// processAuthentication writes just after authenticate. With an empty set,
			// postAuthenticate therefore repeats that result.
			securityResponse = (SCUISecurityResponse)uiContext.getRequest().getAttribute("SCUI_SECURITY_RESPONSE");
		}
		
		return securityResponse;
	}
	
	public static void setAuthenticationProvider(SCUIContext uiContext, ISCUIAuthenticationProvider authenticationProvider){
		setAuthenticationProvider(uiContext.getServletContext(), authenticationProvider);
	}

	public static void setAuthenticationProvider(ServletContext servletContext, ISCUIAuthenticationProvider authenticationProvider){
		setAuthenticationProvider(SCUIUtils.getApplicationId(servletContext), authenticationProvider);
	}

	/**
	 * Refuses a second provider for the same application. init() runs before the put, so a
	 * provider whose init throws is never stored.
	 */
	private synchronized static void setAuthenticationProvider(String applicationId, ISCUIAuthenticationProvider authenticationProvider){
		
		Logger logger = SCUILoggerHelper.getLogger(SCUIAuthenticationHelper.class);
		if (getAuthenticationProvider(applicationId) != null) {
			if (logger.isErrorEnabled()) {
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: AuthenticationProvider already set"));
				logger.error(G11N.getString("resources/afc", "SCUIAuthenticationHelper: Throwing Exception"));
			}
			throw new SCUIException("AuthenticationProvider already set");
		}
		
		authenticationProvider.init();
		authenticationProviderMap.put(applicationId, authenticationProvider);
	}

	public static void setPostAuthenticationProvider(SCUIContext uiContext, ISCUIPostAuthenticationProvider postAuthenticationProvider){
		setPostAuthenticationProvider(uiContext.getServletContext(), postAuthenticationProvider);
	}

	public static void setPostAuthenticationProvider(ServletContext servletContext, ISCUIPostAuthenticationProvider postAuthenticationProvider){
		setPostAuthenticationProvider(SCUIUtils.getApplicationId(servletContext), postAuthenticationProvider);
	}
	
	/**
	 * Adds to the application's existing set in place, or starts a new one. Adding the same
	 * instance twice leaves the set unchanged, but its init() still runs again.
	 */
	private synchronized static void setPostAuthenticationProvider(String applicationId, ISCUIPostAuthenticationProvider postAuthenticationProvider){
		
		HashSet postauthenticationSet = getPostAuthenticationProvider(applicationId);
		if (postauthenticationSet == null) {
			postauthenticationSet = new HashSet();
		}
		postauthenticationSet.add(postAuthenticationProvider);
		postAuthenticationProvider.init();

		postAuthenticationProviderMap.put(applicationId, postauthenticationSet);
	}
	
	/**
	 * Four checks run in order, and each one returns as soon as it fails: secure cookie,
	 * authenticate, post-authenticate, then setting the cookie. The secure cookie is set only when
	 * all three earlier checks succeed.
	 */
	public static SCUISecurityResponse processAuthentication(SCUIContext uiContext)
	{
		SCUISecurityResponse response;
		response = validateSecureCookie(uiContext);
		if (!response.getReturnStatus()){
			return response;
		}
		
		// This is checked before authenticate runs, so it reflects the state of the request as it
		// arrived: no security context yet, on a secure connection.
		boolean firstTimeSecureUser = false;
		if (uiContext.getSecurityContext() == null && SCUISecureCookieHelper.isSecureConnection(uiContext))
		{
			firstTimeSecureUser = true; 
		}
		
		response = SCUIAuthenticationHelper.authenticate(uiContext);
		// Kept on the request so that postAuthenticate can return it when no post-authentication
		// provider produces a response.
		uiContext.getRequest().setAttribute("SCUI_SECURITY_RESPONSE", response);
		if (!response.getReturnStatus()){
			return response;
		}

		// A failed post-authentication response is returned instead of the successful
		// authentication response, and the secure cookie is not set.
		SCUISecurityResponse postAuthResponse = processPostAuthentication(uiContext);
		if (!postAuthResponse.getReturnStatus()){
			return postAuthResponse;
		}
		
		if (firstTimeSecureUser){
			SCUISecureCookieHelper.setSecureCookie(uiContext);
		}

		return response;
	}

	private static SCUISecurityResponse processPostAuthentication(SCUIContext uiContext) {
		// Post-authentication runs only when this context attribute is exactly "Y". A null value,
		// "y" or any other value skips it and counts as success.
		String postAuthNeeded = (String)uiContext.getAttribute("SCUI_POST_AUTHENTICATION_NEEDED");
		if (postAuthNeeded != null && postAuthNeeded.equals("Y")) {
			SCUISecurityResponse postAuthResponse = SCUIAuthenticationHelper.postAuthenticate(uiContext);
			if (!postAuthResponse.getReturnStatus()){
				return postAuthResponse;	
			}
		}
		return new SCUISecurityResponse(true, null);
	}
	
	/**
	 * Turns a failed cookie check into the provider's login page response, passing 1 as the
	 * cookie-not-found flag. A valid cookie gives a success response with a null second argument.
	 */
	private static SCUISecurityResponse validateSecureCookie(SCUIContext uiContext) {
		boolean isSecureCookieValid = SCUISecureCookieHelper.validateCookie(uiContext);
		if (isSecureCookieValid == false){
			return SCUIAuthenticationHelper.getLoginPageResponse(uiContext, 1);
		}
		
		return new SCUISecurityResponse(true,null);
	}

}
