/*
 * Tests SCUIPaginationUtils, which turns the sc-prefixed paging attributes on a mashup input, or
 * the settings on a mashup reference, into a platform Page input that wraps the API call. It also
 * keeps paging state for each request. Strategy names are upper-cased and page size and number get
 * defaults. A NEXTPAGE request past the first page needs the last record of the previous page. Bad
 * values raise SCUIException naming the parameter at fault.
 */
package com.obbenor.ui.web.platform.utils;

import static com.obbenor.ui.shared.SCUIAttributeUtilsTest.el;
import static com.obbenor.ui.shared.SCUIAttributeUtilsTest.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.w3c.dom.Element;

import com.obbenor.ui.test.Fakes;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.controller.SCUIControllerObject;
import com.obbenor.ui.web.framework.helpers.SCUIMashupHelper;
import com.obbenor.ui.web.platform.controller.SCUIXAPIControllerMashupRefObj;
import com.obbenor.ui.web.platform.controller.SCUIXAPIControllerObject;

/** Paging a platform API through SCUIPaginatedXAPIMashup and the Page input it builds. */
public class SCUIPaginationUtilsTest {

	private static SCUIContext context() {
		return Fakes.uiContext(Fakes.request(
				Fakes.session(Fakes.servletContext(Fakes.WEBAPP, "scui-application-id", "paging")), "GET", "/x"));
	}

	@Test
	public void nextPageOfAllowedValuesThroughTheMashup() throws Exception {
		// Asks for page 2 with size 1 after the record Red. The platform answers with the next
		// value, Blue, marks it as the last page, and reports two records in total.
		Element input = el("<AttributeAllowedValue AttributeKey=\"COLOR\" scPaginationStrategy=\"nextPage\" scPageSize=\"1\""
				+ " scPageNumber=\"2\"><scPreviousPageRecord><AttributeAllowedValue AttributeKey=\"COLOR\" Value=\"Red\"/>"
				+ "</scPreviousPageRecord></AttributeAllowedValue>");
		Element page = (Element) SCUIMashupHelper.invokeMashup("allowedValuesMashup", input, context());
		assertEquals("<Page IsFirstPage=\"N\" IsLastPage=\"Y\" PageNumber=\"2\" PageSize=\"1\" PaginationStrategy=\"NEXTPAGE\">"
				+ "<Output><AttributeAllowedValueList TotalNumberOfRecords=\"2\"><AttributeAllowedValue AttributeKey=\"COLOR\""
				+ " IsDefaultValue=\"N\" Value=\"Blue\"/></AttributeAllowedValueList></Output></Page>", xml(page));
		// The strategy of the last call is kept and can be read afterwards.
		assertEquals("NEXTPAGE", SCUIPaginationUtils.getLocalPaginationStrategy());
	}

	@Test
	public void pageInputFromTheScAttributesOrTheMashupRef() throws Exception {
		Element api = el("<Order OrderNo=\"1\"/>");
		// Lower-case generic is upper-cased, the default page size 30 fills in, PageSetToken and
		// Refresh come from the sc attributes, and the given api element goes inside Input beside
		// an empty Template.
		Element generic = SCUIPaginationUtils.constructPaginationAPIInput(el("<I scPaginationStrategy=\"generic\""
				+ " scPageNumber=\"3\" scPageSetToken=\"tok\" scPaginationRefresh=\"Y\"/>"), api, context());
		assertEquals("<Page PageNumber=\"3\" PageSetToken=\"tok\" PageSize=\"30\" PaginationStrategy=\"GENERIC\" Refresh=\"Y\">"
				+ "<API Name=\"\"><Input><Order OrderNo=\"1\"/></Input><Template/></API></Page>", xml(generic));

		Element first = SCUIPaginationUtils.constructPaginationAPIInput(el("<I scPaginationStrategy=\"NEXTPAGE\" scPageSize=\"5\""
				+ " scPageSetToken=\"\"/>"), null, context());
		// The empty scPageSetToken is left out. Without scPageNumber, NEXTPAGE starts at page 0
		// with an empty PreviousPage, while the ROWNUM reference below starts at page 1.
		assertEquals("<Page PageNumber=\"0\" PageSize=\"5\" PaginationStrategy=\"NEXTPAGE\"><PreviousPage/>"
				+ "<API Name=\"\"><Input/><Template/></API></Page>", xml(first));
		Element third = SCUIPaginationUtils.constructPaginationAPIInput(el("<I scPaginationStrategy=\"NEXTPAGE\" scPageNumber=\"3\">"
				+ "<scPreviousPageRecord><R Id=\"9\"/></scPreviousPageRecord></I>"), null, context());
		// For page 3, the previous record is copied into PreviousPage numbered 2, one less than
		// the requested page, and placed as the first child of Page.
		assertEquals("<PreviousPage PageNumber=\"2\"><R Id=\"9\"/></PreviousPage>", xml((Element) third.getFirstChild()));

		SCUIXAPIControllerMashupRefObj ref = new SCUIXAPIControllerMashupRefObj();
		ref.setPaginationStrategy("rownum");
		ref.setPageSize("7");
		// From a mashup reference, strategy and page size come from its fields, so lower-case
		// rownum becomes ROWNUM.
		Element fromRef = SCUIPaginationUtils.constructPaginationAPIInput(ref, null, null, context());
		assertEquals("<Page PageNumber=\"1\" PageSize=\"7\" PaginationStrategy=\"ROWNUM\"><API Name=\"\"><Input/><Template/></API></Page>",
				xml(fromRef));
	}

