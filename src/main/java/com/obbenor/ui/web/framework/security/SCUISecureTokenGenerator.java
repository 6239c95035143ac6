/*
 * Produces random tokens for the UI framework from one shared SecureRandom; each call yields a
 * fresh 32-character lowercase hex string, and the init and session-end hooks do nothing.
 */
package com.obbenor.ui.web.framework.security;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUISecureTokenGenerator;

import java.security.SecureRandom;

import javax.servlet.http.HttpSessionEvent;

public class SCUISecureTokenGenerator implements ISCUISecureTokenGenerator {

	/**
	 * A single static generator is reused for every token instead of being created per call.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	public String generateSecureToken(SCUIContext uiContext) {
		// 16 random bytes give 32 lowercase hex characters; the session id stays out of the token.
		return randomHex(16);
	}

	private static String randomHex(int numBytes) {
		byte[] bytes = new byte[numBytes];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(numBytes * 2);
		for (byte b : bytes) {
			// Shifting and masking with 0xF takes the high four bits without sign extension, so
			// byte -1 (0xFF) gives 'f' and then 'f' from the low-nibble line.
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
	
	@Override
	public void init() {
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent sessionEvent) {
	}
}
