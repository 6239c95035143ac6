/*
 * Decides access to resources named by string ids, as a yes or no answer or a permission object,
 * and hears of session ends and user changes.
 */
package com.obbenor.ui.web.framework.extensions;

import com.obbenor.ui.web.framework.context.SCUIContext;

/**
 * The application's authorization, named by the context parameter scui-authorization-provider.
 */
public interface ISCUIAuthorizationProvider extends ISCUISessionAware, ISCUISessionUserChangeAware {

	public void init();

	public ISCUIResourcePermission getPermission(SCUIContext uiContext, String resourceId);

	public boolean hasPermission(SCUIContext uiContext, String resourceId);
}
