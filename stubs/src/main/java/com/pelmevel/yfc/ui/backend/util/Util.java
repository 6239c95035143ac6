// Stand-in for the backend platform's Util (outside code not served by any registry).
package com.pelmevel.yfc.ui.backend.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpSession;

/**
 * Login tokens for clients without a UI that act for a session's user.
 */
public class Util {

	private static final Util INSTANCE = new Util();
	private static final SecureRandom RANDOM = new SecureRandom();

	public static Util getInstance() {
		return INSTANCE;
	}

	/**
	 * The session's no-UI login token, made on first use and kept for the session.
	 */
	public synchronized String getNoUiLoginToken(HttpSession session) {
		String token = (String) session.getAttribute("NoUiLoginToken");
		if (token == null) {
			byte[] bytes = new byte[24];
			RANDOM.nextBytes(bytes);
			token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
			session.setAttribute("NoUiLoginToken", token);
		}
		return token;
	}

	/**
	 * The token in base64, as sent in place of a password.
	 */
	public static String encodeToken(String token) {
		return token == null ? null : Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
	}
}
