package com.obbenor.ui.web.framework.extensions;

import com.obbenor.ui.web.framework.context.SCUIContext;

/**
 * The application's localized strings, named by the context parameter scui-localization-provider.
 */
public interface ISCUILocalizationProvider {

	public void init();

	public void registerBundle(String bundleName);

	public String getString(SCUIContext uiContext, String key);

	public String getDBString(SCUIContext uiContext, String value);

	public String getBundleFor(String name);
}
