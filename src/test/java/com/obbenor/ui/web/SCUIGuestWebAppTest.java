/*
 * Follows one browser from the guest user, through an admin login, to a rejected request. It then
 * checks that a guest session is lost together with its cookie. The two extension classes defined
 * here leave their traces as response headers that the test reads, and every request carries a
 * forwarded-proto header of https.
 */
package com.obbenor.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obbenor.ui.web.WebApp.Browser;
import com.obbenor.ui.web.WebApp.Page;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUIPostAuthenticationProvider;
import com.obbenor.ui.web.framework.security.SCUISecurityResponse;
import com.obbenor.ui.web.platform.extensions.ISCUIRequestValidator;

/**
 * The application with a guest user, a post-authentication provider and a request validator, on
 * requests that count as HTTPS (so the secure cookie provider of web.xml takes part).
 */
public class SCUIGuestWebAppTest {

	/** Marks each run with the user it ran for and the runs since its init (one instance, kept). */
	public static class PostAuthentication implements ISCUIPostAuthenticationProvider {
		/**
		 * Stays -1 until init sets it to 0. The pre-increment makes the first run 1, and the count
		 * carries across logins, giving guest 1 and then admin 2.
		 */
		private int runs = -1;

		public void init() {
			runs = 0;
		}

		public SCUISecurityResponse postAuthenticate(SCUIContext uiContext) {
			uiContext.getResponse().addHeader("X-Post-Auth", uiContext.getSecurityContext().getLoginId() + " " + ++runs);
			return new SCUISecurityResponse(true, null);
		}

		public void sessionDestroyed(HttpSessionEvent event) {
		}
	}

	/** Marks the logins it is told of and fails requests with csrf=bad. */
	public static class Validator implements ISCUIRequestValidator {
		public void init(ServletContext servletContext) {
		}

		public SCUISecurityResponse validate(SCUIContext uiContext) {
			// Valid unless the csrf parameter is bad; the error message is set on every response
			// but only shows when validation fails.
			SCUISecurityResponse res = new SCUISecurityResponse(!"bad".equals(uiContext.getRequest().getParameter("csrf")), null);
			res.setErrorMessage("CSRF_Failed");
			return res;
		}

		public void handleLogin(SCUIContext uiContext) {
			uiContext.getResponse().addHeader("X-Validator-Login", uiContext.getSecurityContext().getLoginId());
		}

		public void sessionDestroyed(HttpSessionEvent event) {
		}
	}

	private static final String[] HTTPS = { "X-Forwarded-Proto", "https" };

	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		// Init parameters as name, value pairs: the application id, the guest user, and the two
		// extension class names.
		app = new WebApp("scui-application-id", "scui-guest", "scui-guest-user", "guest",
				"scui-post-authentication-provider", PostAuthentication.class.getName(),
				"scui-request-validator", Validator.class.getName());
	}

	@AfterClass
	public static void stop() throws Exception {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void guestIsLoggedInWithProvidersValidatorsAndSecureCookie() throws Exception {
		Browser b = app.browser();
		Page page = b.get("/console/home.jsp", HTTPS);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("sc.plat.Userprefs.setUserId('guest');"));
		assertEquals("guest 1", page.header("X-Post-Auth"));
		assertEquals("guest", page.header("X-Validator-Login"));
		// The session cookie must carry the context path, Secure and HttpOnly.
		assertTrue(page.header("Set-Cookie").contains("SCUI_COOKIE_NAME=" + b.cookies.get("SCUI_COOKIE_NAME") + "; path=/scui;Secure; HttpOnly"));

		page = b.get("/console/home.jsp", HTTPS);
		assertTrue(page.body.contains("sc.plat.Userprefs.setUserId('guest');"));
		// The second request reuses the guest session, so the provider does not run again.
		assertNull(page.header("X-Post-Auth"));

		// The admin login passes through both extensions, and the run count is now 2.
		page = b.login("admin", "password");
		assertEquals(302, page.status);
		assertEquals("admin 2", page.header("X-Post-Auth"));
		assertEquals("admin", page.header("X-Validator-Login"));
		assertTrue(b.get("/console/home.jsp", HTTPS).body.contains("sc.plat.Userprefs.setUserId('admin');"));

		page = b.get("/console/home.jsp?csrf=bad", HTTPS);
		assertTrue(page.body.contains("<p id=\"error\">CSRF_Failed</p>"));

		// A new browser whose session cookie is removed gets the login page instead of being
		// logged in as guest again.
		b = app.browser();
		b.get("/console/home.jsp", HTTPS);
		b.cookies.remove("SCUI_COOKIE_NAME");
		page = b.get("/console/home.jsp", HTTPS);
		assertTrue(page.body.contains("<h1>Login</h1>"));
		assertFalse(page.body.contains("setUserId"));
	}
}
