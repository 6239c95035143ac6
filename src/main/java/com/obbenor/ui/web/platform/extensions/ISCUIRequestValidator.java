package com.obbenor.ui.web.platform.extensions;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUISessionAware;
import com.obbenor.ui.web.framework.security.SCUISecurityResponse;

import javax.servlet.ServletContext;

/**
 * Checks each authenticated request; named by the context parameters starting with
 * scui-request-validator.
 */
public interface ISCUIRequestValidator extends ISCUISessionAware {

    public void init(ServletContext servletContext);

    public SCUISecurityResponse validate(SCUIContext uiContext);

    public void handleLogin(SCUIContext uiContext);
}
