package com.obbenor.ui.web.framework.datatype;

/**
 * Result of validating a value: valid, or the message saying why not.
 */
public class SCUIValidationResponse {

	private boolean valid;
	private String validationResponse;

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getValidationResponse() {
		return validationResponse;
	}

	public void setValidationResponse(String validationResponse) {
		this.validationResponse = validationResponse;
	}
}
