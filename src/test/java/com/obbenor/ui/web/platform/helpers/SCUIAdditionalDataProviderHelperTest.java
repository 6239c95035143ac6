/*
 * Tests SCUIAdditionalDataProviderHelper, which loads provider definitions from an XML document in
 * the web app and runs each provider on the elements of an API output that match its InterestedIn
 * paths. Two small providers, A and its subclass B, append their simple class names to a Seen
 * attribute, so Seen shows which providers ran on an element and in what order. The load helper
 * writes providers.xml into a temporary web root, loads it under the given application id, then
 * builds a UI context for that app; each test passes its own id.
 */
package com.obbenor.ui.web.platform.helpers;

import static com.obbenor.ui.shared.SCUIAttributeUtilsTest.el;
import static com.obbenor.ui.shared.SCUIAttributeUtilsTest.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import com.obbenor.ui.test.Fakes;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.platform.handlers.ISCUIAdditionalDataProvider;

/** Data providers declared in an XML file of the web app add data to an API output. */
public class SCUIAdditionalDataProviderHelperTest {

	/** Appends its simple class name to the element's Seen attribute. */
	public static class A implements ISCUIAdditionalDataProvider {
		/**
		 * Reads Seen before writing it. An absent attribute reads as an empty string, so
		 * successive calls concatenate: B then A gives BA.
		 */
		public void addAdditionalData(SCUIContext uiContext, Element apiInput, Element apiOutput, Element element) {
			element.setAttribute("Seen", element.getAttribute("Seen") + getClass().getSimpleName());
		}
	}

	/**
	 * B inherits the method, so getClass makes it write B.
	 */
	public static class B extends A {
	}

	/**
	 * The fully qualified names placed in the class attribute of each provider entry.
	 */
	private static final String A = A.class.getName(), B = B.class.getName();

	@Rule
	public TemporaryFolder webRoot = new TemporaryFolder();

	private SCUIContext load(String application, String providersXml) throws Exception {
		Files.write(new File(webRoot.getRoot(), "providers.xml").toPath(), providersXml.getBytes(StandardCharsets.UTF_8));
		ServletContext servletContext = Fakes.servletContext(webRoot.getRoot(), "scui-application-id", application);
		SCUIAdditionalDataProviderHelper.loadAdditionalDataProvidersXML("/providers.xml", servletContext);
		return Fakes.uiContext(Fakes.request(Fakes.session(servletContext), "GET", "/x"));
	}

	private static String provider(String className, String interestedIn) {
		// One provider entry whose InterestedIn holds the Element and Attribute children naming
		// the paths it wants.
		return "<AdditionalDataProvider class=\"" + className + "\"><InterestedIn>" + interestedIn + "</InterestedIn></AdditionalDataProvider>";
	}

	@Test
	public void providersFromTheFileRunOnTheOutput() throws Exception {
		// A wants each OrderLine at priority 2 and wants the Order when it carries OrderNo. B
		// wants OrderLine at priority 1. A class that cannot be loaded is listed as well.
		SCUIContext uiContext = load("data-providers", "<AdditionalDataProviders>"
				+ provider(A, "<Element path=\"/Order/OrderLines/OrderLine\" priority=\"2\"/><Attribute path=\"/Order\" name=\"OrderNo\"/>")
				+ provider(B, "<Element path=\"/Order/OrderLines/OrderLine\" priority=\"1\"/>")
				+ provider("no.such.Provider", "<Element path=\"/Order\"/>") + "</AdditionalDataProviders>");
		Element output = el("<Order OrderNo=\"1\"><OrderLines><OrderLine/><OrderLine/></OrderLines></Order>");
		SCUIAdditionalDataProviderHelper.checkForDataProviders(uiContext, el("<Order/>"), output);
		// Each OrderLine shows BA, so the lower priority number runs first. The unloadable class
		// does not stop the others, and the Order gets A only through its OrderNo entry.
		assertEquals("<Order OrderNo=\"1\" Seen=\"A\"><OrderLines><OrderLine Seen=\"BA\"/><OrderLine Seen=\"BA\"/></OrderLines></Order>",
				xml(output));

		Element noAttribute = el("<Order><OrderLines/></Order>");
		SCUIAdditionalDataProviderHelper.checkForDataProviders(uiContext, el("<Order/>"), noAttribute);
		// Without OrderNo the Attribute entry does not match, so the Order is left untouched.
		assertEquals("<Order><OrderLines/></Order>", xml(noAttribute));
	}

	/** An entry that gives no priority has the default 3, whatever an earlier entry gave. */
	@Test
	public void entryWithoutPriorityHasTheDefault() throws Exception {
		// A's Y entry gives no priority, so it takes 3 rather than the 5 from A's X entry. B's Y
		// entry at 4 therefore runs after A, and Seen reads AB.
		SCUIContext uiContext = load("data-providers-priority", "<AdditionalDataProviders>"
				+ provider(A, "<Element path=\"/X\" priority=\"5\"/><Element path=\"/Y\"/>")
				+ provider(B, "<Element path=\"/Y\" priority=\"4\"/>") + "</AdditionalDataProviders>");
		Element output = el("<Y/>");
		// The API input may be null for this call.
		SCUIAdditionalDataProviderHelper.checkForDataProviders(uiContext, null, output);
		assertEquals("AB", output.getAttribute("Seen"));
	}

	@Test
	public void missingOrMalformedFileIsRejected() throws Exception {
		// Each expected message ends with the file path in brackets, appended by the assertion
		// below.
		String[][] cases = { { "/none.xml", "additional data providers file not found" },
				{ "/bad.xml", "additional data providers file wrong format" } };
		// An unclosed root element, so the file exists but cannot be parsed.
		Files.write(new File(webRoot.getRoot(), "bad.xml").toPath(), "<AdditionalDataProviders>".getBytes(StandardCharsets.UTF_8));
		for (String[] c : cases) {
			try {
				SCUIAdditionalDataProviderHelper.loadAdditionalDataProvidersXML(c[0], Fakes.servletContext(webRoot.getRoot()));
				fail(c[0]);
			} catch (SCUIException e) {
				assertEquals(c[1] + " [filePath=" + c[0] + "]", e.getExceptionString());
			}
		}
	}

	/** Inline definitions: a relative path is taken from the root; an unusable definition is skipped, not the later ones. */
	@Test
	public void inlineProvidersRunOnEveryMatch() throws Exception {
		Element output = el("<Order><OrderLine/><OrderLine/></Order>");
		// OrderLine has no attribute named Ignored, yet A runs on both lines for this inline
		// definition with the relative path Order/OrderLine.
		SCUIAdditionalDataProviderHelper.invokeAdditionalDataProviders(null,
				el("<P>" + provider(A, "<Attribute path=\"Order/OrderLine\" name=\"Ignored\"/>") + "</P>"), null, output);
		assertEquals("<Order><OrderLine Seen=\"A\"/><OrderLine Seen=\"A\"/></Order>", xml(output));

		// Runs on the same output, where the root Order has no Seen yet. The empty class, the
		// entry without InterestedIn, the unloadable class and the Element with no path are all
		// skipped, and B's later /Order entry still runs, leaving Seen as B.
		SCUIAdditionalDataProviderHelper.invokeAdditionalDataProviders(null,
				el("<P>" + provider("", "<Element path=\"/Order\"/>") + "<AdditionalDataProvider class=\"" + A + "\"/>"
						+ provider("no.such.Provider", "<Element path=\"/Order\"/>") + provider(B, "<Element/><Element path=\"/Order\"/>") + "</P>"),
				null, output);
		assertEquals("B", output.getAttribute("Seen"));
	}
}
