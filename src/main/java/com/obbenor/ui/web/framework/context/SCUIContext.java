package com.obbenor.ui.web.framework.context;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The framework's view of one request. Attributes are request attributes; the security context
 * and the user preferences live in the session.
 */
public class SCUIContext {

	public static final String SECURITY_CONTEXT_ATTR = "SCUI_SECURITY_CONTEXT";
	public static final String USER_PREFERENCES_ATTR = "SCUI_USER_PREFERENCES";

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final ServletContext servletContext;

	public SCUIContext(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
		this.request = request;
		this.response = response;
		this.servletContext = servletContext;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * The web side of this context: its request, response and servlet context.
	 */
	public SCUIContext getWebContext() {
		return this;
	}

	/**
	 * Asks the request each time, creating the session when there is none.
	 */
	public HttpSession getSession() {
		return request.getSession();
	}

	public Object getAttribute(String name) {
		return request.getAttribute(name);
	}

	public void setAttribute(String name, Object value) {
		request.setAttribute(name, value);
	}

	public void replaceAttribute(String name, Object value) {
		request.setAttribute(name, value);
	}

	public SCUISecurityContext getSecurityContext() {
		HttpSession session = request.getSession(false);
		return session == null ? null : (SCUISecurityContext) session.getAttribute(SECURITY_CONTEXT_ATTR);
	}

	public void setSecurityContext(SCUISecurityContext securityContext) {
		getSession().setAttribute(SECURITY_CONTEXT_ATTR, securityContext);
	}

	public SCUIUserPreferences getUserPreferences() {
		HttpSession session = request.getSession(false);
		return session == null ? null : (SCUIUserPreferences) session.getAttribute(USER_PREFERENCES_ATTR);
	}

	public void setUserPreferences(SCUIUserPreferences userPreferences) {
		getSession().setAttribute(USER_PREFERENCES_ATTR, userPreferences);
	}
}
