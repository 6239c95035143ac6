package com.obbenor.ui.web.framework.extensions;

import com.obbenor.ui.web.framework.context.SCUIContext;

/**
 * Issues and checks the secure cookie of HTTPS sessions; named by the context parameter scui-secure-cookie-provider.
 */
public interface ISCUISecureCookieProvider extends ISCUISessionAware {

	public void init();

	public void setSecureCookie(SCUIContext uiContext);

	public boolean validateCookie(SCUIContext uiContext);

	public boolean isSecureConnection(SCUIContext uiContext);
}
