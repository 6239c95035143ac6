package com.obbenor.ui.web.platform.extensions;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUISessionAware;

/**
 * Gives the guest user's login id for a request; named by the context parameter
 * scui-guest-user-provider.
 */
public interface ISCUIGuestUserProvider extends ISCUISessionAware {

    public String getGuestUser(SCUIContext uiContext);
}
