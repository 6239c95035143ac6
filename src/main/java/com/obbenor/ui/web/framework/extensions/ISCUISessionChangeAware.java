package com.obbenor.ui.web.framework.extensions;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.listeners.SCUISessionChangeData;

/**
 * Told when the session of a user is about to change (a login replaces it); registered with
 * SCUISessionChangeListener.
 */
public interface ISCUISessionChangeAware {

	/**
	 * Before the change a handler puts into sessionData what must survive it.
	 */
	public void handleSessionChange(SCUIContext uiContext, boolean beforeChange, SCUISessionChangeData sessionData);
}
