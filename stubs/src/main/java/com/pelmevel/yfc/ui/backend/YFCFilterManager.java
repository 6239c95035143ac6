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

	private static final YFCFilterManager INSTANCE = new YFCFilterManager();

	public static YFCFilterManager getInstance(ServletContext servletContext) {
		return INSTANCE;
	}

	public boolean processRequest(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession(false);
		return session != null && session.getAttribute("CurrentUser") != null;
	}
}
