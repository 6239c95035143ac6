/*
 * Records who is logged in; SCUIContext keeps one per HTTP session, and its absence marks a
 * request not yet authenticated.
 */
package com.obbenor.ui.web.framework.context;

/**
 * Who is logged in to a session.
 */
public class SCUISecurityContext {

	/**
	 * Set once here; only the username and guest flag change afterwards.
	 */
	private final String loginId;
	private String username;
	private boolean guestUser;

	public SCUISecurityContext(String loginId) {
		this.loginId = loginId;
	}

	public String getLoginId() {
		return loginId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isGuestUser() {
		return guestUser;
	}

	public void setGuestUser(boolean guestUser) {
		this.guestUser = guestUser;
	}
}
