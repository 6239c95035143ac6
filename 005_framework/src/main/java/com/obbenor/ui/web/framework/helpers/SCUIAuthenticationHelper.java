package com.obbenor.ui.web.framework.helpers;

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
     * On session end, the authentication provider and every post-authentication provider of that
     * session's application are notified. Applications with no provider loaded yet get no call.
     */
    private static ISCUISessionAware sessionAware = new ISCUISessionAware() {
        public void sessionDestroyed(HttpSessionEvent sessionEvent) {
            ISCUISessionAware authenticationProvider = getAuthenticationProvider(SCUIUtils.getApplicationId(sessionEvent.getSession()));
            if (authenticationProvider != null) {
                authenticationProvider.sessionDestroyed(sessionEvent);
            }
            HashSet requestValidatorSet = getPostAuthenticationProvider(SCUIUtils.getApplicationId(sessionEvent.getSession()));
            if (requestValidatorSet != null) {
                Iterator it = requestValidatorSet.iterator();
                while(it.hasNext()) {
                    ISCUIPostAuthenticationProvider postAuthenticationProvider = (ISCUIPostAuthenticationProvider)it.next();
                    postAuthenticationProvider.sessionDestroyed(sessionEvent);
                }
            }
        }
    };

    /**
     * Only the authentication provider is told of a user change, and post-authentication providers
     * are not.
     */
    private static ISCUISessionUserChangeAware sessionUserChangeAware = new ISCUISessionUserChangeAware() {
		public void handleSessionUserChange(String oldUser, String newUser,
				SCUIContext uiContext) {
			ISCUISessionUserChangeAware authenticationProvider = getAuthenticationProvider(uiContext);
            if (authenticationProvider != null) {
                authenticationProvider.handleSessionUserChange(oldUser,  newUser, uiContext);
            }
		}
	};

    /**
     * Both maps are keyed by the application id from SCUIUtils.getApplicationId, so each
     * application served by this class gets its own providers. Writes are synchronized, and reads
     * are not.
     */
    private static Map authenticationProviderMap = new HashMap();
    private static Map postAuthenticationProviderMap = new HashMap();

    static {
        // The listeners are registered once, when the class is loaded, so session events reach the
        // providers of whichever application owns the session.
        SCUISessionListener.addListener(sessionAware);
        SCUISessionUserChangeListener.addListener(sessionUserChangeAware);
        SCUIHttpSessionListener httpListener = new SCUIHttpSessionListener();
        SCUISessionListener.addListener(httpListener);
    }
    /**
     * Used to authenticate the request, based on the implementation of
     * ISCUIAuthenticationProvider
     * 
     * @param uiContext
     *            , The framework context
     * @return The response object will be returned
     */

    public static SCUISecurityResponse authenticate(SCUIContext uiContext) {
        // The common path reads the map without locking. The provider is loaded lazily on the
        // first request of each application.
        ISCUIAuthenticationProvider appAuthenticationProvider = getAuthenticationProvider(uiContext);
        if (appAuthenticationProvider == null) {
            appAuthenticationProvider = initializeAuthenticationProvider(uiContext);
        }
        SCUISecurityResponse securityResponse = appAuthenticationProvider.authenticate(uiContext);
        return securityResponse;
    }

    /**
     * Used to get the application specific login page from the framework
     * failure response will be returned and forwarder/redirector to specified
     * loginPage
     * 
     * @param uiContext
     *            , The framework context
     * @return The Login page failure will be returned
     */
    public static SCUISecurityResponse getLoginPageResponse(SCUIContext uiContext, int secureCookieNotfound) {
        // Asking for the login page also loads the provider if this is the first call for the
        // application.
        ISCUIAuthenticationProvider appAuthenticationProvider = getAuthenticationProvider(uiContext);
        if (appAuthenticationProvider == null) {
            appAuthenticationProvider = initializeAuthenticationProvider(uiContext);
        }
        SCUISecurityResponse securityResponse = appAuthenticationProvider.getLoginPageResponse(uiContext, secureCookieNotfound);
        return securityResponse;
    }

    /**
     * @return Returns the authenticationProvider.
     */
    public static ISCUIAuthenticationProvider getAuthenticationProvider(SCUIContext uiContext) {
        return getAuthenticationProvider(uiContext.getServletContext());
    }
    
    public static ISCUIAuthenticationProvider getAuthenticationProvider(ServletContext servletContext) {
        return getAuthenticationProvider(SCUIUtils.getApplicationId(servletContext));
    }

    private static ISCUIAuthenticationProvider getAuthenticationProvider(String applicationId) {
    	return (ISCUIAuthenticationProvider) authenticationProviderMap.get(applicationId);
    }

    public static HashSet getPostAuthenticationProvider(SCUIContext uiContext) {
        return getPostAuthenticationProvider(uiContext.getServletContext());
    }
    
    public static HashSet getPostAuthenticationProvider(ServletContext servletContext) {
        return getPostAuthenticationProvider(SCUIUtils.getApplicationId(servletContext));
    }
    
    /**
     * This returns null when nothing has been registered or stored for the application. An empty
     * set is a different case.
     */
    private static HashSet getPostAuthenticationProvider(String applicationId) {
        return (HashSet) postAuthenticationProviderMap.get(applicationId);
    }

    private static synchronized ISCUIAuthenticationProvider initializeAuthenticationProvider(SCUIContext uiContext) {
        // The second lookup under the class lock lets only the first of several racing requests
        // load the provider. Without it, a later thread would reach setAuthenticationProvider,
        // find the slot taken and get an "already set" exception.
        ISCUIAuthenticationProvider appAuthenticationProvider = getAuthenticationProvider(uiContext);
        if (appAuthenticationProvider != null) {
            return appAuthenticationProvider;
        }
        return loadAuthenticationProvider(uiContext);
    }

    private static synchronized HashSet initializePostAuthenticationProvider(SCUIContext uiContext) {
        HashSet appPostAuthenticationProviderSet = getPostAuthenticationProvider(uiContext);
        if (appPostAuthenticationProviderSet == null) {
            // A set built here is only returned to the caller and is not put in
            // postAuthenticationProviderMap. Until that map has an entry for the application, each
            // call loads and instantiates the classes again.
            return loadPostAuthenticationProvider(uiContext);
        }
        return appPostAuthenticationProviderSet;
    }

    public static ISCUIAuthenticationProvider loadAuthenticationProvider(SCUIContext uiContext) {
        return loadAuthenticationProvider(uiContext.getServletContext());
    }
    
    public static ISCUIAuthenticationProvider loadAuthenticationProvider(ServletContext servletContext) {
        Logger logger = SCUILoggerHelper.getLogger(SCUIAuthenticationHelper.class);            
        try {
            // If the parameter is absent this is null, and Class.forName(null) throws
            // NullPointerException, which none of the catch blocks below handle.
            String authProviderClassName = servletContext.getInitParameter("scui-authentication-provider");
            Class authProviderClass = Class.forName(authProviderClassName);
            // The class needs an accessible no-argument constructor. A class that does not
            // implement ISCUIAuthenticationProvider ends in the ClassCastException branch.
            ISCUIAuthenticationProvider appAuthenticationProvider = (ISCUIAuthenticationProvider) authProviderClass.newInstance();
            // This throws if another provider was registered for the same application in the
            // meantime.
            setAuthenticationProvider(servletContext, appAuthenticationProvider);
            return appAuthenticationProvider;
        } catch (ClassNotFoundException e) {
            SCUIException uiException = new SCUIException("Class not Found Exception while initializing authentication provider");
            if (logger.isErrorEnabled()) {
                logger.error("SCUIAuthenticationHelper: Class not Found Exception while initializing authentication provider");
                logger.error("SCUIAuthenticationHelper: Throwing Exception");
            }
            throw uiException;
        } catch (InstantiationException e) {
            SCUIException uiException = new SCUIException("Instantiation Exception while initializing authentication provider");
            if (logger.isErrorEnabled()) {
                logger.error("SCUIAuthenticationHelper: Instantiation Exception while initializing authentication provider");
                logger.error("SCUIAuthenticationHelper: Throwing Exception");
            }
            throw uiException;
        } catch (IllegalAccessException e) {
            SCUIException uiException = new SCUIException("Illegal Access Exception while initializing authentication provider");
            if (logger.isErrorEnabled()) {
                logger.error("SCUIAuthenticationHelper: Illegal Access Exception while initializing authentication provider");
                logger.error("SCUIAuthenticationHelper: Throwing Exception");
            }
            throw uiException;
        } catch (ClassCastException e) {
            SCUIException uiException = new SCUIException("Class Cast Exception while initializing authentication provider");
            if (logger.isErrorEnabled()) {
                logger.error("SCUIAuthenticationHelper: Class Cast Exception while initializing authentication provider");
                logger.error("SCUIAuthenticationHelper: Throwing Exception");
            }
            throw uiException;
        }
    }

 
    
    public static HashSet loadPostAuthenticationProvider(SCUIContext uiContext) {
    	return loadPostAuthenticationProvider(uiContext.getServletContext());
    }
    
    public static HashSet loadPostAuthenticationProvider(ServletContext servletContext) {
        Logger logger = SCUILoggerHelper.getLogger(SCUIAuthenticationHelper.class);            
        try {
            HashSet postAuthProvidersSet = new HashSet();
            Enumeration e = servletContext.getInitParameterNames();
            while(e.hasMoreElements()) {
                String name = (String)e.nextElement();
                // Any init parameter whose name begins with this prefix counts. For example,
                // "scui-post-authentication-provider" and
                // "scui-post-authentication-provider-audit" both load a provider. Duplicate class
                // names still give separate instances.
                if (name.startsWith("scui-post-authentication-provider")) {
                    String postAuthProviderClassName = servletContext.getInitParameter(name);
                    if ( postAuthProviderClassName != null ) {
                        Class postAuthProviderClass = Class.forName(postAuthProviderClassName);
                        ISCUIPostAuthenticationProvider appPostAuthenticationProvider = (ISCUIPostAuthenticationProvider) postAuthProviderClass.newInstance();
                        postAuthProvidersSet.add(appPostAuthenticationProvider);
                    }
                }
            }
            return postAuthProvidersSet;
        } catch (ClassNotFoundException e) {
            SCUIException uiException = new SCUIException("Class not Found Exception while initializing postAuthentication provider");
            if (logger.isErrorEnabled()) {
                logger.error("SCUIAuthenticationHelper: Class not Found Exception while initializing postAuthentication provider");
                logger.error("SCUIAuthenticationHelper: Throwing Exception");
            }
            throw uiException;
        } catch (InstantiationException e) {
            SCUIException uiException = new SCUIException("Instantiation Exception while initializing postAuthentication provider");
            if (logger.isErrorEnabled()) {
                logger.error("SCUIAuthenticationHelper: Instantiation Exception while initializing postAuthentication provider");
                logger.error("SCUIAuthenticationHelper: Throwing Exception");
            }
            throw uiException;
        } catch (IllegalAccessException e) {
            SCUIException uiException = new SCUIException("Illegal Access Exception while initializing postAuthentication provider");
            if (logger.isErrorEnabled()) {
                logger.error("SCUIAuthenticationHelper: Illegal Access Exception while initializing postAuthentication provider");
                logger.error("SCUIAuthenticationHelper: Throwing Exception");
            }
            throw uiException;
        } catch (ClassCastException e) {
            SCUIException uiException = new SCUIException("Class Cast Exception while initializing postAuthentication provider");
            if (logger.isErrorEnabled()) {
                logger.error("SCUIAuthenticationHelper: Class Cast Exception while initializing postAuthentication provider");
                logger.error("SCUIAuthenticationHelper: Throwing Exception");
            }
            throw uiException;
        }
    }

    
    
    
    public static SCUISecurityResponse postAuthenticate( SCUIContext uiContext ) {
        Logger logger = SCUILoggerHelper.getLogger(SCUIAuthenticationHelper.class);

        HashSet postAuthenticationSet = getPostAuthenticationProvider(uiContext);
        SCUISecurityResponse securityResponse = null;
        if (postAuthenticationSet == null) {
            postAuthenticationSet = initializePostAuthenticationProvider(uiContext);
        }
        Iterator it = postAuthenticationSet.iterator();
        while( it.hasNext()) {
            ISCUIPostAuthenticationProvider postAuthenticationProvider = (ISCUIPostAuthenticationProvider)it.next();
            if ( postAuthenticationProvider != null ) {
                securityResponse = postAuthenticationProvider.postAuthenticate(uiContext);
                // The loop stops at the first provider whose status is false. If every provider
                // passes, the last one run supplies the result, and HashSet iteration order is
                // unspecified.
                if(!securityResponse.getReturnStatus()){
                    return securityResponse;
                }
            }

        }

        // This is reached when the set is empty or holds only nulls. The caller then gets the
        // authenticate() response stored on the request, which is null if that attribute was never
        // set.
        if (securityResponse == null) {
            logger.debug("No Post authentication Implementation");
            securityResponse = (SCUISecurityResponse)uiContext.getRequest().getAttribute("SCUI_SECURITY_RESPONSE");
        }
        return securityResponse;
    }

    public static void setAuthenticationProvider(SCUIContext uiContext,
            ISCUIAuthenticationProvider authenticationProvider) {
        setAuthenticationProvider(uiContext.getServletContext(), authenticationProvider);
    }

    public static void setAuthenticationProvider(ServletContext servletContext,
            ISCUIAuthenticationProvider authenticationProvider) {
        setAuthenticationProvider(SCUIUtils.getApplicationId(servletContext), authenticationProvider);
    }

    private static synchronized void setAuthenticationProvider(String applicationId,
            ISCUIAuthenticationProvider authenticationProvider) {
        Logger logger = SCUILoggerHelper.getLogger(SCUIAuthenticationHelper.class);
        // Each application id may have only one authentication provider, and a second registration
        // throws SCUIException.
        if (getAuthenticationProvider(applicationId) != null) {
            if (logger.isErrorEnabled()) {
                logger.error("SCUIAuthenticationHelper: AuthenticationProvider already set");
                logger.error("SCUIAuthenticationHelper: Throwing Exception");
            }
            throw new SCUIException("AuthenticationProvider already set");
        }

        // init() runs before the provider is put in the map. If init() throws, nothing is stored
        // and the next request tries to load again.
        authenticationProvider.init();
        authenticationProviderMap.put(applicationId, authenticationProvider);
    }

    public static void setPostAuthenticationProvider( SCUIContext uiContext,
            ISCUIPostAuthenticationProvider postAuthenticationProvider ) {
        setPostAuthenticationProvider(uiContext.getServletContext(), postAuthenticationProvider);
    }

    public static void setPostAuthenticationProvider( ServletContext servletContext,
            ISCUIPostAuthenticationProvider postAuthenticationProvider ) {
        setPostAuthenticationProvider(SCUIUtils.getApplicationId(servletContext), postAuthenticationProvider);
    }

    private static synchronized void setPostAuthenticationProvider( String applicationId,
            ISCUIPostAuthenticationProvider postAuthenticationProvider ) {
        HashSet postauthenticationSet = getPostAuthenticationProvider(applicationId);
        if (postauthenticationSet == null) {
            postauthenticationSet = new HashSet();
        }
        postauthenticationSet.add(postAuthenticationProvider);
        // init() is called even when the set already contained this provider, so registering the
        // same instance twice initializes it twice but keeps one entry.
        postAuthenticationProvider.init();
        postAuthenticationProviderMap.put(applicationId, postauthenticationSet);
    }

    /**
     * The order is: secure cookie check, then authentication, then optional post-authentication.
     * The first failing step's response is returned and the later steps are skipped.
     */
    public static SCUISecurityResponse processAuthentication( SCUIContext uiContext ) {
        SCUISecurityResponse response = validateSecureCookie(uiContext);
        if (!response.getReturnStatus()) {
            return response;
        }

        boolean firstTimeSecureUser = false;
        // This is captured before authenticate() runs, so it reflects whether a security context
        // existed when the request arrived.
        if (uiContext.getSecurityContext() == null && SCUISecureCookieHelper.isSecureConnection(uiContext)) {
            firstTimeSecureUser = true;
        }

        response = authenticate(uiContext);
        // This must be stored before processPostAuthentication runs. postAuthenticate falls back
        // to this attribute when no post-authentication provider produced a response.
        uiContext.getRequest().setAttribute("SCUI_SECURITY_RESPONSE",  response);


        if (!response.getReturnStatus()) {
            return response;
        }

        SCUISecurityResponse postAuthResponse = processPostAuthentication(uiContext);
        if (!postAuthResponse.getReturnStatus()) {
            return postAuthResponse;
        }

        // The secure cookie is issued only after both authentication and post-authentication
        // succeeded.
        if (firstTimeSecureUser) {
            SCUISecureCookieHelper.setSecureCookie(uiContext);
        }

        return response;
    }

	private static SCUISecurityResponse processPostAuthentication(
			SCUIContext uiContext) {
		// Post authentication runs only when SCUI_POST_AUTHENTICATION_NEEDED is "Y"
		String postAuthNeeded = (String) uiContext.getAttribute("SCUI_POST_AUTHENTICATION_NEEDED");
        // The comparison is case-sensitive, so "y" does not trigger post-authentication. A missing
        // attribute means the step is skipped and counts as success.
        if (postAuthNeeded != null && postAuthNeeded.equals("Y")) {
            SCUISecurityResponse postAuthResponse = postAuthenticate(uiContext);
            if (!postAuthResponse.getReturnStatus()) {
                return postAuthResponse;
            }
        }
		// processAuthentication uses only the status of this response. It returns the
		// authenticate() response on success.
		return new SCUISecurityResponse(true, null);
	}



    private static SCUISecurityResponse validateSecureCookie(SCUIContext uiContext) {
        boolean isSecureCookieValid = SCUISecureCookieHelper.validateCookie(uiContext);
        if (!isSecureCookieValid) {
            // When the cookie check fails, the login page response is returned at once and
            // authenticate() never runs.
            SCUISecurityResponse failureResponse = getLoginPageResponse(uiContext, 1);
            return failureResponse;
        }
        return new SCUISecurityResponse(true, null);
    }

}
