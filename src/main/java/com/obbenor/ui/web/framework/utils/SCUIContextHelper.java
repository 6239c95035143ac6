package com.obbenor.ui.web.framework.utils;

import com.obbenor.ui.web.framework.context.SCUIContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One SCUIContext per request, kept as a request attribute.
 */
public class SCUIContextHelper {

	private static final String UI_CONTEXT = "scui-ui-context";

	public static SCUIContext getUIContext(HttpServletRequest request, HttpServletResponse response) {
		SCUIContext uiContext = (SCUIContext) request.getAttribute(UI_CONTEXT);
		if (uiContext == null) {
			uiContext = new SCUIContext(request, response, request.getServletContext());
			setUIContext(request, uiContext);
		}
		return uiContext;
	}

	static void setUIContext(HttpServletRequest request, SCUIContext uiContext) {
		request.setAttribute(UI_CONTEXT, uiContext);
	}
}
