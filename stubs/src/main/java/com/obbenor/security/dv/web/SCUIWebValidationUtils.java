// Stand-in for the data validation library's SCUIWebValidationUtils (outside code not served by any registry).
package com.obbenor.security.dv.web;

import com.obbenor.security.dv.SCValidationException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class SCUIWebValidationUtils {

	private static final String APPLICATION_ID_PARAM = "scui-application-id";

	/** Context parameter: "true" turns request validation off for the application. */
	private static final String SUPPRESS_PARAM = "scui-suppress-request-validation";

	public static String getApplicationID(ServletContext context) {
		return context.getInitParameter(APPLICATION_ID_PARAM);
	}

	public static boolean suppressRequestValidation(ServletContext context) {
		return "true".equalsIgnoreCase(context.getInitParameter(SUPPRESS_PARAM));
	}

	public static boolean bypassRequestValidation(HttpServletRequest request) {
		return suppressRequestValidation(request.getServletContext());
	}

	/**
	 * Always throws: the failed input ends the request.
	 */
	public static void handleValidationException(SCValidationException e, HttpServletRequest request, String path) {
		throw new SCUIRequestValidationException("Validation failed for " + path + " in " + request.getRequestURI()
				+ ": " + e.getMessage(), e);
	}
}
