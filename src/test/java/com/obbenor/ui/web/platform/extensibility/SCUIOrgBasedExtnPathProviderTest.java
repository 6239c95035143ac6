/*
 * Checks organization-based extension paths. SCUIOrgBasedExtnPathProvider is named as the
 * extensions path provider in the fake servlet context, and SCUIExtensionsPathHelper asks it for
 * an identifier taken from the user's current organization. The feature stays off until the system
 * property sc.wuf.orgBased.extension.enabled is set, and the After method clears that property so
 * it does not leak between tests.
 */
package com.obbenor.ui.web.platform.extensibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.obbenor.ui.test.Fakes;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.helpers.SCUIExtensionsPathHelper;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.HashMap;

import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Test;

public class SCUIOrgBasedExtnPathProviderTest {

	private static SCUIContext context(String organizationCode) {
		// The provider class is registered under scui-extensions-path-provider. The current
		// organization is an Organization element stored in the session, and is left unset when
		// the code is null.
		HttpSession session = Fakes.session(Fakes.servletContext(Fakes.WEBAPP, "scui-application-id", "orgextn",
				"scui-extensions-path-provider", SCUIOrgBasedExtnPathProvider.class.getName()));
		if (organizationCode != null) {
			YFCElement org = YFCDocument.createDocument("Organization").getDocumentElement();
			org.setAttribute("OrganizationCode", organizationCode);
			session.setAttribute("CurrentOrganization", org);
		}
		return Fakes.uiContext(Fakes.request(session, "GET", "/console/home.jsp"));
	}

	@After
	public void clear() {
		System.clearProperty("sc.wuf.orgBased.extension.enabled");
	}

	@Test
	public void walksUserOrganizationUpToItsEnterprise() {
		SCUIContext ctx = context("STORE1");
		// With the property unset the identifier is null, even though the session holds an
		// organization.
		assertNull(SCUIExtensionsPathHelper.getExtnPathIdentifier(ctx));
		System.setProperty("sc.wuf.orgBased.extension.enabled", "true");
		assertEquals("STORE1", SCUIExtensionsPathHelper.getExtnPathIdentifier(ctx));

		// The map links each organization code to the next one up: STORE1 to REGION1, then REGION1
		// to DEFAULT.
		HashMap<String, String> hierarchy = new SCUIOrgBasedExtnPathProvider().getExtnPathIdentifierHierarchy(null, ctx);
		assertEquals("REGION1", hierarchy.get("STORE1"));
		assertEquals("DEFAULT", hierarchy.get("REGION1"));
		// the enterprise is its own primary enterprise: no entry, the walk ends there
		assertFalse(hierarchy.containsKey("DEFAULT"));
	}

	@Test
	public void userWithoutOrganizationLoadsNothing() {
		// Y enables the feature, just as true does.
		System.setProperty("sc.wuf.orgBased.extension.enabled", "Y");
		SCUIContext ctx = context(null);
		// An empty string rather than null marks the feature as enabled for a user with no
		// organization.
		assertEquals("", SCUIExtensionsPathHelper.getExtnPathIdentifier(ctx));
		// no platform lookup of a void organization (the platform would reject it)
		assertFalse(new SCUIOrgBasedExtnPathProvider().getExtnPathIdentifierHierarchy("", ctx).containsKey(""));
	}
}
