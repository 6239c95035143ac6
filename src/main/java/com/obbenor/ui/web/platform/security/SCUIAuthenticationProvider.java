/*
 * Decides, for each request, whether the caller is authenticated. It can log a user in from an
 * OIDC identity held in a request attribute, from an explicit login request, or as an automatic
 * guest or single sign-on user; otherwise it answers with a failed response pointing at the login
 * page. authenticate wraps onAuthenticate, which tries these paths in a fixed order: the OIDC
 * identity on the login page, the bypass list, an explicit login, filter-manager and validator
 * checks, then guest or single sign-on login. After a login, createSecurityContext must run before
 * createUserPreferences, because the latter throws when no security context exists; registered
 * request validators are then told of the login. State passes through request attributes such as
 * ERROR_MESSAGE, UserId and FrameworkType, session attributes such as scui-guest-user and
 * CurrentUser, and the SCUI_POST_AUTHENTICATION_NEEDED context attribute, which is set to Y when a
 * login or user change happened.
 */
package com.obbenor.ui.web.platform.security;

import com.ibm.sterling.G11N;
import com.obbenor.security.dv.web.SCUIRequestValidationException;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.SCUITheme;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.context.SCUISecurityContext;
import com.obbenor.ui.web.framework.context.SCUIUserPreferences;
import com.obbenor.ui.web.framework.extensions.ISCUIAuthenticationProvider;
import com.obbenor.ui.web.framework.extensions.ISCUILocale;
import com.obbenor.ui.web.framework.listeners.SCUISessionChangeData;
import com.obbenor.ui.web.framework.listeners.SCUISessionChangeListener;
import com.obbenor.ui.web.framework.listeners.SCUISessionUserChangeListener;
import com.obbenor.ui.web.framework.security.SCUISecurityResponse;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.obbenor.ui.web.platform.extensions.ISCUIAutoGuestLoginProvider;
import com.obbenor.ui.web.platform.extensions.ISCUIGuestUserProvider;
import com.obbenor.ui.web.platform.extensions.ISCUIRequestValidator;
import com.obbenor.ui.web.platform.helpers.SCUIAutoGuestLoginHelper;
import com.obbenor.ui.web.platform.helpers.SCUIGuestUserHelper;
import com.obbenor.ui.web.platform.helpers.SCUIRequestValidatorHelper;
import com.obbenor.ui.web.platform.localization.SCUILocale;
import com.obbenor.ui.web.platform.utils.SCUIPlatformUtils;
import com.obbenor.woodstock.util.frame.Manager;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogLevel;
import com.pelmevel.yfc.ui.backend.YFCFilterManager;
import com.pelmevel.yfc.ui.backend.util.UIApplication;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCLocale;
import com.pelmevel.yfs.ui.backend.YFSUILoginManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

/**
 * This is the base security provider implementation.
 */
