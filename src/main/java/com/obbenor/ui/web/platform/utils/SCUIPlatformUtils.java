package com.obbenor.ui.web.platform.utils;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.listeners.SCUISessionChangeData;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.obbenor.ui.web.platform.extensions.ISCUILoginPageProvider;
import com.obbenor.ui.web.platform.helpers.SCUILoginPageHelper;
import com.obbenor.woodstock.util.frame.Manager;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Login page, bypass list, forward URL and session helpers of the platform authentication.
 */
public class SCUIPlatformUtils {

    private static final String DEFAULT_LOGIN_PAGE = "/console/login.jsp";

    private static final String HOME_PAGE = "/console/home.jsp";

    /**
     * yfs property: comma-separated context-relative paths that need no authentication; an entry
     * ending with "/" covers every path below it.
     */
    private static final String BYPASS_LIST_PROPERTY = "scui.authentication.bypass.urls";

    /**
     * The page of the scui-login-page-provider when it names one, else the default login page.
     */
    public static String getLoginPage(SCUIContext uiContext) {
        ISCUILoginPageProvider loginPageProvider = SCUILoginPageHelper.getLoginPageProvider(uiContext);
        String loginPage = loginPageProvider == null ? null : loginPageProvider.getLoginPage(uiContext);
        return SCUIUtils.isVoid(loginPage) ? DEFAULT_LOGIN_PAGE : loginPage;
    }

    /**
     * True for a POST of UserId to the login page.
     */
    public static boolean isUserTryingToLogIn(SCUIContext uiContext, String loginPage) {
        HttpServletRequest request = uiContext.getRequest();
        return "POST".equalsIgnoreCase(request.getMethod()) && request.getParameter("UserId") != null
                && getPath(request).equals(loginPage);
    }

    public static boolean isLoginPage(SCUIContext uiContext) {
        return getPath(uiContext.getRequest()).equals(getLoginPage(uiContext));
    }

    public static boolean isUrlInByPassList(SCUIContext uiContext) {
        String byPassList = Manager.getProperty("yfs", BYPASS_LIST_PROPERTY);
        if (SCUIUtils.isVoid(byPassList)) {
            return false;
        }
        String path = getPath(uiContext.getRequest());
        for (String entry : byPassList.split(",")) {
            entry = entry.trim();
            if (entry.endsWith("/") ? path.startsWith(entry) : path.equals(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The scui-login-page-referrer that the login form sends back, else defaultUrl, else the home
     * page. Only context-relative paths are taken.
     */
    public static String getForwardURL(SCUIContext uiContext, String defaultUrl) {
        String referrer = uiContext.getRequest().getParameter("scui-login-page-referrer");
        if (isContextRelative(referrer)) {
            return referrer;
        }
        if (isContextRelative(defaultUrl)) {
            return defaultUrl;
        }
        return HOME_PAGE;
    }

    /**
     * Puts back into the session the kept attributes that it does not hold; null does nothing.
     */
    public static void restoreSession(SCUIContext uiContext, SCUISessionChangeData sessionData) {
        if (sessionData == null) {
            return;
        }
        HttpSession session = uiContext.getSession();
        for (Map.Entry<String, Object> attribute : sessionData.getAttributes().entrySet()) {
            if (session.getAttribute(attribute.getKey()) == null) {
                session.setAttribute(attribute.getKey(), attribute.getValue());
            }
        }
    }

    /**
     * The session's CurrentOrganization, or null.
     */
    public static YFCElement getUserOrganizationElement(SCUIContext uiContext) {
        HttpSession session = uiContext.getRequest().getSession(false);
        return session == null ? null : (YFCElement) session.getAttribute("CurrentOrganization");
    }

    /**
     * The request path inside the application, as the container resolved it.
     */
    private static String getPath(HttpServletRequest request) {
        String servletPath = request.getServletPath() == null ? "" : request.getServletPath();
        return request.getPathInfo() == null ? servletPath : servletPath + request.getPathInfo();
    }

    private static boolean isContextRelative(String url) {
        return !SCUIUtils.isVoid(url) && url.startsWith("/") && !url.startsWith("//") && !url.startsWith("/\\");
    }
}
