package com.obbenor.ui.web.platform.extensions;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUISessionAware;

/**
 * Decides whether a request without a user is logged in as the guest user; named by the context
 * parameter scui-auto-guest-login-provider.
 */
public interface ISCUIAutoGuestLoginProvider extends ISCUISessionAware {

    public boolean allowAutoGuestLogin(SCUIContext uiContext);
}
