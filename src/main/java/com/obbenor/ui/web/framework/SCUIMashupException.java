package com.obbenor.ui.web.framework;

/**
 * Failure of a mashup call.
 */
public class SCUIMashupException extends SCUIException {

	private static final long serialVersionUID = 1L;

	public SCUIMashupException(String message) {
		super(message);
	}
}
