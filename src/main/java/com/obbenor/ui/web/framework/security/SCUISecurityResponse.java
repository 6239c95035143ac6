package com.obbenor.ui.web.framework.security;

/**
 * Outcome of an authentication step: whether the request may go on, where to send it, and why
 * it failed.
 */
public class SCUISecurityResponse {

	private final boolean returnStatus;
	private final String forwardURL;
	private String errorMessage;

	public SCUISecurityResponse(boolean returnStatus, String forwardURL) {
		this.returnStatus = returnStatus;
		this.forwardURL = forwardURL;
	}

	public boolean getReturnStatus() {
		return returnStatus;
	}

	public String getForwardURL() {
		return forwardURL;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