	@Test
	public void invalidPagingValuesAreRejected() throws Exception {
		// Cases: no strategy, an unknown strategy, page size 0 or not a number, a negative page
		// number, and NEXTPAGE page 2 without scPreviousPageRecord. Only the message prefix is
		// compared.
		String[][] cases = { { "", "Unknown pagination strategy [Parameter Name=scPaginationStrategy" },
				{ "scPaginationStrategy=\"PAGED\"", "Unknown pagination strategy [Parameter Name=scPaginationStrategy" },
				{ "scPaginationStrategy=\"GENERIC\" scPageSize=\"0\"", "Invalid parameter value for pagination page size [Parameter Name=scPageSize" },
				{ "scPaginationStrategy=\"GENERIC\" scPageSize=\"x\"", "Invalid parameter value for pagination page size [Parameter Name=scPageSize" },
				{ "scPaginationStrategy=\"GENERIC\" scPageNumber=\"-1\"", "Invalid parameter value for page number [Parameter Name=scPageNumber" },
				{ "scPaginationStrategy=\"NEXTPAGE\" scPageNumber=\"2\"", "Last record of previous page could not be found for NEXTPAGE pagination [Parameter Name=scPreviousPageRecord" } };
		for (String[] c : cases) {
			try {
				SCUIPaginationUtils.constructPaginationAPIInput(el("<I " + c[0] + "/>"), null, context());
				fail(c[0]);
			} catch (SCUIException e) {
				assertTrue(e.getExceptionString(), e.getExceptionString().startsWith(c[1]));
			}
		}
	}

	/** The first call of a request decides; later calls of that request get the same answer. */
	@Test
	public void pageSizeFromUiIsDecidedOncePerRequest() throws Exception {
		SCUIContext uiContext = context();
		// Nothing is recorded yet for m1 in this request.
		assertFalse(SCUIPaginationUtils.isPageSizeFromUI("m1", uiContext));
		// scPageSize on the input marks m1 as taking its page size from the UI. The next m1 call
		// without it still answers true because the first answer is kept.
		assertTrue(SCUIPaginationUtils.isInputFromUI(el("<I scPageSize=\"5\"/>"), "r", "m1", uiContext));
		assertTrue(SCUIPaginationUtils.isInputFromUI(el("<I/>"), "r", "m1", uiContext));
		assertTrue(SCUIPaginationUtils.isPageSizeFromUI("m1", uiContext));
		// A Page root counts as input from the UI for m2.
		assertTrue(SCUIPaginationUtils.isInputFromUI(el("<Page/>"), "r", "m2", uiContext));
		// A fresh context is a new request with nothing recorded, and without scPageSize the
		// answer is false.
		assertFalse(SCUIPaginationUtils.isInputFromUI(el("<I/>"), "r", "m3", context()));
	}

	@Test
	public void paginationMashupKeepsTheFirstRefsPageSizeType() throws Exception {
		SCUIContext uiContext = context();
		// Two references to the same mashup, with different pageSizeType values.
		SCUIXAPIControllerObject controller = SCUIXAPIControllerUtils.getXAPIControllerObj(new SCUIControllerObject(
				el("<Controller><MashupRefs><MashupRef mashupRefId=\"a\" mashupId=\"allowedValuesMashup\" pageSizeType=\"FIXED\"/>"
						+ "<MashupRef mashupRefId=\"b\" mashupId=\"allowedValuesMashup\" pageSizeType=\"UI\"/></MashupRefs></Controller>")),
				uiContext);
		assertTrue(SCUIPaginationUtils.isPaginationMashup(uiContext, controller, "a"));
		assertTrue(SCUIPaginationUtils.isPaginationMashup(uiContext, controller, "b"));
		// The mashup's metadata keeps FIXED from the first reference, and the later UI value does
		// not replace it.
		assertEquals("FIXED", SCUIMashupHelper.getMashupRegistry(uiContext).getMashupMetaData("allowedValuesMashup").getPageSizeType());
		// The overload without a controller decides from the mashup id alone.
		assertTrue(SCUIPaginationUtils.isPaginationMashup(uiContext, "attributes_getAllowedValuesForNumberAttributes"));
	}
}
