/*
 * Tests SCUIXAPIControllerUtils. Controller XML is written into a temporary web root, and the
 * tests check that running a child controller leaves each mashup result as a request attribute
 * named by its mashupRefId. They also cover ordering by callSequence, how mashup refs are matched
 * to inputs, the aggregator decision table and validation of mashup refs. The request helper must
 * run first in each test, because it writes the files and builds the request that the other calls
 * read.
 */
package com.obbenor.ui.web.platform.utils;

import static com.obbenor.ui.shared.SCUIAttributeUtilsTest.el;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import com.obbenor.ui.test.Fakes;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.controller.SCUIControllerObject;
import com.obbenor.ui.web.platform.controller.SCUIXAPIControllerObject;

/** A controller XML read from the web app runs its mashup refs. */
public class SCUIXAPIControllerUtilsTest {

	@Rule
	public TemporaryFolder webRoot = new TemporaryFolder();

	/**
	 * The three refs share one mashup but are listed out of order (2, 1, 3), so the tests can see
	 * sorting by callSequence; only firstPage pages, two records per page.
	 */
	private static final String CONTROLLER = "<Controller><MashupRefs>"
			+ "<MashupRef mashupRefId=\"colors\" mashupId=\"allowedValuesMashup\" callSequence=\"2\"/>"
			+ "<MashupRef mashupRefId=\"all\" mashupId=\"allowedValuesMashup\" callSequence=\"1\"/>"
			+ "<MashupRef mashupRefId=\"firstPage\" mashupId=\"allowedValuesMashup\" callSequence=\"3\" paginationStrategy=\"NEXTPAGE\" pageSize=\"2\"/>"
			+ "</MashupRefs></Controller>";

	/**
	 * The same CONTROLLER text is written under both groups, as orders.default.list.xml and
	 * orders.custom.list.xml. The application value passed in gives each test its own context.
	 */
	private HttpServletRequest request(String application, String... parameters) throws Exception {
		Fakes.projectMashups(webRoot.getRoot());
		for (String group : new String[] { "default", "custom" }) {
			File dir = new File(webRoot.getRoot(), "controller/" + group);
			dir.mkdirs();
			Files.write(new File(dir, "orders." + group + ".list.xml").toPath(), CONTROLLER.getBytes(StandardCharsets.UTF_8));
		}
		return Fakes.request(Fakes.session(Fakes.servletContext(webRoot.getRoot(), "scui-application-id", application)),
				"GET", "/x", parameters);
	}

	@Test
	public void childControllerRunsItsMashupRefs() throws Exception {
		HttpServletRequest request = request("controller");
		Element input = el("<Controller><MashupRefs><MashupRef mashupRefId=\"colors\">"
				+ "<AttributeAllowedValue AttributeKey=\"COLOR\"/></MashupRef>"
				+ "<MashupRef mashupRefId=\"firstPage\"><AttributeAllowedValue/></MashupRef></MashupRefs></Controller>");
		// The input narrows colors with AttributeKey COLOR, so it is expected to report 2 records
		// where the unfiltered "all" reports 5. With pageSize 2, firstPage holds two rows and
		// IsLastPage is N.
		SCUIXAPIControllerUtils.invokeChildController("orders_default_list", input, Fakes.uiContext(request), null);

		assertEquals("2", ((Element) request.getAttribute("colors")).getAttribute("TotalNumberOfRecords"));
		assertEquals("5", ((Element) request.getAttribute("all")).getAttribute("TotalNumberOfRecords"));
		Element firstPage = (Element) request.getAttribute("firstPage");
		assertEquals("N", firstPage.getAttribute("IsLastPage"));
		assertEquals(2, firstPage.getElementsByTagName("AttributeAllowedValue").getLength());
	}

	@Test
	public void controllerIsReadFromItsGroupAndAMissingOneRunsNothing() throws Exception {
		HttpServletRequest request = request("controller-group");
		// Without a group path, orders_custom_list is not found and no attribute is set. Passing
		// "/custom" on the second call finds the file and runs "all".
		SCUIXAPIControllerUtils.invokeChildController("orders_custom_list", null, Fakes.uiContext(request), null);
		assertNull(request.getAttribute("all"));
		SCUIXAPIControllerUtils.invokeChildController("orders_custom_list", null, Fakes.uiContext(request), "/custom");
		assertEquals("5", ((Element) request.getAttribute("all")).getAttribute("TotalNumberOfRecords"));
	}

