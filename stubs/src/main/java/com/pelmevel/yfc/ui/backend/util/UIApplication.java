// Stand-in for the backend platform's UIApplication (outside code not served by any registry).
package com.pelmevel.yfc.ui.backend.util;

import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCLocale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * An application's view of a session: its user, locale and theme. A locale or theme chosen for
 * the session (login chooses the user's own) wins over the Localecode and Theme of the session's
 * CurrentUser, which win over the yfs defaults yfs.default.locale and yfs.default.theme.
 */
public class UIApplication {

	/** Session attributes of the locale code and theme chosen for the session. */
	public static final String LOCALE_CODE_ATTR = "YFC_LOCALE_CODE";
	public static final String THEME_ATTR = "YFC_THEME";
	private static final UIApplication INSTANCE = new UIApplication();

	private UIApplication() {
	}

	/**
	 * The same instance for every application: it keeps nothing of its own.
	 */
	public static UIApplication getInstance(String applicationId) {
		return INSTANCE;
	}

	private static YFCElement getCurrentUser(HttpSession session) {
		return session == null ? null : (YFCElement) session.getAttribute("CurrentUser");
	}

	/**
	 * The Loginid of the session's user, or null when no user is logged in.
	 */
	public String getUserId(HttpSession session) {
		YFCElement user = getCurrentUser(session);
		return user == null ? null : user.getAttribute("Loginid");
	}

	public YFCLocale getLocale(HttpSession session) {
		YFCLocale locale = YFCLocale.getYFCLocale((String) session.getAttribute(LOCALE_CODE_ATTR));
		YFCElement user = getCurrentUser(session);
		if (locale == null && user != null) {
			locale = YFCLocale.getYFCLocale(user.getAttribute("Localecode"));
		}
		return locale != null ? locale : YFCLocale.getDefaultLocale();
	}

	public void setYFCLocaleInSession(HttpSession session, String localeCode) {
		session.setAttribute(LOCALE_CODE_ATTR, localeCode);
	}

	/**
	 * The session's theme; the default theme is put in the session when it has none.
	 */
	public String getTheme(HttpSession session, ServletContext servletContext) {
		String theme = getBasicTheme(session);
		if (YFCCommon.isVoid(theme)) {
			theme = YFCConfigurator.getInstance().getProperty("yfs.default.theme");
			setThemeInSession(session, theme, servletContext);
		}
		return theme;
	}

	/**
	 * The theme chosen for the session, else the user's; null when neither is set.
	 */
	public String getBasicTheme(HttpSession session) {
		String theme = (String) session.getAttribute(THEME_ATTR);
		YFCElement user = getCurrentUser(session);
		if (YFCCommon.isVoid(theme) && user != null && !YFCCommon.isVoid(user.getAttribute("Theme"))) {
			theme = user.getAttribute("Theme");
		}
		return YFCCommon.isVoid(theme) ? null : theme;
	}

	public void setThemeInSession(HttpSession session, String theme, ServletContext servletContext) {
		session.setAttribute(THEME_ATTR, theme);
	}
}
