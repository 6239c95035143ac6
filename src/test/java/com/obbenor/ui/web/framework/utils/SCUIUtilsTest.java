/*
 * Drives the static SCUIUtils helpers that the JSP tags rely on, against a fake web app rooted in
 * a temporary folder that holds one French message script. A fake servlet context, session,
 * request and UI context are built in that order. A fr_FR user preference is set on the context
 * before any call, so localized lookups look for French variants.
 */
package com.obbenor.ui.web.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obbenor.ui.test.Fakes;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.context.SCUIUserPreferences;
import com.obbenor.ui.web.platform.localization.SCUILocale;
import com.pelmevel.yfc.util.YFCLocale;

import java.io.File;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SCUIUtilsTest {

	@Rule
	public TemporaryFolder web = new TemporaryFolder();

	@Test
	public void rulesTheTagsRestOn() throws Exception {
		// Creates an empty js/msg_fr.js, so the French lookup for msg.js finds a language-only
		// file, because no msg_fr_FR.js exists.
		new File(web.newFolder("js"), "msg_fr.js").createNewFile();
		ServletContext ctx = Fakes.servletContext(web.getRoot(), "scui-application-id", "utils");
		HttpServletRequest request = Fakes.request(Fakes.session(ctx), "GET", "/console/home.jsp");
		SCUIContext ui = Fakes.uiContext(request);
		SCUIUserPreferences prefs = new SCUIUserPreferences();
		prefs.setLocale(new SCUILocale(YFCLocale.getYFCLocale("fr_FR")));
		ui.setUserPreferences(prefs);

		// the form SCUICacheHandlerServlet strips; the language variant when fr_FR has none
		assertEquals("/cache/a" + SCUIUtils.getServerStartTime(ctx) + "/js/msg_fr.js",
				SCUIUtils.makeCacheableAndLocalizabel("/js/msg.js", true, "ALWAYS", ui));
		// With "never", the path gets a /cache/n prefix followed by digits, and the relative
		// js/app.js gains its leading slash.
		String never = SCUIUtils.applyCaching("js/app.js", "never", ui);
		assertTrue(never, never.matches("/cache/n\\d+/js/app\\.js"));
		assertNull(SCUIUtils.getLocalizedFile("/js/msg_", ".js", Locale.GERMANY, ui));
		assertNull(SCUIUtils.addAdditionalParams(null, request, false));
		assertTrue(SCUIUtils.getJSFilesForLibray("noSuchTarget", ui).isEmpty());
		// Commas, braces and escaped quotes inside quoted strings, plus unbalanced trailing
		// brackets, must come through unchanged. Stripping newlines and tabs from the laid-out
		// text must give the input back exactly.
		String js = "{a:'x,}',b:[1,{c:\"2\\\"}\"}]}}]{\"d";
		String laidOut = SCUIUtils.formatJSONString(js);
		assertTrue(laidOut, laidOut.startsWith("{\n\ta:'x,}',\n\tb:["));
		assertEquals(js, laidOut.replaceAll("[\n\t]", ""));
	}
}
