/*
 * Checks how attribute elements get a CreateField control kind and a ModifyPopUP mode, and how
 * allowed-value ranges are expanded into computed lists. Inputs are XML strings that el parses
 * into DOM elements. Results are read back as attributes, or serialized with xml. Most cases are
 * table rows, and each row's input XML doubles as its assertion message.
 */
package com.obbenor.ui.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Element;

import com.obbenor.ui.test.Fakes;
import com.obbenor.ui.web.framework.context.SCUIContext;

/** Attribute fields, incl. the allowed values fetched through the allowed-values mashups. */
public class SCUIAttributeUtilsTest {

	/**
	 * Parses a UTF-8 XML string and returns its root element, so each case gets its own document
	 * that the code under test may change.
	 */
	public static Element el(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	/**
	 * Serializes without the XML declaration, so the output can be compared with a plain literal.
	 */
	public static String xml(Element e) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		t.transform(new DOMSource(e), new StreamResult(out));
		return out.toString();
	}

	@Test
	public void numberAttributeFieldsFromTheAllowedValuesMashup() throws Exception {
		// The number fields depend on what the allowed-values mashups return for each key, so the
		// context is built over the project web root with the application id attributes.
		SCUIContext uiContext = Fakes.uiContext(Fakes.request(
				Fakes.session(Fakes.servletContext(Fakes.WEBAPP, "scui-application-id", "attributes")), "GET", "/x"));
		List<Element> attributes = Arrays.asList(el("<Attribute AttributeKey=\"SHOE_SIZE\" DataType=\"INTEGER\" ModifyPopUP=\"X\"/>"),
				el("<Attribute AttributeKey=\"WIDTH\" DataType=\"DECIMAL\" AllowMultipleValues=\"Y\"/>"),
				el("<Attribute AttributeKey=\"ITEM_COUNT\" DataType=\"INTEGER\"/>"),
				el("<Attribute AttributeKey=\"NONE\" DataType=\"DECIMAL\"/>"));

		Map<String, Element> fields = SCUIAttributeUtils.getCreateFieldsForNumberAttibutes(uiContext, attributes);

		// Each row holds the key, the expected CreateField and the expected ModifyPopUP. SHOE_SIZE
		// starts with ModifyPopUP X and must end with it empty; WIDTH, which allows multiple
		// values, must become a Grid with COMBO.
		String[][] expected = { { "SHOE_SIZE", "Combo", "" }, { "WIDTH", "Grid", "COMBO" },
				{ "ITEM_COUNT", "TextBox", "" }, { "NONE", "TextBox", "" } };
		assertEquals(4, fields.size());
		for (String[] e : expected) {
			assertEquals(e[0], e[1], fields.get(e[0]).getAttribute("CreateField"));
			assertEquals(e[0], e[2], fields.get(e[0]).getAttribute("ModifyPopUP"));
		}
	}

	@Test
	public void createFieldByKindDataTypeAndAllowedValues() throws Exception {
		// Each row holds the input, the context kind, the expected CreateField and the expected
		// ModifyPopUP. The rows with 31 and 30 records sit on either side of the 30 limit. The
		// same BOOLEAN derived attribute gets Combo in SEARCH but no CreateField in VIEW.
		String[][] cases = {
				{ "<A AttributeID=\"Price_1\" DataType=\"TEXT\"><AttributeReference ReferenceName=\"r\"/></A>", "ASSIGNMENT", "ComputedLabel", "" },
				{ "<A AttributeID=\"R\" DataType=\"TEXT\" DerivedFromAttributeKey=\"K\"><AttributeReference ReferenceName=\"r\"/></A>", "ASSIGNMENT", "ReferenceLabel", "" },
				{ "<A AttributeID=\"D\" DataType=\"BOOLEAN\" DerivedFromAttributeKey=\"K\"/>", "SEARCH", "Combo", "" },
				{ "<A AttributeID=\"D\" DataType=\"BOOLEAN\" DerivedFromAttributeKey=\"K\"/>", "VIEW", "", "" },
				{ "<A DataType=\"BOOLEAN\"/>", "VIEW", "CheckBox", "" },
				{ "<A DataType=\"TEXT\" AllowMultipleValues=\"Y\" IsAllowedValueDefined=\"Y\"><AttributeAllowedValueList TotalNumberOfRecords=\"31\"/></A>", "SEARCH", "Grid", "TRIGGER" },
				{ "<A DataType=\"TEXT\" AllowMultipleValues=\"Y\"/>", "SEARCH", "Grid", "TEXT" },
				{ "<A DataType=\"TEXT\" IsAllowedValueDefined=\"Y\"><AttributeAllowedValueList TotalNumberOfRecords=\"30\"/></A>", "SEARCH", "Combo", "" },
				{ "<A DataType=\"TEXT\" AllowedValueLength=\"31\"/>", "SEARCH", "TextArea", "" },
				{ "<A DataType=\"INTEGER\" IsAllowedValueDefined=\"Y\"><AttributeAllowedValueList><V Value=\"1-3\"/></AttributeAllowedValueList></A>", "SEARCH", "Combo", "" },
				{ "<A DataType=\"DECIMAL\" IsAllowedValueDefined=\"Y\" AllowMultipleValues=\"Y\"><AttributeAllowedValueList><V Value=\"1-31\"/></AttributeAllowedValueList></A>", "SEARCH", "Grid", "TEXT" } };
		for (String[] c : cases) {
			Element attribute = el(c[0]);
			SCUIAttributeUtils.createField(attribute, c[1]);
			assertEquals(c[0], c[2], attribute.getAttribute("CreateField"));
			assertEquals(c[0], c[3], attribute.getAttribute("ModifyPopUP"));
		}
		// Runs the INTEGER row again on a fresh element to see what createField appends: the range
		// 1-3 becomes a computed list of three single values, as the last child.
		Element integer = el(cases[9][0]);
		SCUIAttributeUtils.createField(integer, "SEARCH");
		assertEquals("<ComputedAttributeAllowedValueList><ComputedAttributeAllowedValue Value=\"1\"/>"
				+ "<ComputedAttributeAllowedValue Value=\"2\"/><ComputedAttributeAllowedValue Value=\"3\"/>"
				+ "</ComputedAttributeAllowedValueList>", xml((Element) integer.getLastChild()));
	}

