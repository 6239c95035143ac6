/*
 * Checks that SCUISecureTokenGenerator returns 32 lowercase hex characters and that two calls on
 * the same context return different values.
 */
package com.obbenor.ui.web.framework.security;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obbenor.ui.test.Fakes;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUISecureTokenGenerator;

import org.junit.Test;

public class SCUISecureTokenGeneratorTest {

	@Test
	public void randomHexWithoutTheSessionId() {
		SCUIContext ui = Fakes.uiContext(Fakes.request(Fakes.session(Fakes.servletContext(Fakes.WEBAPP,
				"scui-application-id", "token")), "GET", "/console/home.jsp"));
		ISCUISecureTokenGenerator generator = new SCUISecureTokenGenerator();
		String token = generator.generateSecureToken(ui);
		// 32 hex characters encode 16 bytes.
		assertTrue(token, token.matches("[0-9a-f]{32}"));
		assertNotEquals(token, generator.generateSecureToken(ui));
	}
}
