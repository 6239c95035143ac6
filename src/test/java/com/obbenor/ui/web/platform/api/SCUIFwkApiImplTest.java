/*
 * Runs the user UI state APIs manageUserUiState and getUserUiStateList end to end through the
 * platform's APIManager singleton. Each call wraps the API name in an API element and passes an
 * input and an optional output template, all parsed from XML strings. Tests log in as admin or
 * guest to get an environment object, then create, modify, list and delete rows keyed by
 * application, screen and component, checking that rows belong to the logged-in user. Each test
 * uses its own application name, so rows left by one test do not show up in another test's lists.
 * Failures come back as YFCException carrying a message and the key attributes.
 */
package com.obbenor.ui.web.platform.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.ui.backend.util.APIManager;
import com.pelmevel.yfc.util.YFCException;

/** The UI state APIs as the platform runs them, through APIManager. */
public class SCUIFwkApiImplTest {

	private static final APIManager API = APIManager.getInstance();

	/**
	 * Parses the string with a JDK DocumentBuilder, wraps the DOM document as a YFCDocument and
	 * returns its root element.
	 */
	static YFCElement el(String xml) throws Exception {
		return YFCDocument.getDocumentFor(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))).getDocumentElement();
	}

	static YFCElement call(Object env, String api, String input, String template) throws Exception {
		// A null template is passed on as null; any other template is parsed like the input.
		return API.invokeAPI(env, el("<API Name=\"" + api + "\"/>"), el(input), template == null ? null : el(template));
	}

	private static String state(String app, String action, String definition) {
		// Every state has ScreenName Orders and ComponentName grid, so calls with the same
		// application name address the same row. Definition and Action are left out when null.
		return "<UserUiState ApplicationName=\"" + app + "\" ScreenName=\"Orders\" ComponentName=\"grid\""
				+ (definition == null ? "" : " Definition=\"" + definition + "\"")
				+ (action == null ? "" : " Action=\"" + action + "\"") + "/>";
	}

	@Test
	public void createModifyListPerUserAndDelete() throws Exception {
		Object admin = API.login("admin", "password", false);
		// A second user, so two rows with the same application, screen and component can be told
		// apart by login.
		Object guest = API.login("guest", null, true);
		String list = "<UserUiState ApplicationName=\"grid-app\"/>";

		YFCElement created = call(admin, "manageUserUiState", state("grid-app", "Create", "cols=a"), null);
		// The new row records the caller's login as Loginid.
		assertEquals("admin", created.getAttribute("Loginid"));
		assertEquals("cols=a", created.getAttribute("Definition"));
		call(admin, "manageUserUiState", state("grid-app", "Modify", "cols=b"), null);
		call(guest, "manageUserUiState", state("grid-app", "Create", "cols=g"), null);

		// Admin sees only its own row, now carrying the modified definition; the guest's row with
		// the same key is not listed.
		YFCElement rows = call(admin, "getUserUiStateList", list, null);
		assertEquals("<UserUiStateList><UserUiState ApplicationName=\"grid-app\" ComponentName=\"grid\" "
				+ "Definition=\"cols=b\" Loginid=\"admin\" ScreenName=\"Orders\"/></UserUiStateList>", rows.getString());

		// Delete finds the row by its key; the Definition value x plays no part in the match.
		call(admin, "manageUserUiState", state("grid-app", "Delete", "x"), null);
		// With no rows left, the list API returns null rather than an empty list element.
		assertNull(call(admin, "getUserUiStateList", list, null));
		// Deleting the admin row leaves the guest's row with the same key in place.
		assertEquals("cols=g", call(guest, "getUserUiStateList", list, null).getChildElement("UserUiState")
				.getAttribute("Definition"));
	}

	/** No row: any action (or none) creates; a row: anything but Delete modifies it. */
	@Test
	public void actionOtherThanDeleteCreatesOrModifies() throws Exception {
		Object admin = API.login("admin", "password", false);
		// A call with no Action creates the row. The Create that follows finds that row and
		// modifies it, so the count below stays at 1.
		call(admin, "manageUserUiState", state("grid-app-action", null, "one"), null);
		call(admin, "manageUserUiState", state("grid-app-action", "Create", "two"), null);
		YFCElement rows = call(admin, "getUserUiStateList", "<UserUiState ApplicationName=\"grid-app-action\"/>", null);
		int count = 0;
		for (YFCElement row : rows.getChildren()) {
			assertEquals("two", row.getAttribute("Definition"));
			count++;
		}
		assertEquals(1, count);
	}

	@Test
	public void outputTemplatesCutTheRows() throws Exception {
		Object admin = API.login("admin", "password", false);
		// A template holding only an empty ScreenName cuts the output down to that attribute,
		// filled with the stored value.
		YFCElement out = call(admin, "manageUserUiState", state("grid-app-tpl", "Create", "d"),
				"<UserUiState ScreenName=\"\"/>");
		assertEquals("<UserUiState ScreenName=\"Orders\"/>", out.getString());
		YFCElement rows = call(admin, "getUserUiStateList", "<UserUiState ApplicationName=\"grid-app-tpl\"/>",
				"<UserUiStateList><UserUiState Definition=\"\"/></UserUiStateList>");
		assertEquals("<UserUiStateList><UserUiState Definition=\"d\"/></UserUiStateList>", rows.getString());
	}

	@Test
	public void invalidInputsAreRejected() throws Exception {
		Object admin = API.login("admin", "password", false);
		// A root other than UserUiState is rejected as invalid input, and a state without a
		// Definition fails as missing a mandatory parameter.
		String[][] cases = {
				{ "<UiState ApplicationName=\"a\" ScreenName=\"s\" ComponentName=\"c\" Definition=\"d\"/>", "Invalid Input XML" },
				{ state("grid-app-err", "Create", null), "Mandatory parameters not passed" } };
		for (String[] c : cases) {
			try {
				call(admin, "manageUserUiState", c[0], null);
				fail(c[1]);
			} catch (YFCException e) {
				assertEquals(c[1], e.getMessage());
			}
		}
		try {
			// Deleting a row that does not exist fails, and the exception carries the ScreenName
			// and ComponentName of the missing row.
			call(admin, "manageUserUiState", state("grid-app-err", "Delete", "d"), null);
			fail();
		} catch (YFCException e) {
			assertEquals("UI State not found", e.getMessage());
			assertEquals("Orders", e.getAttribute("ScreenName"));
			assertEquals("grid", e.getAttribute("ComponentName"));
		}
		// None of the rejected calls left a row behind.
		assertNull(call(admin, "getUserUiStateList", "<UserUiState ApplicationName=\"grid-app-err\"/>", null));
	}
}
