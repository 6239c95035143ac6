/*
 * Tests SCUIJSONUtils conversion between DOM documents and JSON, in both directions. One case
 * converts a document to JSON and back and checks that they match. The other checks the rules that
 * decide whether a child becomes a string, an object or an array, and how shared and per-call path
 * directives override them. The shared directives are static state, so that test removes them in a
 * finally block.
 */
package com.obbenor.ui.web.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SCUIJSONUtilsTest {

	/**
	 * Parses XML text into a DOM with default factory settings.
	 */
	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	@Test
	public void xmlToJsonAndBack() throws Exception {
		Document doc = parse("<Order OrderNo=\"O-1\"><OrderLines><OrderLine PrimeLineNo=\"1\"/><OrderLine PrimeLineNo=\"2\"/>"
				+ "</OrderLines><PersonInfo City=\"K\u00f6ln\"/></Order>");
		String json = SCUIJSONUtils.getJSONFromXML(doc);
		// The assertion expects the hyphen in O-1 written as \x2D in the JSON text.
		assertTrue(json, json.contains("\"OrderNo\":\"O\\x2D1\""));
		Document back = SCUIJSONUtils.getXmlFromJSON(json);
		assertEquals("Order", back.getDocumentElement().getNodeName());
		assertEquals(2, back.getElementsByTagName("OrderLine").getLength());
		assertEquals("K\u00f6ln", ((Element) back.getElementsByTagName("PersonInfo").item(0)).getAttribute("City"));
		// Compares parsed JSON objects rather than strings, so the order of keys does not matter.
		assertEquals(JSONObject.fromObject(json), JSONObject.fromObject(SCUIJSONUtils.getJSONFromXML(back)));
	}

	@Test
	public void conversionForms() throws Exception {
		// text-only element gives a string; an attribute named like a child gets _scattr; a lone
		// child whose name starts its parent's is an array
		Document doc = parse("<Order Status=\"1100\"><Status>Draft</Status><OrderLines><OrderLine/></OrderLines><Extn/></Order>");
		JSONObject order = SCUIJSONUtils.getJSONObjectFromXML(doc).getJSONObject("Order");
		assertEquals("Draft", order.getString("Status"));
		assertEquals("1100", order.getString("Status_scattr"));
		assertTrue(order.getJSONObject("OrderLines").get("OrderLine") instanceof JSONArray);
		// An empty element without text or a repeated child becomes an object.
		assertTrue(order.get("Extn") instanceof JSONObject);

		// shared directives beat the name rule; a per-call directive beats a shared one; a part of
		// the document keeps its full path
		SCUIJSONUtils.forceXpathToTransformArray("Order/Extn");
		SCUIJSONUtils.forceXpathToTransformObject("Order/OrderLines/OrderLine");
		try {
			order = SCUIJSONUtils.getJSONObjectFromXML(doc).getJSONObject("Order");
			assertTrue(order.get("Extn") instanceof JSONArray);
			assertTrue(order.getJSONObject("OrderLines").get("OrderLine") instanceof JSONObject);
			// Directives passed to one call, keyed by the same slash path.
			HashMap<String, String> perCall = new HashMap<String, String>();
			perCall.put("Order/OrderLines/OrderLine", SCUIJSONUtils.ALWAYS_ARRAY);
			assertTrue(SCUIJSONUtils.getJSONObjectFromXML(doc.getDocumentElement(), null, perCall).getJSONObject("Order")
					.getJSONObject("OrderLines").get("OrderLine") instanceof JSONArray);
			// Converting only OrderLines still uses the path Order/OrderLines/OrderLine, so the
			// shared object directive applies to it.
			Element lines = (Element) doc.getElementsByTagName("OrderLines").item(0);
			assertTrue(SCUIJSONUtils.getJSONObjectFromXML(lines).getJSONObject("OrderLines").get("OrderLine") instanceof JSONObject);
		} finally {
			SCUIJSONUtils.removeXpathTransformationDirective("Order/Extn");
			SCUIJSONUtils.removeXpathTransformationDirective("Order/OrderLines/OrderLine");
		}

		// a given root name holds every key; several keys go under root-name; strings of an array
		// become text of repeated elements
		Document named = SCUIJSONUtils.getXmlFromJSON("{\"Order\":{\"OrderNo\":\"1\"}}", "Input");
		assertEquals("Input", named.getDocumentElement().getNodeName());
		assertEquals("1", ((Element) named.getElementsByTagName("Order").item(0)).getAttribute("OrderNo"));
		// Two top-level keys force the default root-name element; the string a becomes an
		// attribute and each array string becomes the text of its own Code element.
		Element root = SCUIJSONUtils.getXmlFromJSON("{\"a\":\"1\",\"Code\":[\"x\",\"y\"]}").getDocumentElement();
		assertEquals("root-name", root.getNodeName());
		assertEquals("1", root.getAttribute("a"));
		NodeList codes = root.getElementsByTagName("Code");
		assertEquals(2, codes.getLength());
		assertEquals("y", codes.item(1).getTextContent());
	}
}
