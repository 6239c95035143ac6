/*
 * Tests SCUILocalizationHelper lookups through the provider named in the
 * scui-localization-provider context parameter. A bundle is registered on the servlet context,
 * then strings are read first with the default preferences and again after setting a French locale
 * in the user preferences. It also checks the display-value converter, the lookup of an unknown
 * key, the bundle that holds a key, and the failure when the provider class cannot be found.
 */
package com.obbenor.ui.web.framework.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obbenor.ui.test.Fakes;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.context.SCUIUserPreferences;
import com.obbenor.ui.web.framework.presentation.data.SCUIDBLocalizedDataConvertor;
import com.obbenor.ui.web.platform.localization.SCUILocale;
import com.obbenor.ui.web.platform.localization.SCUILocalizationProvider;
import com.pelmevel.yfc.util.YFCLocale;

import javax.servlet.ServletContext;

import org.junit.Test;

public class SCUILocalizationHelperTest {

	/**
	 * Resource base name of the test bundle, given in slash form.
	 */
	private static final String BUNDLE = "com/obbenor/ui/test/strings";

	/**
	 * Builds a UI context from a fresh fake servlet context; a distinct applicationId keeps each
	 * configuration apart.
	 */
	private static SCUIContext uiContext(String applicationId, String provider) {
		ServletContext ctx = Fakes.servletContext(Fakes.WEBAPP, "scui-application-id", applicationId,
				"scui-localization-provider", provider);
		return Fakes.uiContext(Fakes.request(Fakes.session(ctx), "GET", "/console/home.jsp"));
	}

	@Test
	public void stringsOfRegisteredBundlesInTheUserLocale() {
		SCUIContext ui = uiContext("l10n", SCUILocalizationProvider.class.getName());
		SCUILocalizationHelper.registerBundle(BUNDLE, ui.getServletContext());
		// With no user preferences set, the lookup returns the default-locale text.
		assertEquals("Draft", SCUILocalizationHelper.getString(ui, "DRAFT"));
		SCUIUserPreferences prefs = new SCUIUserPreferences();
		prefs.setLocale(new SCUILocale(YFCLocale.getYFCLocale("fr_FR")));
		ui.setUserPreferences(prefs);
		assertEquals("Brouillon", SCUILocalizationHelper.getString(ui, "DRAFT"));
		// The DB display-value converter is expected to resolve through the same registered
		// bundle.
		assertEquals("Brouillon", new SCUIDBLocalizedDataConvertor().getDisplayValue("Status", "DRAFT", ui));
		// An unknown key comes back unchanged.
		assertEquals("NO_SUCH_KEY", SCUILocalizationHelper.getDBString(ui, "NO_SUCH_KEY"));
		assertEquals(BUNDLE, SCUILocalizationHelper.getBundleFor(ui, "DRAFT"));
		try {
			// A provider class name that cannot be loaded is expected to surface as SCUIException.
			SCUILocalizationHelper.getString(uiContext("l10n-bad", "no.such.Provider"), "DRAFT");
			fail();
		} catch (SCUIException expected) {
		}
	}
}
