package com.obbenor.ui.web.framework.listeners;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUISessionAware;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

/**
 * Drops the framework's own state (security context, user preferences) from a session that ends.
 * Registered after the providers' listener, so the providers still see it.
 */
public class SCUIHttpSessionListener implements ISCUISessionAware {

	public void sessionDestroyed(HttpSessionEvent sessionEvent) {
		HttpSession session = sessionEvent.getSession();
		session.removeAttribute(SCUIContext.SECURITY_CONTEXT_ATTR);
		session.removeAttribute(SCUIContext.USER_PREFERENCES_ATTR);
	}
}
