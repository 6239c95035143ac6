// Stand-in for the data validation library's SCUIRequestValidationException (outside code not served by any registry).
package com.obbenor.security.dv.web;

/**
 * Unchecked: a request input failed validation.
 */
public class SCUIRequestValidationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SCUIRequestValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
