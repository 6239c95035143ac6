package com.obbenor.ui.web.framework.extensions;

import javax.servlet.http.HttpSessionEvent;

/**
 * Told when an HTTP session ends; registered with SCUISessionListener.
 */
public interface ISCUISessionAware {

	public void sessionDestroyed(HttpSessionEvent sessionEvent);
}
