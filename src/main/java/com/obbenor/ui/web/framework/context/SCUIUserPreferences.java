/*
 * Carries a user's theme, locale and other named settings; SCUIContext keeps one per HTTP session,
 * and theme and locale stay null until set.
 */
package com.obbenor.ui.web.framework.context;

import com.obbenor.ui.web.framework.SCUITheme;
import com.obbenor.ui.web.framework.extensions.ISCUILocale;

import java.util.HashMap;

/**
 * Theme, locale and further named preferences of a session's user.
 */
public class SCUIUserPreferences {

	private SCUITheme theme;
	private ISCUILocale locale;
	/**
	 * Returned as is by getPropertyMap, so callers change it directly.
	 */
	private final HashMap propertyMap = new HashMap();

	public SCUITheme getTheme() {
		return theme;
	}

	public void setTheme(SCUITheme theme) {
		this.theme = theme;
	}

	public ISCUILocale getLocale() {
		return locale;
	}

	public void setLocale(ISCUILocale locale) {
		this.locale = locale;
	}

	public HashMap getPropertyMap() {
		return propertyMap;
	}
}
