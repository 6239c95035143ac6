package com.obbenor.ui.web.framework.utils;

import com.obbenor.ui.web.framework.SCUIException;

/**
 * A JSON text that could not be read or written.
 */
public class SCUIJSONException extends SCUIException {

	private static final long serialVersionUID = 2306142870318528431L;

	public SCUIJSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
