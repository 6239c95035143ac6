package com.obbenor.ui.web.framework.extensions;

import com.obbenor.ui.web.framework.context.SCUIContext;

/**
 * Told when the user of a session changes; registered with SCUISessionUserChangeListener.
 */
public interface ISCUISessionUserChangeAware {

	public void handleSessionUserChange(String oldUser, String newUser, SCUIContext uiContext);
}
