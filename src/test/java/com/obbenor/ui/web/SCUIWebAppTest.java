/*
 * Starts the application once for the class and drives it through browsers that keep cookies. It
 * checks login and referrer handling, OIDC sign-in, the cache filter and cache servlet, start-up
 * initializers, data types, user info, upload and the bypass list. Tests that need a system
 * property set it themselves and clear it in a finally block. Scripts the server sends are run in
 * Rhino so their values can be read.
 */
package com.obbenor.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import com.obbenor.security.dv.SCValidationException;
import com.obbenor.security.dv.SCValidator;
import com.obbenor.ui.test.Fakes;
import com.obbenor.ui.web.WebApp.Browser;
import com.obbenor.ui.web.WebApp.Page;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.obbenor.ui.web.platform.filters.SCUIHttpResponseCacheFilter;

/**
 * The application as web.xml sets it up, over HTTP. Started in dev mode and with
 * the OIDC sign-in configured (both are read once, at start).
 */
public class SCUIWebAppTest {

	private static final String[] START_PROPERTIES = { "yfs.ibmid.authentication.enabled", "Y", "yfs.ibmid.provisioner.name", "oidc",
			"yfs.ibmid.provisioner.oidc.class", "com.ibm.sterling.afc.auth.ibmid.OIDCHandler", "wufdevmode", "true" };

	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		// Cleared in finally even when start-up fails, so no later test class sees these
		// properties.
		for (int i = 0; i < START_PROPERTIES.length; i += 2) {
			System.setProperty(START_PROPERTIES[i], START_PROPERTIES[i + 1]);
		}
		try {
			app = new WebApp();
		} finally {
			for (int i = 0; i < START_PROPERTIES.length; i += 2) {
				System.clearProperty(START_PROPERTIES[i]);
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (app != null) {
			app.close();
		}
		// Dev mode is static state that the start-up turned on, so it is switched off for later
		// classes.
		SCUIUtils.setDevMode(false);
	}

	/**
	 * A fresh browser logged in as admin; the 302 check stops the test early if the login fails.
	 */
	private static Browser admin() throws Exception {
		Browser b = app.browser();
		assertEquals(302, b.login("admin", "password").status);
		return b;
	}

	private static String file(String path) throws Exception {
		return new String(Files.readAllBytes(new File(Fakes.WEBAPP, path).toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the scripts in one Rhino scope and gives the value of the last one as a string. */
	private static String js(String... scripts) {
		// Rhino binds the context to the current thread, so every enter is paired with an exit in
		// finally.
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			Object result = null;
			for (String script : scripts) {
				// All scripts share one scope, so each script sees what earlier ones defined, such
				// as the platform file before the served script.
				result = cx.evaluateString(scope, script, "test", 1, null);
			}
			return Context.toString(result);
		} finally {
			Context.exit();
		}
	}

	@Test
	public void loginForwardsToLoginPageAndRedirectsBackToTheTarget() throws Exception {
		Browser b = app.browser();
		Page page = b.get("/console/home.jsp");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("<h1>Login</h1>"));
		assertFalse(page.body.contains("Login_Failed"));
		// The login page echoes the requested page in a hidden referrer field, and the login posts
		// it back.
		Matcher referrer = Pattern.compile("name=\"scui-login-page-referrer\" value=\"([^\"]*)\"").matcher(page.body);
		assertTrue(referrer.find());
		assertEquals("/console/home.jsp", referrer.group(1));

		page = b.login("admin", "wrong", "scui-login-page-referrer", referrer.group(1));
		assertEquals(200, page.status);
		assertTrue(page.body.contains("<p id=\"error\">Login_Failed</p>"));
		// A failed login sets no locale cookie; a successful one sets LocaleCode and Theme and
		// redirects to an absolute URL under app.base.
		assertFalse(b.cookies.containsKey("LocaleCode"));

		page = b.login("admin", "password", "scui-login-page-referrer", referrer.group(1));
		assertEquals(302, page.status);
		assertEquals(app.base + "/console/home.jsp", page.header("Location"));
		assertEquals("en_US", b.cookies.get("LocaleCode"));
		assertEquals("sapphire", b.cookies.get("Theme"));
		page = b.get("/console/home.jsp");
		assertTrue(page.body.contains("<h1>Home</h1>"));
		assertTrue(page.body.contains("sc.plat.Userprefs.setUserId('admin');"));
	}

	@Test
	public void oidcIdentityLogsInItsUserAtTheContextRoot() throws Exception {
		Browser b = app.browser();
		// A known OIDC-Unique-ID header at the context root logs its user in with that user's
		// locale; an unknown id gets the login page and no locale cookie.
		Page page = b.get("/", "OIDC-Unique-ID", "oidc-123");
		assertEquals(302, page.status);
		assertEquals(app.base + "/console/home.jsp", page.header("Location"));
		assertEquals("fr_FR", b.cookies.get("LocaleCode"));
		assertTrue(b.get("/console/home.jsp").body.contains("sc.plat.Userprefs.setUserId('oidcuser');"));

		b = app.browser();
		page = b.get("/", "OIDC-Unique-ID", "nobody");
		assertTrue(page.body.contains("<h1>Login</h1>"));
		assertNull(b.cookies.get("LocaleCode"));
	}

	@Test
	public void responseCacheFilterSetsNoCacheHeadersByExtensionAndProperty() throws Exception {
		Browser b = app.browser();
		Page page = b.get("/console/login.jsp");
		// JSPs get no-cache headers by default, and the .jsb file gets them only once
		// yfs.disable.webpages.caching is Y. The CSS file gets no Cache-Control header even then.
		assertEquals("no-cache,no-store", page.header("Cache-Control"));
		assertEquals("no-cache", page.header("Pragma"));
		assertNull(b.get("/builder/UIFwk.jsb").header("Cache-Control"));
		System.setProperty("yfs.disable.webpages.caching", "Y");
		try {
			page = b.get("/builder/UIFwk.jsb");
			assertEquals(200, page.status);
			assertEquals("no-cache,no-store", page.header("Cache-Control"));
			assertNull(b.get("/platform/css/platform.css").header("Cache-Control"));
			// without the ignore list nothing is left out
			SCUIHttpResponseCacheFilter filter = new SCUIHttpResponseCacheFilter();
			// This FilterConfig returns null for every call, so the filter has no init parameters.
			// The chain does nothing, so only the filter's own headers are checked.
			filter.init((FilterConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { FilterConfig.class }, (p, m, a) -> null));
			HttpServletResponse response = Fakes.response();
			filter.doFilter(Fakes.request(Fakes.session(Fakes.servletContext(Fakes.WEBAPP)), "GET", "/builder/UIFwk.jsb"), response, (rq, rs) -> {});
			assertEquals("no-cache,no-store", Fakes.recorded(response).headers.get("Cache-Control"));
		} finally {
			System.clearProperty("yfs.disable.webpages.caching");
		}
	}

	@Test
	public void cacheServletSetsHeadersThenIncludesTheResource() throws Exception {
		Browser b = app.browser();
		// A /cache/ path segment starting with a gives long-lived caching headers, and one
		// starting with n gives no-cache headers. In both cases the rest of the path names the
		// resource whose bytes are returned.
		Page page = b.get("/cache/a1700000000000/platform/css/platform.css");
		assertEquals(200, page.status);
		assertEquals("max-age=315360000, smax-age=315360000", page.header("Cache-Control"));
		assertTrue(page.header("Expires").contains("Tue, 05 Apr 2050 03:30:00 GMT"));
		assertEquals(file("platform/css/platform.css"), page.body);

		page = b.get("/cache/n1700000000000/platform/js/scuiPlat.js");
		assertEquals(200, page.status);
		assertTrue(page.header("Cache-Control").contains("no-store, no-cache, must-revalidate"));
		assertEquals("no-cache", page.header("Pragma"));
		assertEquals("Mon, 05 Apr 1982 03:30:00 GMT", page.header("Expires"));
		assertEquals(file("platform/js/scuiPlat.js"), page.body);
	}

	@Test
	public void initializersLoadTheLibrariesAndValidationRulesAtStart() throws Exception {
		String home = admin().get("/console/home.jsp").body;
		assertTrue(home.contains("<script type=\"text/javascript\" src=\"/scui/platform/js/scuiPlat.js\"></script>"));
		assertTrue(home.contains("src=\"/scui/platform/js/scuiPlatExtLiterals.js\""));
		assertTrue(home.contains("src=\"/scui/extfixes/ext-fixes.js\""));
		assertTrue(home.contains("sc.plat.info.Application.setDevMode(true);"));

		SCValidator validator = SCValidator.getInstanceFor("scui");
		// These inputs must pass the loaded rules, and every row below must be rejected.
		validator.getValid("t", "{\"a\":[\"b\"]}", "changes", "HTTPParameterValue");
		validator.getValid("t", "<a/>", "inputString", "HTTPParameterValue");
		validator.getValid("t", "12", "Count", "DataType");
		validator.getValid("t", "en_US", "LocaleCode", "HTTPCookieValue");
		String[][] rejected = { { "<a/>", "changes", "HTTPParameterValue" }, { "12a", "Count", "DataType" },
				{ "a;b", "LocaleCode", "HTTPCookieValue" }, { "a b", "name", "HTTPCookieName" } };
		for (String[] input : rejected) {
			try {
				validator.getValid("t", input[0], input[1], input[2]);
				// fail throws AssertionError, which the catch for SCValidationException does not
				// swallow, so an accepted input fails the test.
				fail("accepted " + input[0]);
			} catch (SCValidationException expected) {
			}
		}
	}

	@Test
	public void dataTypeServletServesTheDataTypesAsJavaScript() throws Exception {
		Page page = app.browser().get("/dataType/DataType.js");
		assertEquals(200, page.status);
		// DataType.js is run after scuiPlat.js to read maxValue, the type with its decimalDigits,
		// and size from three data types.
		assertTrue(page.header("Content-Type").startsWith("text/javascript"));
		String platform = file("platform/js/scuiPlat.js");
		String types = "sc.plat.DataTypeManager.dataTypes";
		assertEquals("999999999", js(platform, page.body, types + ".Count.maxValue"));
		assertEquals("DECIMAL 4", js(platform, page.body, types + ".Quantity.type + ' ' + " + types + ".Quantity.decimalDigits"));
		assertEquals("40", js(platform, page.body, types + "['Text-40'].size"));
	}

	@Test
	public void userInfoServletServesUserEnterpriseAndOrganization() throws Exception {
		Page page = admin().get("/permission/userInfo.js");
		assertEquals(200, page.status);
		// A stub scRequire hands the served script an object whose put stores each value under
		// id.key, so the results can be read from cache.
		String cache = "var cache = {}; function scRequire(deps, f) { f({ put: function(id, key, value) { cache[id + '.' + key] = value; } }); }";
		String info = js(cache, page.body, "var u = cache['userInformation.CurrentUser'].User;"
				+ "[u.Loginid, u.Username, u.Salt, u.SessionTimeout, cache['userInformation.CurrentEnterprise'].Organization.OrganizationName,"
				+ " cache['userInformation.CurrentOrganization'].Organization.OrganizationCode].join('|')");
		// Salt and SessionTimeout are expected empty, which join renders as nothing between the
		// bars.
		assertEquals("admin|Administrator|||Default Enterprise|DEFAULT", info);
	}

	@Test
	public void homePageCarriesTheScriptsOfBothTags() throws Exception {
		Browser b = admin();
		Page page = b.get("/console/home.jsp");
		assertEquals(200, page.status);
		// The part of JSESSIONID before the first dot, which must not appear anywhere in the page.
		String sessionId = b.cookies.get("JSESSIONID").split("\\.")[0];
		// Regular expressions, where the digit patterns match the varying cache stamps and scetag
		// values.
		String[] expected = { "<link rel=\"stylesheet\" type=\"text/css\" href=\"/scui/cache/a\\d+/platform/css/platform.css\"></link>",
				"<script type=\"text/javascript\" src=\"/scui/cache/a\\d+/dataType/DataType.js\"></script>",
				"<script type=\"text/javascript\" src=\"/scui/cache/n\\d+/permission/resource.js\"></script>",
				"sc.plat.info.Application.setApplicationId\\('scui'\\);", "sc.plat.Userprefs.setLocaleCode\\('en_US'\\);",
				"scApplicationInfo.setCSRFValidationMode\\('NONE'\\);",
				"<script type=\"text/javascript\" src=\"/scui/dojo/permission/resource.js\\?scetag=\\d+\"></script>",
				"<script type=\"text/javascript\" src=\"/scui/cache/n\\d+/permission/userInfo.js\" >",
				"<script type=\"text/javascript\" src=\"/scui/dojoDataType/DataType.js\\?scetag=-?\\d+\"></script>" };
		for (String line : expected) {
			assertTrue(line, Pattern.compile(line).matcher(page.body).find());
		}
		assertFalse(page.body.contains(sessionId));
		// The group leaves out /scui because browser paths are relative to the context.
		Matcher userInfo = Pattern.compile("src=\"/scui(/cache/n\\d+/permission/userInfo.js)\"").matcher(page.body);
		assertTrue(userInfo.find());
		assertTrue(b.get(userInfo.group(1)).body.contains("\"Loginid\":\"admin\""));
	}

	@Test
	public void uploadKeepsTheFileInTheConfiguredFolder() throws Exception {
		File dir = Files.createTempDirectory("scui-upload").toFile();
		System.setProperty("file.upload.dir", dir.getPath());
		try {
			Browser b = admin();
			String multipart = "--t1b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\n"
					+ "Content-Type: text/plain\r\n\r\nhello upload\r\n--t1b--\r\n";
			// A one-file multipart body with boundary t1b; the text hello upload is 12 bytes,
			// matching FileSize below.
			Page page = b.send("POST", "/fileUpload", "multipart/form-data; boundary=t1b", multipart.getBytes(StandardCharsets.UTF_8));
			assertEquals(200, page.status);
			assertEquals("success", page.header("plt_file_upload_response"));
			File[] files = dir.listFiles();
			assertEquals(1, files.length);
			// Stored files are named id_originalname, so the id is everything before the first
			// underscore.
			String id = files[0].getName().substring(0, files[0].getName().indexOf('_'));
			assertEquals(id + "_notes.txt", files[0].getName());
			assertEquals("hello upload", new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
			assertTrue(page.body.startsWith("<html><body>{success:true,failure:false,output:{FileAttachments:{FileAttachment:[{FileName:'notes.txt',"));
			assertTrue(page.body.contains(",FileSize:'12',FileUploadId:'" + id + "'}]}}}</body></html>"));

			// Posting the upload id back deletes the stored file.
			page = b.post("/fileUpload", "FileUploadId", id);
			assertTrue(page.body.contains("fileDeleteStatus:'success'"));
			assertEquals(0, dir.listFiles().length);
		} finally {
			System.clearProperty("file.upload.dir");
			// Cleanup runs even when the test fails, so no temporary folder is left behind.
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}

	@Test
	public void loginFollowsOnlyContextRelativeReferrers() throws Exception {
		// Each row holds a submitted referrer and the expected redirect path. A context-relative
		// path is followed, while protocol-relative and absolute URLs fall back to
		// /console/home.jsp.
		String[][] cases = { { "/permission/userInfo.js", "/permission/userInfo.js" }, { "//evil.example/x", "/console/home.jsp" },
				{ "http://evil.example/", "/console/home.jsp" } };
		for (String[] c : cases) {
			Page page = app.browser().login("admin", "password", "scui-login-page-referrer", c[0]);
			assertEquals(c[0], app.base + c[1], page.header("Location"));
		}
	}

	@Test
	public void requestsWithoutUserPassOnlyOnTheBypassList() throws Exception {
		String[] form = { "FileUploadId", "none" };
		// Without a user, the delete gets the login page. A YFC-MethodName header gets an empty
		// body, and a yrc-loginid header still gets the login page.
		assertTrue(app.browser().post("/fileUpload", form).body.contains("<h1>Login</h1>"));
		Page page = app.browser().send("POST", "/fileUpload", "application/x-www-form-urlencoded", "x=1".getBytes(), "YFC-MethodName", "m");
		assertEquals("", page.body);
		page = app.browser().send("POST", "/fileUpload", "application/x-www-form-urlencoded", "FileUploadId=none".getBytes(), "yrc-loginid", "x");
		assertTrue(page.body.contains("<h1>Login</h1>"));
		// The bypass list is set after start-up and still applies, so the delete reaches the
		// servlet and reports failure for the unknown id none.
		System.setProperty("scui.authentication.bypass.urls", "/platform/, /fileUpload");
		try {
			assertTrue(app.browser().post("/fileUpload", form).body.contains("fileDeleteStatus:'failure'"));
		} finally {
			System.clearProperty("scui.authentication.bypass.urls");
		}
	}
}
