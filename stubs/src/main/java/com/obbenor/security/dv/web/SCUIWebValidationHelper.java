// Stand-in for the data validation library's SCUIWebValidationHelper (outside code not served by any registry).
package com.obbenor.security.dv.web;

import com.obbenor.security.dv.SCValidationException;
import com.obbenor.security.dv.SCValidator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Validates web inputs against the rules of the application's SCValidator.
 */
public class SCUIWebValidationHelper {

	private final SCValidator validator;

	private SCUIWebValidationHelper(SCValidator validator) {
		this.validator = validator;
	}

	public static SCUIWebValidationHelper getInstanceFor(String applicationId) {
		return new SCUIWebValidationHelper(SCValidator.getInstanceFor(applicationId));
	}

	/**
	 * The input when it passes the rules of its type for the given name.
	 */
	public String getValid(String context, String input, String name, String type, HttpServletRequest request,
			HttpServletResponse response) throws SCValidationException {
		return validator.getValid(context, input, name, type);
	}
}
