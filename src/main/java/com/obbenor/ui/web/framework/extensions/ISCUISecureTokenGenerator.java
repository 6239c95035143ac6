package com.obbenor.ui.web.framework.extensions;

import com.obbenor.ui.web.framework.context.SCUIContext;

/**
 * Generates the secure token of a session.
 */
public interface ISCUISecureTokenGenerator extends ISCUISessionAware {

	public void init();

	public String generateSecureToken(SCUIContext uiContext);
}