	/** Ranges and single values, the step carried over, decimal scale, default values expanded, the 30 limit. */
	@Test
	public void computedAllowedValues() throws Exception {
		// Under DECIMAL, the range 1-2 with step 0.5 gives 1.00, 1.50 and 2.00, and 5; 7 is split
		// into two single values, all at two decimal places.
		Element decimals = el("<L><V Value=\"1-2\" NumericStep=\"0.5\"/><V Value=\"5; 7\"/></L>");
		assertEquals("[1.00, 1.50, 2.00, 5.00, 7.00]",
				SCUIAttributeUtils.getComputedAllowedValueList(decimals, "DECIMAL").toString());

		// The non-default 9 comes out as 9.00, while the default range 3-4 gives plain 3 and 4.
		// The default V is then replaced in place by one AttributeAllowedValue per value, each
		// flagged as default.
		Element defaults = el("<L><V Value=\"9\"/><V Value=\"3-4\" NumericStep=\"1\" IsDefaultValue=\"Y\"/></L>");
		assertEquals("[9.00, 3, 4]", SCUIAttributeUtils.getComputedAllowedValueList(defaults, "INTEGER").toString());
		assertEquals("<L><V Value=\"9\"/><AttributeAllowedValue IsDefaultValue=\"Y\" Value=\"3\"/>"
				+ "<AttributeAllowedValue IsDefaultValue=\"Y\" Value=\"4\"/></L>", xml(defaults));

		// A single default DECIMAL value is rewritten on its own element, here 101 becoming 101.0.
		Element decimalDefault = el("<L><V Value=\"101\" NumericStep=\"0.5\" IsDefaultValue=\"Y\"/></L>");
		SCUIAttributeUtils.getComputedAllowedValueList(decimalDefault, "DECIMAL");
		assertEquals("101.0", ((Element) decimalDefault.getFirstChild()).getAttribute("Value"));

		// The range 1-31 expands to 31 values, one over the 30 limit, so no list is returned.
		assertNull(SCUIAttributeUtils.getComputedAllowedValueList(el("<L><V Value=\"1-31\"/></L>"), "INTEGER"));
	}

	@Test
	public void attributeValueIsTheFirstAssignedValueOfTheDataType() throws Exception {
		String values = "<AssignedValueList><V Value=\"t\" IntegerValue=\"7\" DoubleValue=\"7.5\"/><V IntegerValue=\"8\"/></AssignedValueList>";
		// INTEGER reads IntegerValue and DECIMAL reads DoubleValue, both from the first V only,
		// never the second V's 8. An empty DataType falls back to Value, and DATE finds nothing
		// and gives an empty string.
		String[][] cases = { { "INTEGER", "7" }, { "DECIMAL", "7.5" }, { "", "t" }, { "DATE", "" } };
		for (String[] c : cases) {
			assertEquals(c[0], c[1], SCUIAttributeUtils.getAttributeValue(
					el("<I><Attribute DataType=\"" + c[0] + "\"/>" + values + "</I>")));
		}
	}
}
