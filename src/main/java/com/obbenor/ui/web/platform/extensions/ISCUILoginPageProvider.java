package com.obbenor.ui.web.platform.extensions;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUISessionAware;

/**
 * Gives the context-relative login page of the application; named by the context parameter
 * scui-login-page-provider.
 */
public interface ISCUILoginPageProvider extends ISCUISessionAware {

    public String getLoginPage(SCUIContext uiContext);
}
