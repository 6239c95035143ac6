/*
 * Tests SCUIAuthorizationHelper against fake servlet objects from Fakes. Each test configures a
 * servlet context with its own application id, so provider state kept per application does not
 * carry over between cases. The first case logs in through YFSUILoginManager on a fake session and
 * compares permissions before and after. The second checks that a context without a provider
 * permits everything and that a provider can be loaded only once.
 */
package com.obbenor.ui.web.framework.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbenor.ui.test.Fakes;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.platform.security.SCUIAuthorizationProvider;
import com.pelmevel.yfs.ui.backend.YFSUILoginManager;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class SCUIAuthorizationHelperTest {

	private static final String PROVIDER = SCUIAuthorizationProvider.class.getName();

	/**
	 * A fake GET of the home page on the given session, wrapped in a UI context.
	 */
	private static SCUIContext home(HttpSession session) {
		return Fakes.uiContext(Fakes.request(session, "GET", "/console/home.jsp"));
	}

	@Test
	public void permissionsOfTheLoggedInUser() {
		// The authorization provider is chosen by the scui-authorization-provider context
		// parameter.
		HttpSession session = Fakes.session(Fakes.servletContext(Fakes.WEBAPP, "scui-application-id", "authz",
				"scui-authorization-provider", PROVIDER));
		// Before login the session has no user, so the permission is refused.
		assertFalse(SCUIAuthorizationHelper.hasPermission(home(session), "SCUI_ADMIN"));
		// Logs in with a fake form POST on the same session, so home(session) then sees the
		// logged-in user.
		YFSUILoginManager.getInstance().Login(Fakes.request(session, "POST", "/console/login.jsp",
				"UserId", "admin", "Password", "password"), Fakes.response());
		SCUIContext ui = home(session);
		assertTrue(SCUIAuthorizationHelper.hasPermission(ui, "SCUI_ADMIN"));
		assertNotNull(SCUIAuthorizationHelper.getPermission(ui, "SCUI_ADMIN"));
		assertFalse(SCUIAuthorizationHelper.hasPermission(ui, "SCUI_OTHER"));
		assertNull(SCUIAuthorizationHelper.getPermission(ui, "SCUI_OTHER"));
	}

	@Test
	public void providerRules() {
		// no provider permits all; a provider is set once per application
		ServletContext none = Fakes.servletContext(Fakes.WEBAPP, "scui-application-id", "authz-none");
		// With no provider parameter, any permission name is granted.
		assertTrue(SCUIAuthorizationHelper.hasPermission(home(Fakes.session(none)), "ANY"));
		ServletContext ctx = Fakes.servletContext(Fakes.WEBAPP, "scui-application-id", "authz-twice",
				"scui-authorization-provider", PROVIDER);
		SCUIAuthorizationHelper.loadAuthorizationProvider(ctx);
		try {
			// Loading a second time for the same context is expected to throw SCUIException.
			SCUIAuthorizationHelper.loadAuthorizationProvider(ctx);
			fail();
		} catch (SCUIException expected) {
		}
	}
}
