// Stand-in for the backend platform's YFCFilterManager (outside code not served by any registry).
package com.pelmevel.yfc.ui.backend;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Decides whether a request may go on: only within a session that holds a logged-in user.
 */
public class YFCFilterManager {

	public static synchronized YFCFilterManager getInstance(ServletContext servletContext) {
		YFCFilterManager manager = (YFCFilterManager) servletContext.getAttribute(YFCFilterManager.class.getName());
		if (manager == null) {
			manager = new YFCFilterManager();
			servletContext.setAttribute(YFCFilterManager.class.getName(), manager);
		}
		return manager;
	}

	public boolean processRequest(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession(false);
		return session != null && session.getAttribute("CurrentUser") != null;
	}
}
