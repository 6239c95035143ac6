/*
 * Grants access by reading the CurrentUser element from the existing HTTP session and matching the
 * resource id against its permitted list. Nothing is cached, so every check reads the session
 * again.
 */
package com.obbenor.ui.web.platform.security;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUIAuthorizationProvider;
import com.obbenor.ui.web.framework.extensions.ISCUIResourcePermission;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.pelmevel.yfc.dom.YFCElement;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

/**
 * A resource is permitted when its id is one of the comma-separated PermittedResourceIds of the
 * session's CurrentUser.
 */
public class SCUIAuthorizationProvider implements ISCUIAuthorizationProvider {

    /**
     * One shared marker object, returned for every permitted resource.
     */
    private static final ISCUIResourcePermission PERMITTED = new ISCUIResourcePermission() {
    };

    public void init() {
    }

    /**
     * A permission for a permitted resource, else null.
     */
    public ISCUIResourcePermission getPermission(SCUIContext uiContext, String resourceId) {
        return hasPermission(uiContext, resourceId) ? PERMITTED : null;
    }

    public boolean hasPermission(SCUIContext uiContext, String resourceId) {
        if (SCUIUtils.isVoid(resourceId)) {
            return false;
        }
        // getSession(false) does not create a session; when there is none there is no user, so
        // access is denied.
        HttpSession session = uiContext.getRequest().getSession(false);
        Object currentUser = session == null ? null : session.getAttribute("CurrentUser");
        // instanceof is also false when the attribute is missing.
        if (!(currentUser instanceof YFCElement)) {
            return false;
        }
        String permittedResourceIds = ((YFCElement) currentUser).getAttribute("PermittedResourceIds");
        // Entries are trimmed and then compared exactly, case included. For example, "orders,
        // Returns" permits "Returns" but not "returns".
        for (String permittedResourceId : permittedResourceIds.split(",")) {
            if (permittedResourceId.trim().equals(resourceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing is held per session or per user, so the end of a session and a change of user need
     * no work.
     */
    public void sessionDestroyed(HttpSessionEvent sessionEvent) {
    }

    public void handleSessionUserChange(String oldUser, String newUser, SCUIContext uiContext) {
    }
}
