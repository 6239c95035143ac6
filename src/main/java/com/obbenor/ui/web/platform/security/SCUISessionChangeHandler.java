package com.obbenor.ui.web.platform.security;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUISessionChangeAware;
import com.obbenor.ui.web.framework.listeners.SCUISessionChangeData;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;

/**
 * Before a guest logs in as a real user, keeps the attributes of the guest's session, so that
 * SCUIPlatformUtils.restoreSession can put back into the user's session those the login did not
 * set.
 */
public class SCUISessionChangeHandler implements ISCUISessionChangeAware {

    public void handleSessionChange(SCUIContext uiContext, boolean beforeChange, SCUISessionChangeData sessionData) {
        if (!beforeChange) {
            return;
        }
        HttpSession session = uiContext.getSession();
        for (Enumeration<String> names = session.getAttributeNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            sessionData.setAttribute(name, session.getAttribute(name));
        }
    }
}