	@Test
	public void leavesFollowTheCallSequenceAndTheInputs() throws Exception {
		SCUIContext uiContext = Fakes.uiContext(request("controller-leaf"));
		SCUIXAPIControllerObject controller = SCUIXAPIControllerUtils.getXAPIControllerObj(
				new SCUIControllerObject(el(CONTROLLER)), uiContext);
		HashMap<String, Element> inputs = new HashMap<>();
		inputs.put("colors", el("<AttributeAllowedValue/>"));
		inputs.put("unknown", el("<AttributeAllowedValue/>"));
		// Of the two inputs, only "colors" names a mashup ref in the controller, so one leaf comes
		// back and "unknown" is dropped.
		assertEquals(1, SCUIXAPIControllerUtils.getMultiXAPILeafArrayList(controller, uiContext, inputs).size());
		// "all" has callSequence 1, so after the leaves are built it heads the list even though it
		// is second in the XML.
		assertEquals("all", controller.getMashupRefList().get(0).getMashupRefId());
		assertNull(controller.getGroup());
	}

	@Test
	public void multiApiDecision() throws Exception {
		Element aggregator = el("<Controller><Group isAggregator=\"Y\"/></Controller>");
		HashMap<String, Element> one = new HashMap<>();
		one.put("a", aggregator);
		HashMap<String, Element> two = new HashMap<>(one);
		two.put("b", aggregator);
		// The expected results, row by row. An aggregator controller with scIsAggregator=true and
		// one input gives false. A plain controller with Y, two inputs and an input element gives
		// true. "no" gives false. With no parameter, an aggregator controller gives false with an
		// input element and true without one, and a plain controller with an input element gives
		// true.
		Object[][] cases = { // controller, scIsAggregator, inputs, inputEl, expected
				{ aggregator, "true", one, null, false }, { el(CONTROLLER), "Y", two, aggregator, true },
				{ el(CONTROLLER), "no", two, null, false }, { aggregator, null, two, aggregator, false },
				{ aggregator, null, two, null, true }, { el(CONTROLLER), null, two, aggregator, true } };
		for (Object[] c : cases) {
			SCUIXAPIControllerObject controller = SCUIXAPIControllerUtils.getXAPIControllerObj(
					new SCUIControllerObject((Element) c[0]), null);
			// The scIsAggregator parameter is added only when the row has one, so the null rows
			// test the case where it is absent.
			String[] parameters = c[1] == null ? new String[0] : new String[] { "scIsAggregator", (String) c[1] };
			SCUIContext uiContext = Fakes.uiContext(Fakes.request(Fakes.session(Fakes.servletContext(Fakes.WEBAPP)), "GET", "/x", parameters));
			@SuppressWarnings("unchecked")
			HashMap<String, Element> inputs = (HashMap<String, Element>) c[2];
			// The failure message holds the parameter and the input count, which identifies the
			// failing row.
			assertEquals(c[1] + " " + inputs.size(), c[4],
					SCUIXAPIControllerUtils.isMultiAPIController(controller, uiContext, inputs, (Element) c[3]));
		}
	}

	@Test
	public void mashupRefNeedsRefIdAndMashupId() {
		assertTrue(SCUIXAPIControllerUtils.validateMashupRef("r", "m", "c", true));
		// An empty mashupId with the last argument false returns false and does not throw.
		assertFalse(SCUIXAPIControllerUtils.validateMashupRef("r", "", "c", false));
		try {
			// With the last argument true, a null mashupRefId throws an SCUIException whose text
			// names the controller id.
			SCUIXAPIControllerUtils.validateMashupRef(null, "m", "ctrl1", true);
			fail();
		} catch (SCUIException e) {
			assertEquals("no mashupRefId is provided for controller. [controllerId=ctrl1]", e.getExceptionString());
		}
	}
}