public class SCUIAuthenticationProvider  
    implements ISCUIAuthenticationProvider {

    /**
     * Logger for this provider, used for the authenticate timer and for error messages when the
     * security context is missing or a request validator fails.
     */
    private final YFCLogCategory logger = YFCLogCategory.instance(SCUIAuthenticationProvider.class);

    /**
     * Read once when the class loads; onAuthenticate compares it, ignoring case, with a fixed
     * provisioner name to decide whether an unmapped OIDC identity is reported as an unrecognized
     * user.
     */
    private static String sProvisionerName = Manager.getProperty("yfs", "yfs.ibmid.provisioner.name");
    private static final String ACCEPT_LANGUAGE_HTTP_HEADER = "Accept-Language";

    /**
     * A single successful response with no forward URL, shared by all requests; any change made to
     * it would show in every later response that reuses it.
     */
    private static SCUISecurityResponse DEFAULT_VALID_RESPONSE = new SCUISecurityResponse(true, null);
    
    /* (non-Javadoc)
     * @see com.obbenor.ui.web.framework.extensions.ISCUIAuthenticationProvider#getLoginPageResponse(SCUIContext, int)
     */
    public SCUISecurityResponse getLoginPageResponse(SCUIContext uiContext, int errorType) {
        
        // Uses the same login page and login-attempt test as onAuthenticate, so
        // applyReferrerAttribute treats this failure the same way as the internal login-page
        // responses.
        String uiloginPage = SCUIPlatformUtils.getLoginPage(uiContext);
        boolean isUserTryingToLogIn = SCUIPlatformUtils.isUserTryingToLogIn(uiContext, uiloginPage);
        return getLoginPageResponse(uiContext, uiloginPage, isUserTryingToLogIn);
    }
    
    /* (non-Javadoc)
     * @see com.obbenor.ui.web.framework.extensions.ISCUIAuthenticationProvider#authenticate(SCUIContext)
     */
    public SCUISecurityResponse authenticate(SCUIContext uiContext) {

        // The timer wraps onAuthenticate and the guest-preference fallback below, so both are
        // included in the measured time.
        if (logger.isTimerEnabled()) {
            logger.beginTimer("authenticate");
        }

        // All the decision logic lives in onAuthenticate; this wrapper only post-processes the
        // result.
        SCUISecurityResponse res = onAuthenticate(uiContext);

        // Take the error message and place it in an attribute so the jsp can put it out on the login page.
        if ( res != null && !res.getReturnStatus() && !SCUIUtils.isVoid(res.getErrorMessage()) ) {
            // Only failed responses with a non-empty message are copied; successful or
            // message-less responses leave any earlier ERROR_MESSAGE context attribute unchanged.
            uiContext.replaceAttribute("ERROR_MESSAGE", res.getErrorMessage());
        }
        //if user preferences are still not available then create guest preferences.
        if(uiContext.getUserPreferences() ==null){
        	// Paths that return without a login, such as bypassed URLs or login-page responses,
        	// leave no preferences set, so guest locale and theme are derived from request
        	// parameters, cookies or application defaults.
        	createUserPreferencesForGuest(uiContext);
        }
        
        if (logger.isTimerEnabled()) {
            logger.endTimer("authenticate");
        }

        return res;
    }
    
    /**
     * Handle the authentication operation itself.
     * 
     * @param uiContext
     */
    private SCUISecurityResponse onAuthenticate(SCUIContext uiContext) {
        
        HttpServletRequest request = uiContext.getRequest();

        //sets the FrameworkType with new value so that Compatibility layer has insight on calls being made from SCUI
        request.setAttribute("FrameworkType", "PLATFORM_IMPL_UI_FRAMEWORK");

        String uiloginPage = SCUIPlatformUtils.getLoginPage(uiContext);
 
        // The login id held before this request lets later steps detect a user switch in
        // handleUserChange or a guest-to-real switch in doLogin; it stays null when no security
        // context exists yet.
        String preAuthUserId = null;
        String postAuthUserId = null;

        if ( uiContext.getSecurityContext() != null ) {
            preAuthUserId = uiContext.getSecurityContext().getLoginId();
        }
        
        boolean isUrlInByPassList = SCUIPlatformUtils.isUrlInByPassList(uiContext);
        
        boolean isUserTryingToLogIn = SCUIPlatformUtils.isUserTryingToLogIn(uiContext, uiloginPage);
        
        // Counts as the login page when the utility says so or when the URL ends at the context
        // root with or without a trailing slash; with context path /app, URLs ending in /app or
        // /app/ both match.
        boolean isLoginPage = SCUIPlatformUtils.isLoginPage(uiContext) 
                            || uiContext.getRequest().getRequestURL().toString().endsWith(uiContext.getRequest().getContextPath()) 
                            || uiContext.getRequest().getRequestURL().toString().endsWith(uiContext.getRequest().getContextPath() + "/");
        // A non-empty ErrorMsg parameter skips the whole OIDC branch below.
        String errParam = request.getParameter("ErrorMsg");

        // The OIDC path runs only when an identity map is present as a request attribute, the
        // request targets the login page and no error is pending; getSession(false) means
        // resolving the id does not create a session.
        if (!SCUIUtils.isVoid(request.getAttribute("OIDCUniqueID")) && isLoginPage && SCUIUtils.isVoid(errParam)) {
                HashMap<String, String> identity = (HashMap<String, String>) request.getAttribute("OIDCUniqueID");
                String userid = YFSUILoginManager.getInstance().validateOIDCUniqueID(identity, request.getSession(false));
                if (!SCUIUtils.isVoid(userid)) {
                    try {
                        //To give insight to compatibility layer if is called from SCUI Login
                        request.setAttribute("FrameworkType", "PLATFORM_IMPL_UI_FRAMEWORK_LOGIN");
                        // After OIDCLogin, the context is built from the resolved id, then
                        // preferences, which need that context, then validators are notified.
                        YFSUILoginManager.getInstance().OIDCLogin(userid, request, uiContext.getResponse());

                        /* Post authentication to be done */
                        uiContext.replaceAttribute( "SCUI_POST_AUTHENTICATION_NEEDED" ,"Y"); 
                        
                        /*Create all security aspect of the new user*/
                        createSecurityContext(uiContext, userid);
                        createUserPreferences(uiContext);

                        informValiatorsOfLogin(uiContext);

                        // Passing true makes createSecurityResponse compute a forward URL even
                        // though this is not a form login; it also rebuilds context and
                        // preferences from request and session data.
                        return createSecurityResponse(uiContext, true);
                    }
                    catch (SCUIRequestValidationException ex) {
                        // Validation exceptions reach the caller; any other failure is stored as
                        // ERROR_MESSAGE, and processing falls through to the bypass and login
                        // checks below.
                        throw ex;
                    }
                    catch (Exception e) {
                        request.setAttribute("ERROR_MESSAGE", e.getMessage());
                    }
                }
                else {
                    // An unmapped identity ends at a login page only for the fixed provisioner
                    // name or the fixed application id; in every other case processing continues
                    // with the normal checks.
                    if (SCUIUtils.isVoid(userid) &&
                         ("google".equalsIgnoreCase(sProvisionerName) ||
                           SCUIUtils.equals("ISFSYS00001", SCUIUtils.getApplicationId(uiContext))) ) {
                        request.setAttribute("ERROR_MESSAGE", "Unrecognized_User");
                        // The test is a plain substring match on the full URL, so sma appearing
                        // anywhere in it selects the logout page.
                        if (uiContext.getRequest().getRequestURL().toString().contains("sma")) {
                            /*For SMA, logout.jsp displays the "Unrecognized_User" error message.
                             *Other applications are redirected to the uiLoginPage.*/
                            return getLoginPageResponse(uiContext, "/sma/console/logout.jsp",
                                    isUserTryingToLogIn);
                        } else {
                            return getLoginPageResponse(uiContext, uiloginPage, isUserTryingToLogIn);
                        }
                    }
                }
         }

		// Bypassed URLs pass without any user only when no login is being attempted; a login
		// posted to a bypassed URL still goes through doLogin.
		if (isUrlInByPassList && !isUserTryingToLogIn) {
			return DEFAULT_VALID_RESPONSE;
		}

        // Defaults to N; each branch below that logs a user in or sees the user change sets it to
        // Y.
        uiContext.replaceAttribute( "SCUI_POST_AUTHENTICATION_NEEDED" ,"N"); 
        if( isUserTryingToLogIn) {
            //To give insight to compatibility layer if is called from SCUI Login
            request.setAttribute("FrameworkType", "PLATFORM_IMPL_UI_FRAMEWORK_LOGIN");

        	String clientType =  uiContext.getRequest().getParameter("clienttype");
            // If the phone client sends the loginId of the user already in the security context,
            // do not force him to login once again and send the securityresponse as valid.
	        if("iphone".equalsIgnoreCase(clientType) && !SCUIUtils.isVoid(preAuthUserId)){
                // If this phone client repeats the current login id, compared ignoring case, no
                // new login runs and a success response without a forward URL is returned.
                String userId = request.getParameter("UserId");
                if(preAuthUserId.equalsIgnoreCase(userId)){
                    return createSecurityResponse(uiContext, false);
        	    }
        	}
        	
            // false tells doLogin this is not a guest login, so it checks whether the current user
            // is the guest and, if so, carries session data across the login.
            boolean isLoginSuccessfull = doLogin(uiContext, preAuthUserId, false);
            if (isLoginSuccessfull) {//this will happen in case user tried to login and login was successfull
                uiContext.replaceAttribute( "SCUI_POST_AUTHENTICATION_NEEDED" ,"Y"); 
                
                // The user after login is read from the application's session data, not from
                // request parameters.
                postAuthUserId = getUserFromUIApplication(uiContext);
                
                // Runs before the context is rebuilt, so listeners get the old and new ids and the
                // previous guest mark is cleared first.
                handleUserChange(preAuthUserId, postAuthUserId, uiContext);
                
                /*Create all security aspect of the new user*/
                createSecurityContext(uiContext, postAuthUserId);
                createUserPreferences(uiContext);

                informValiatorsOfLogin(uiContext);

                // createSecurityResponse rebuilds context and preferences once more and, since
                // this is a login attempt, resolves the forward URL.
                return createSecurityResponse(uiContext, false);
            }
            else
            {
                // A failed login keeps the ERROR_MESSAGE set during doLogin, which
                // getLoginPageResponse copies into the response; without one, Login_Failed is
                // used.
                return getLoginPageResponse(uiContext, uiloginPage, isUserTryingToLogIn);
            }
        }
        
        // Is the current request url allowed ...
        SCUISecurityResponse validationRes = isValidRequest(uiContext, uiloginPage, isUserTryingToLogIn);
        if (validationRes.getReturnStatus()) {
        	postAuthUserId = getUserFromUIApplication(uiContext);
        	// With no prior user but a valid request, the session was authenticated elsewhere, so
        	// context, preferences and validator notification are set up here as for a fresh
        	// login.
        	if ( SCUIUtils.isVoid(preAuthUserId) ) {	// login was done outside this method
                uiContext.replaceAttribute( "SCUI_POST_AUTHENTICATION_NEEDED" ,"Y");

                /*Create all security aspect of the new user*/
                createSecurityContext(uiContext, postAuthUserId);
                createUserPreferences(uiContext);

                informValiatorsOfLogin(uiContext);
        	}
        	
            // With a prior user, a different id from the application triggers the switch handling;
            // with no prior user, handleUserChange does nothing.
            handleUserChange(preAuthUserId, postAuthUserId, uiContext);
        	
            return validationRes;
        }
        else if ( !validationRes.getReturnStatus() && !SCUIUtils.isVoid(preAuthUserId) ) {
        	// A failed check for a known user is final; only anonymous requests go on to guest or
        	// single sign-on login.
        	return validationRes;
        }
                
        // if no user is logged in, see if it is OK to allow YFS to do auto guest logon 
        boolean isLoginRequired = false;
        if( isGuestUserAvailable(uiContext) && shouldDoAutoGuestLogin(uiContext)) {
            setGuestUser(uiContext);
            uiContext.setAttribute("IS_GUEST_LOGIN", Boolean.TRUE); 
            isLoginRequired = true;
        }
        else if( SCUIUtils.isTrue(YFSUILoginManager.getInstance().isSingleSignOnEnabled()) ){
            // With no guest login, single sign-on still forces a login attempt through the login
            // manager.
            isLoginRequired = true;
        }
        if ( isLoginRequired ) {
            //To give insight to compatibility layer if is called from SCUI Login
            request.setAttribute("ERROR_MESSAGE", ""); 
            // ERROR_MESSAGE is cleared on the line above so that doLogin, which treats any
            // non-empty message after Login as failure, sees only errors from this attempt.
            request.setAttribute("FrameworkType", "PLATFORM_IMPL_UI_FRAMEWORK_LOGIN");

            String isCookieDisabled = null;
            // The isCookieDisabled value is captured before Login and written back only after a
            // successful login.
            Map cookiesMap = SCUIUtils.getCookiesMap(request, false);
            if(!SCUIUtils.isVoid(cookiesMap)) {
                isCookieDisabled = (String) cookiesMap.get("isCookieDisabled");
            }
            boolean isLoginSuccessfull = doLogin(uiContext, preAuthUserId, true);
            if (isLoginSuccessfull) {
                String guestUser = (String)uiContext.getRequest().getAttribute("UserId");
                if(guestUser != null){
                    // This must happen before createSecurityResponse, whose createSecurityContext
                    // compares the username with this session value to set the guest flag.
                    uiContext.getSession().setAttribute("scui-guest-user", guestUser);
                }
                if(!SCUIUtils.isVoid(isCookieDisabled)) {
                    SCUIUtils.setCookieInMap(request, "isCookieDisabled", isCookieDisabled);
                }
                SCUISecurityResponse res = createSecurityResponse(uiContext, false);
                
                //Give insight to post login Filters that user information has been changed(after auto Guest Logic)
                uiContext.replaceAttribute( "SCUI_POST_AUTHENTICATION_NEEDED" ,"Y");
                
                // Marks the request as authenticated for later filters after the guest or single
                // sign-on login.
                uiContext.replaceAttribute( "UserAuthenticationFilterCheck" , "Y");
                
                informValiatorsOfLogin(uiContext); 
                
                
                // Validators run only after they have been told of the login; any failure
                // invalidates the session that was just created.
                SCUISecurityResponse valRes = doRequestValidation(uiContext);
                if (valRes.getReturnStatus()) {
                    return res;
                }
                else {
                    // Give the invalidated session a friendly error message ...
                    if ( valRes.getForwardURL() == null ) {
                        // A validator failure with no forward URL of its own is replaced by a
                        // login page response carrying the validator's message.
                        SCUISecurityResponse loginPageResponse = getLoginPageResponse(uiContext, uiloginPage, isUserTryingToLogIn);
                        loginPageResponse.setErrorMessage(valRes.getErrorMessage());
                        valRes = loginPageResponse;
                    }
                    invalidateSession(uiContext);
                    
                    return valRes;
                }
            }
            
            else
            {
                return getLoginPageResponse(uiContext, uiloginPage, isUserTryingToLogIn);
            }
        }
        
        // No user and no login possible; false lets applyReferrerAttribute record the current GET
        // path as the referrer.
        return getLoginPageResponse(uiContext, uiloginPage, false);
    }

    /**
     * Success is judged by the ERROR_MESSAGE request attribute being empty once Login returns; any
     * non-empty value, whoever set it, makes this return false.
     */
    private boolean doLogin(SCUIContext uiContext, String preAuthUserId, boolean isGuestUser) {
   
        // Register with the session change handler
        SCUISessionChangeListener.addListener(new SCUISessionChangeHandler());
        HttpServletRequest request = uiContext.getRequest();
                
        // Session data is captured only for a guest-to-real-user switch, and restoreSession
        // below puts it back after Login changes the session. When there is no switch it is
        // null.
        boolean isUserSwitchingGuest = isUserInTransitionFromGuestToActual(uiContext, preAuthUserId, isGuestUser);
         
        try {
            SCUISessionChangeData sessionData = null;
            if (isUserSwitchingGuest) {
                // Capture session data before change in session take place
                sessionData = SCUISessionChangeListener.notifyListeners(uiContext, true);
            }
            
            YFSUILoginManager.getInstance().Login( request, uiContext.getResponse() );

            String errorMessage = (String)request.getAttribute("ERROR_MESSAGE");
            if(!SCUIUtils.isVoid(errorMessage)){
                return false;
            }
            SCUIPlatformUtils.restoreSession(uiContext, sessionData);
            if (isUserSwitchingGuest) {
                // After a guest-to-real switch the guest id is stored again in the session, so
                // isGuestUserAvailable still finds it on later requests.
                String guestUser = getGuestUser(uiContext);
                if(guestUser != null){
                    uiContext.getSession().setAttribute("scui-guest-user", guestUser);
                }
            }
            return true;
        }
        catch (SCUIRequestValidationException ex) {
            // Validation exceptions reach the caller; any other exception becomes ERROR_MESSAGE
            // and a false result, so callers go to the login page.
            throw ex;
        }
        catch (Exception e) {
            request.setAttribute("ERROR_MESSAGE", e.getMessage());
            return false;
        }
    }
    
    /**
     * Check if request URL is valid
     * 
     * @param uiContext
     */
    private SCUISecurityResponse isValidRequest(SCUIContext uiContext, String uiloginPage, boolean isUserTryingToLogIn) {
        
        // Runs the filter manager's check on the request, then every request validator; either
        // failure leads to a login-page response.
        HttpServletRequest httpRequest = uiContext.getRequest();
        HttpServletResponse httpResponse = uiContext.getResponse();
        
        // Building this response also runs applyReferrerAttribute, so the referrer attribute is
        // set even when the request turns out to be valid.
        SCUISecurityResponse failedResponse = getLoginPageResponse(uiContext, uiloginPage, isUserTryingToLogIn);
        
        if (httpRequest.getAttribute("UserAuthenticationFilterCheck") ==  "Y") {
            return DEFAULT_VALID_RESPONSE;
        }
        
        ServletContext context = uiContext.getServletContext();
        YFCFilterManager fm = YFCFilterManager.getInstance(context);
        
        //To give insight to compatibility layer if is called from SCUI Login
        httpRequest.setAttribute("FrameworkType", "PLATFORM_IMPL_UI_FRAMEWORK_LOGIN");
        try {
            boolean isValidRequest = fm.processRequest(
                    httpRequest, 
                    httpResponse);

            // When the filter manager rejects the request, the prebuilt login response is returned
            // and the validators do not run.
            if ( !isValidRequest ) {
                return failedResponse;
            }
            
            // Is all aspects of the request valid ...
            SCUISecurityResponse res = doRequestValidation(uiContext);
            if (res.getReturnStatus()) {
                // Marks the request as having passed both the filter manager and the validators.
                httpRequest.setAttribute("UserAuthenticationFilterCheck", "Y");
            }
            else {
                // Any validator failure invalidates the session; a failure with no forward URL
                // becomes a login page response carrying the validator's message.
                if ( res.getForwardURL() == null ) {
                    SCUISecurityResponse loginPageResponse = getLoginPageResponse(uiContext, uiloginPage, isUserTryingToLogIn);
                    loginPageResponse.setErrorMessage(res.getErrorMessage());
                    res = loginPageResponse;
                }       
                invalidateSession(uiContext);
            }
            return res;
        }
        catch (SCUIRequestValidationException ex) {
            throw ex;
        }
        catch (Exception e) {
            // Other exceptions are stored as ERROR_MESSAGE, and the prebuilt response already
            // holds the message that was present when it was built.
            httpRequest.setAttribute("ERROR_MESSAGE", e.getMessage());
            return failedResponse;
        }
    }
        
    private void handleUserChange(String preAuthUserId, String postAuthUserId, SCUIContext uiContext) {
        // Acts only when a previous user existed and the new id differs; for example, pre userA
        // and post userB triggers it, while pre null, or pre and post both userA, does nothing.
        if ( !SCUIUtils.isVoid(preAuthUserId) && !SCUIUtils.equals(preAuthUserId, postAuthUserId) ) {
            
            /* State change happening from one user to the other */
            uiContext.replaceAttribute( "SCUI_POST_AUTHENTICATION_NEEDED" ,"Y"); 
            
            // Ensure existing guest user for previous session is made blank.
            uiContext.getSession().setAttribute("scui-guest-user", null);
            if(uiContext.getSecurityContext() != null){
            	uiContext.getSecurityContext().setGuestUser(false);
            }
            // Listeners learn of the switch only after the guest marks are cleared.
            SCUISessionUserChangeListener.notifyListeners(preAuthUserId, postAuthUserId, uiContext);
        }
    }

    // Is the current user transitioning from being the guest user to the real one
    private boolean isUserInTransitionFromGuestToActual(SCUIContext uiContext,
            String preAuthUserId, boolean isGuestUser) {
     
        // True only for a non-guest login where a guest id can be resolved and equals the current
        // login id; for example, pre-login guest1 with guest id guest1 gives true, and guest
        // logins always give false.
        if ( !isGuestUserAvailable(uiContext) ) {
            return false;
        }
        
        if ( !isGuestUser ) {
            if ( SCUIUtils.equals(preAuthUserId, getGuestUser(uiContext)) ) {
                return true;
            }
            else {
                return false;
            }            
        }

        return false;
    }
    
    private boolean isGuestUserAvailable(SCUIContext uiContext) {
        // Checks the session mark first, then falls back to getGuestUser, which may consult the
        // UserId request attribute, a provider or the servlet init parameter.
        if (uiContext.getSession().getAttribute("scui-guest-user") != null) {
            return true;
        }
        else if (getGuestUser(uiContext) != null) {
            return true;
        }
        return false;
    }

    private void setGuestUser(SCUIContext uiContext) {
        
        // If there is a guest user configured ...
        String guestUser = getGuestUser(uiContext);
        // A void guest id leaves UserId unset, so this step adds no guest id for the login that
        // follows.
        if ( !SCUIUtils.isVoid(guestUser) ) {
            
            // Set the user id in the request
            uiContext.getRequest().setAttribute("UserId", guestUser);
        }        
    }

    private String getGuestUser(SCUIContext uiContext) {
        // The UserId request attribute takes precedence, so once setGuestUser has run the same id
        // is returned without asking the provider; otherwise a configured provider, and failing
        // that the scui-guest-user init parameter, supplies it.
        String guestUser = (String) uiContext.getRequest().getAttribute("UserId");
        if(guestUser != null){
            return guestUser;
        } else {
            ISCUIGuestUserProvider guestUserProvider = SCUIGuestUserHelper.getGuestUserProvider(uiContext);
            
            if ( guestUserProvider != null ) {
                guestUser = guestUserProvider.getGuestUser(uiContext);
            }
            else {
                guestUser = uiContext.getServletContext().getInitParameter("scui-guest-user");
            }
            return guestUser;
        }
    }

    private boolean shouldDoAutoGuestLogin(SCUIContext uiContext) {
        
        ISCUIAutoGuestLoginProvider autoGuestLoginProvider = SCUIAutoGuestLoginHelper.getAutoGuestLoginProvider(uiContext);
        
        if ( autoGuestLoginProvider != null ) {
            
            // A configured provider alone decides; the request flags below are then ignored.
            return autoGuestLoginProvider.allowAutoGuestLogin(uiContext);
        }
        
        // Defaulting the auto guest user login on a new user's first request.
        boolean isNewRequest = !"Y".equalsIgnoreCase(uiContext.getRequest().getParameter("scFlag"));
        
        if ( isNewRequest ) {
            return true;
        }
        else {
            
            return SCUIUtils.isTrue(uiContext.getRequest().getParameter("scGuestUser"));
        }      
    }

    /**
     * Rebuilds context and preferences from request and session data, since no user is passed,
     * then sets a forward URL only for login attempts or OIDC; the status is always true.
     */
    private SCUISecurityResponse createSecurityResponse(SCUIContext uiContext, boolean isOIDCLogin) {

        HttpServletRequest request = uiContext.getRequest();

        String uiloginPage = SCUIPlatformUtils.getLoginPage(uiContext);
        
        // TARGET_URL is passed to getForwardURL as the default destination.
        String defaultUrl = (String) request.getAttribute( "TARGET_URL" );
        
        /* Create all security aspects of the new user 
         * Please make sure that the ordering of the following does not change .
         */
        createSecurityContext(uiContext, null);
        // createUserPreferences throws if no security context exists, which happens when
        // createSecurityContext finds no user id anywhere.
        createUserPreferences(uiContext);
        
        String fwdUrl = null;
            
        boolean isUserTryingToLogIn = SCUIPlatformUtils.isUserTryingToLogIn(uiContext, uiloginPage);
        
        if (isUserTryingToLogIn || isOIDCLogin) {
            fwdUrl = SCUIPlatformUtils.getForwardURL(uiContext, defaultUrl);
        }    
        
        return new SCUISecurityResponse(true, fwdUrl);
    }
    
    /**
     * Takes the login id from the argument, else the UserId parameter, else the UserId attribute,
     * but a Loginid on the session's CurrentUser element overrides all of them; with no id at all
     * the existing context is left in place.
     */
    private void createSecurityContext(SCUIContext uiContext, String user) {
    
        String sUserId = user;
        
        if ( sUserId == null ) {
            sUserId = uiContext.getRequest().getParameter( "UserId" );
        }
        
        if ( sUserId == null ) {
            sUserId = (String) uiContext.getRequest().getAttribute( "UserId" );
        }
        
        HttpSession session = uiContext.getSession();
        
        YFCElement currentUserElem =  null;
        
        if ( !SCUIUtils.isVoid(session) ) {
            currentUserElem =  (YFCElement)session.getAttribute( "CurrentUser" );
            if ( !SCUIUtils.isVoid(currentUserElem) && currentUserElem.hasAttribute("Loginid") ) {
                sUserId = currentUserElem.getAttribute("Loginid");
            }
        }
                
        if ( sUserId == null ) {
            return;
        }
        
        SCUISecurityContext securityCtx = new SCUISecurityContext(sUserId);
        
        if ( SCUIUtils.isVoid(currentUserElem) ) {
            currentUserElem =  (YFCElement)session.getAttribute( "CurrentUser" ); 
        }
        
        if ( !SCUIUtils.isVoid(currentUserElem) ) {
            // The username comes only from the CurrentUser element; the guest check below compares
            // this username.
            securityCtx.setUsername( currentUserElem.getAttribute("Username") );
        }
        
        /* If ycp_who_ProgId is not yet set in the session, default it to
         * the application id, or to WUFConsole when there is none.
         */
        
         if ( !SCUIUtils.isVoid(session) ) {
            String who_progId = (String)session.getAttribute("ycp_who_ProgId");
            if (SCUIUtils.isVoid(who_progId)) {
                who_progId =  SCUIUtils.getApplicationId(uiContext);             
                if (SCUIUtils.isVoid(who_progId))  {
                    who_progId = "WUFConsole";
                }
               session.setAttribute("ycp_who_ProgId",who_progId);
           }
         }
        
        // Check for guest user
        sUserId = securityCtx.getUsername();
        String guest = (String)uiContext.getSession().getAttribute("scui-guest-user");
        if (sUserId.equals(guest)) {
            securityCtx.setGuestUser(true);;
        }
        else {        
            securityCtx.setGuestUser(false);
        }
        
        uiContext.setSecurityContext( securityCtx );
    }
    
    private void createUserPreferences(SCUIContext uiContext) {
        
        // Enforces the ordering rule: preferences depend on the guest flag and user that
        // createSecurityContext stores.
        if (uiContext.getSecurityContext() == null) {
            SCUIException e = new SCUIException("SecurityContext is empty, it should be created before setting user preferences");
            if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
                logger.error(G11N.getString("resources/afc", "SCUIAuthenticationProvider: SCUIException occurrred: SecurityContext is empty, it should be created before setting user preferences "));
            }
            throw e;
        }
        
        if (uiContext.getSecurityContext().isGuestUser()) {
            // Guests get preferences chosen from request data, and no helper cookies are written
            // for them.
            createUserPreferencesForGuest(uiContext);
            return;
        }
        
        UIApplication uiApplication = UIApplication.getInstance( SCUIUtils.getApplicationId(uiContext) );
        
        // Default the needed preferences
        SCUIUserPreferences userPref = new SCUIUserPreferences(); 
        uiApplication.getTheme(uiContext.getSession(), uiContext.getServletContext());
        // Theme and locale come from the application's per-session data rather than from request
        // parameters or cookies, unlike guest preferences.
        userPref.setTheme(new SCUITheme(uiApplication.getBasicTheme(uiContext.getSession())));
        userPref.setLocale(new SCUILocale( uiApplication.getLocale(uiContext.getSession()) ));
        
        // Report the user preferences in the UI Context
        uiContext.setUserPreferences(userPref);
        
        // Runs after the preferences are stored, because setHelperCookies reads them back from the
        // context.
        setHelperCookies( uiContext );
    }

    private void createUserPreferencesForGuest(SCUIContext uiContext) {
        
        UIApplication uiApplication = UIApplication.getInstance( SCUIUtils.getApplicationId(uiContext) );
        
        // Default the needed preferences
        SCUIUserPreferences userPref = new SCUIUserPreferences();
  
        SCUILocale locale = findGuestLocale(uiContext);
        // The chosen locale and theme are also written into the session through UIApplication, so
        // later application calls see the same values.
        uiApplication.setYFCLocaleInSession(uiContext.getSession(), 
                locale.getLocaleCode());
        userPref.setLocale(locale);

        SCUITheme theme = findGuestTheme(uiContext);
        uiApplication.setThemeInSession(uiContext.getSession(), theme.getName(), uiContext.getServletContext());
        userPref.setTheme(theme);

        // Report the user preferences in the UI Context
        uiContext.setUserPreferences(userPref);
    }
    /**
     * Writes session cookies with max age -1, scoped to the context path, holding the locale code
     * and, when non-empty, the theme name; findGuestLocale and findGuestTheme read these same
     * names on later requests.
     */
    private void setHelperCookies( SCUIContext uiContext )
    {
        
        SCUIUserPreferences userPref = uiContext.getUserPreferences();
        
        if ( userPref == null ) {
            return;
        }

        ISCUILocale locale = userPref.getLocale();
        SCUITheme theme = userPref.getTheme();

        Cookie cookie = new Cookie("LocaleCode", locale.getLocaleCode()); 
        cookie.setMaxAge(-1);
        cookie.setPath(uiContext.getRequest().getContextPath());
        uiContext.getResponse().addCookie(cookie);

        if ( !SCUIUtils.isVoid(theme.getName()) ) {
            Cookie themeCookie = new Cookie("Theme", theme.getName()); 
            themeCookie.setMaxAge(-1);
            themeCookie.setPath(uiContext.getRequest().getContextPath());
            uiContext.getResponse().addCookie(themeCookie);
        }
    }

    /**
     * Finds the locale to use for the guest user.
     */
    private SCUILocale findGuestLocale(SCUIContext uiContext)
    {
        /**
         * Property to use the locale information that is stored in the database, 
         * instead of any user data request parameter/cookies.
         */
        if(!YFCConfigurator.getInstance().getBooleanProperty("yfs.force.dblocale.for.guestuser", false)){
        	
        	// 1. Look for the localeCode request parameter
        	// 2. Look for the localeCode cookie
        	// 3. Look for the Accept-Language header
        	// 4. Use application default locale
        	
        	HttpServletRequest req = uiContext.getRequest();
        	
        	// 1. Look for the localeCode request parameter
        	String localeCode = req.getParameter("LocaleCode");
        	// A code YFCLocale does not know falls through to the cookie step.
        	if(!SCUIUtils.isVoid(localeCode)){
        		YFCLocale yfcLocale = YFCLocale.getYFCLocale(localeCode);
        		if(yfcLocale != null){
        			return new SCUILocale(yfcLocale);
        		}
        	}
        	
        	// 2. Look for the localeCode cookie
        	Cookie[] cookies = uiContext.getRequest().getCookies();
        	if( cookies != null )
        	{
        		for( int i=0; i<cookies.length; i++ )
        		{
        			Cookie cookie = cookies[i];
        			// Only the first LocaleCode cookie is considered; an unknown value ends the
        			// cookie search and moves on to the header.
        			if("LocaleCode".equals(cookie.getName())){
        				localeCode = cookie.getValue();
        				YFCLocale yfcLocale = YFCLocale.getYFCLocale(localeCode);
                		if(yfcLocale != null){
                			return new SCUILocale(yfcLocale);
                		}
        				break;
        			}
        		}
        	}
        	
        	// 3. Check the Accept-Language header
        	localeCode = req.getHeader(ACCEPT_LANGUAGE_HTTP_HEADER);
        	// For example, the header fr-FR;q=0.8,ko;q=1.0 is tried in header order, ignoring q
        	// values: first language fr with country FR, then language ko with no country.
        	if(!SCUIUtils.isVoid(localeCode)){
        		
        		// Split the string if there are multiple locale codes.
        		String[] toks = localeCode.split(",");
        		
        		List availableLocales = YFCLocale.getAvailableLocaleCode();
        		for(int i=0; i<toks.length; i++){
        			String tok = toks[i];
        			// Cases like 
        			// fr-FR;q=0.8 
        			// ko;q=1.0
        			localeCode = tok.split(";")[0];
        			String[] parts = localeCode.split("-");
        			String language = parts[0];
        			String country = null;
        			if(parts.length > 1){
        				country = parts[1];
        			}
        			
        			Iterator it = availableLocales.iterator();
        			while(it.hasNext()){
        				String availabeCode = (String)it.next();
        				YFCLocale locale = YFCLocale.getYFCLocale(availabeCode);
        				if(locale.getLanguage().equalsIgnoreCase(language)){
        					// A token without a country matches only a locale with no country, and
        					// a token with a country needs the same country, ignoring case; so en
        					// does not match a locale whose country is US.
        					if(locale.getCountry() == null && country == null 
        						|| country != null && country.equalsIgnoreCase(locale.getCountry()))
        					{
        						return new SCUILocale(locale);
        					}
        				}
        			}
        		}
        	}
        
        }
        
        // 4. Use application default locale
        UIApplication uiApplication = UIApplication.getInstance( SCUIUtils.getApplicationId(uiContext) );
        // Reached when the yfs.force.dblocale.for.guestuser property is true or no earlier step
        // found a known locale.
        return new SCUILocale(uiApplication.getLocale(uiContext.getSession()));
    }

    private SCUITheme findGuestTheme(SCUIContext uiContext) {
        
        // Search order is the Theme parameter, then the first Theme cookie, then the application's
        // basic theme.
        String theme = uiContext.getRequest().getParameter("Theme");

        if(!SCUIUtils.isVoid(theme)){
            return new SCUITheme(theme);
        }

        Cookie[] cookies = uiContext.getRequest().getCookies();
        if( cookies != null )
        {
            for( int i=0; i<cookies.length; i++ )
            {
                Cookie cookie = cookies[i];
                if("Theme".equals(cookie.getName())){
                    theme = cookie.getValue();
                    if(!SCUIUtils.isVoid(theme)){
                        return new SCUITheme(theme);
                    }
                    // Only the first Theme cookie is read; an empty value stops the search and the
                    // application theme is used.
                    break;
                }
            }
        }
        
        UIApplication uiApplication = UIApplication.getInstance( SCUIUtils.getApplicationId(uiContext) );
        uiApplication.getTheme(uiContext.getSession(), 
                uiContext.getServletContext());
        String basicTheme = uiApplication.getBasicTheme(uiContext.getSession());
                
        // A void basic theme becomes an empty name, so SCUITheme is never built from a null value.
        if ( SCUIUtils.isVoid(basicTheme) ) {
            basicTheme = "";
        }
        
        return new SCUITheme(basicTheme);
    }

    private String getUserFromUIApplication(SCUIContext uiContext) {

        UIApplication uiApplication = UIApplication.getInstance(SCUIUtils.getApplicationId(uiContext));

        // Returns null when no UIApplication instance exists, which leaves the post-login user id
        // void.
        if (uiApplication != null) {
            return uiApplication.getUserId(uiContext.getSession());
        }
        else {
            return null;
        }
    }

    /**
     * Always a failed response pointing at the given page; the request's ERROR_MESSAGE is copied,
     * defaulting to Login_Failed.
     */
    private SCUISecurityResponse getLoginPageResponse(SCUIContext uiContext, String uiloginPage, boolean isUserTryingToLogIn) {
        
        HttpServletRequest request = uiContext.getRequest();
        
        applyReferrerAttribute(uiContext, isUserTryingToLogIn);

        String errorMessage = (String)request.getAttribute("ERROR_MESSAGE");
        if ( SCUIUtils.isVoid(errorMessage) ) {
            errorMessage = "Login_Failed";
        }

        SCUISecurityResponse loginPageResponse = new SCUISecurityResponse(false, uiloginPage);
        loginPageResponse.setErrorMessage(errorMessage);
        
        return loginPageResponse;
    }

    /**
     * Runs validators in the set's iteration order and stops at the first failure, returning that
     * validator's own response; an empty set counts as valid.
     */
    private SCUISecurityResponse doRequestValidation(SCUIContext uiContext) 
    {
        HashSet requestValidatorSet = SCUIRequestValidatorHelper.getRequestValidators(uiContext);
        
        if ( requestValidatorSet.size() == 0 ) {
            return DEFAULT_VALID_RESPONSE;
        }

        Iterator it = requestValidatorSet.iterator();
        
        while ( it.hasNext() ) {
            ISCUIRequestValidator requestValidator = (ISCUIRequestValidator)it.next();
            
            SCUISecurityResponse validatorSecurityResponse = requestValidator.validate( uiContext );
            if (!validatorSecurityResponse.getReturnStatus()) {

                if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
                    logger.error(G11N.getString("resources/afc", "SCUIAuthenticationProvidor: RequestValidator's validation failed."));
                    logger.error("CSRF failing for the URL: " + uiContext.getRequest().getRequestURI());
                    if (!SCUIUtils.isVoid(validatorSecurityResponse.getForwardURL())) {
                        logger.error(G11N.getString("resources/afc", "SCUIAuthenticationProvidor: Forwarding to {1}", 
                                new String[] {validatorSecurityResponse.getForwardURL()}));
                    }
                }

                return validatorSecurityResponse;
            }
        }

        return DEFAULT_VALID_RESPONSE;
    }

    private void informValiatorsOfLogin(SCUIContext uiContext) 
    {
        // Calls handleLogin on every registered validator in set order, so they see each login
        // before doRequestValidation runs them.
        HashSet requestValidatorSet = SCUIRequestValidatorHelper.getRequestValidators(uiContext);
        
        if ( requestValidatorSet.size() == 0 ) {
            return;
        }

        Iterator it = requestValidatorSet.iterator();
        
        while ( it.hasNext() ) {
            ISCUIRequestValidator requestValidator = (ISCUIRequestValidator)it.next();
            
            requestValidator.handleLogin( uiContext );
        }
    }

    private void invalidateSession(SCUIContext uiContext) {
        // Per the servlet API, this session object cannot be used afterwards in this request.
        uiContext.getSession().invalidate();
    }
    
    private void applyReferrerAttribute(SCUIContext uiContext, boolean isUserTryingToLogIn) {
        
        HttpServletRequest request = uiContext.getRequest();

        String uiloginPage = SCUIPlatformUtils.getLoginPage(uiContext);

        // Skipped for login attempts and for URLs containing the login page, so the login page
        // never records itself as referrer.
        if ( isUserTryingToLogIn ||
             uiContext.getRequest().getRequestURL().toString().indexOf(uiloginPage) > -1 ) {
            return;
        }
        
        // Only GET requests are recorded.
        if ( !"GET".equalsIgnoreCase(request.getMethod()) ) {
            return;
        }
        
        String referrerPath= request.getRequestURI();
        String contextRoot = request.getContextPath();
        
        int beginIndex = referrerPath.indexOf(contextRoot);
        
        if ( beginIndex == -1 ) {
            return;
        }
        
        // For URI /app/console/home.jsp with context path /app this gives /console/home.jsp; the
        // cut is made at the context path's length, not at beginIndex.
        referrerPath = referrerPath.substring(contextRoot.length());
        
        request.setAttribute("scui-login-page-referrer",referrerPath);
    }

    public void init() {}

    public void sessionDestroyed(HttpSessionEvent sessionEvent) {}

	/**
	 * Rebuilds the security context for the new user, then the preferences, in the same order the
	 * login paths use; a null newUser makes createSecurityContext fall back to request and session
	 * data.
	 */
	@Override
	public void handleSessionUserChange(String oldUser, String newUser,
			SCUIContext uiContext) {
	
		
		//////////////////////////////
		//creating security context and setting user preferences for 
		//newUser after changing context
		////////////////////////////
			createSecurityContext(uiContext, newUser);
			createUserPreferences(uiContext); 
		
	}
    
    
}
