package com.obbenor.ui.web.framework.extensions;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.security.SCUISecurityResponse;

/**
 * Runs after a successful authentication; named by context parameters scui-post-authentication-provider*.
 */
public interface ISCUIPostAuthenticationProvider extends ISCUISessionAware {

	public void init();

	public SCUISecurityResponse postAuthenticate(SCUIContext uiContext);
}
