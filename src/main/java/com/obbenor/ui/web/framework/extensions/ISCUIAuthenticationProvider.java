/*
 * SCUIAuthenticationHelper creates one per application through its no-argument constructor and
 * calls init before registering it.
 */
package com.obbenor.ui.web.framework.extensions;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.security.SCUISecurityResponse;

/**
 * The application's authentication, named by the context parameter scui-authentication-provider.
 */
public interface ISCUIAuthenticationProvider extends ISCUISessionAware, ISCUISessionUserChangeAware {

	public void init();

	public SCUISecurityResponse authenticate(SCUIContext uiContext);

	/**
	 * validateSecureCookie passes errorType 1 when the secure cookie is invalid.
	 */
	public SCUISecurityResponse getLoginPageResponse(SCUIContext uiContext, int errorType);
}
