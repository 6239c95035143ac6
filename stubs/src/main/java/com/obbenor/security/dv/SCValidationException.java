// Stand-in for the data validation library's SCValidationException (outside code not served by any registry).
package com.obbenor.security.dv;

public class SCValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SCValidationException(String message) {
		super(message);
	}
}
