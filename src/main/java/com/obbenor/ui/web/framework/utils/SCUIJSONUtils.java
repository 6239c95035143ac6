/*
 * Converts between XML DOM trees and JSON in both directions, with optional presentation-value
 * conversion and request validation driven by an SCUIContext. XML to JSON starts at
 * getJSONObjectFromXML, which builds the ancestor path and hands off to the recursive
 * convertElementToJSON; the result is then serialised by the private toString/valueToString/join
 * trio, which JavaScript-encodes every string value. JSON to XML starts at getXmlFromJSON, which
 * picks a root element and recurses through getXmlFromJSONObject and getXmlFromJSONArray,
 * validating each leaf value against a dotted path built by getAttributePATH. Whether a lone child
 * element becomes a one-item array is decided by per-call override directives first, then by the
 * static directive map that is shared by every caller, then by a naming rule.
 */
package com.obbenor.ui.web.framework.utils;

import com.obbenor.baseutil.SCXmlUtil;
import com.obbenor.security.dv.SCEncoder;
import com.obbenor.security.dv.SCValidationException;
import com.obbenor.security.dv.web.SCUIWebValidationHelper;
import com.obbenor.security.dv.web.SCUIWebValidationUtils;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.helpers.SCUIPresentationDataConversionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONFunction;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import net.sf.json.JSONString;
import net.sf.json.util.JSONUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SCUIJSONUtils {

	public static final String ALWAYS_ARRAY = "ALWAYS_ARRAY";
	public static final String ALWAYS_OBJECT = "ALWAYS_OBJECT";
	/**
	 * Static and shared by every conversion in the JVM, keyed by slash-separated element paths
	 * such as "Order/OrderLines/OrderLine"; the setter replaces the whole map, so confirmArray
	 * checks it for null.
	 */
	private static HashMap<String, String> xpathTransformationDirectivesMap = new HashMap<String, String>();

	// the following constant is to address the node name conflict between attrbiute and element name
	private static final String ATTR_ELEMENT_NAME_CONFLICT_INDICTOR_SUFFIX = "_scattr";

	public static HashMap<String, String> getXpathTransformationDirectivesMap() {
		return xpathTransformationDirectivesMap;
	}

	public static void setXpathTransformationDirectivesMap(HashMap<String, String> xpathTransformationDirectivesMap) {
		SCUIJSONUtils.xpathTransformationDirectivesMap = xpathTransformationDirectivesMap;
	}

	public static void forceXpathToTransformObject(String xpath) {
		xpathTransformationDirectivesMap.put(xpath, ALWAYS_OBJECT);
	}

	public static void forceXpathToTransformArray(String xpath) {
		xpathTransformationDirectivesMap.put(xpath, ALWAYS_ARRAY);
	}

	public static void removeXpathTransformationDirective(String xpath) {
		xpathTransformationDirectivesMap.remove(xpath);
	}

	public static String getJSONFromXML(Document doc) {
		return getJSONFromXML(doc, null);
	}

	public static String getJSONFromXML(Document doc, SCUIContext context,
			HashMap<String, String> overrideXpathTransformationDirectivesMap) {
		return getJSONFromXML(doc.getDocumentElement(), context, overrideXpathTransformationDirectivesMap);
	}

	public static String getJSONFromXML(Document doc, SCUIContext context) {
		return getJSONFromXML(doc.getDocumentElement(), context);
	}

	public static String getJSONFromXML(Element element) {
		return getJSONFromXML(element, null);
	}

	public static String getJSONFromXML(Element element, SCUIContext context,
			HashMap<String, String> overrideXpathTransformationDirectivesMap) {
		JSONObject jsonObj = SCUIJSONUtils.getJSONObjectFromXML(element, context, overrideXpathTransformationDirectivesMap);
		return SCUIJSONUtils.toString(jsonObj);
	}

	public static String getJSONFromXML(Element element, SCUIContext context) {
		JSONObject jsonObj = SCUIJSONUtils.getJSONObjectFromXML(element, context);
		return SCUIJSONUtils.toString(jsonObj);
	}

	public static JSONObject getJSONObjectFromXML(Element element) {
		return getJSONObjectFromXML(element, null);
	}

	public static JSONObject getJSONObjectFromXML(Element element, SCUIContext context,
			HashMap<String, String> overrideXpathTransformationDirectivesMap) {

		String xpath = "";
		Node el = element;
		// Walks up to the root element, excluding the element itself and the Document, so an
		// element C inside A/B yields "A/B"; convertElementToJSON then appends "C" to form the
		// full path.
		while (el.getParentNode() != null && !(el.getParentNode() instanceof Document)) {
			el = el.getParentNode();
			xpath = el.getNodeName() + ("".equals(xpath) ? "" : "/" + xpath);
		}
		Object obj = convertElementToJSON(element, context, xpath, overrideXpathTransformationDirectivesMap);
		JSONObject jsonObj = new JSONObject();
		// Wraps the converted content under the element's own name, so the result always has
		// exactly one top-level key.
		jsonObj.put(element.getNodeName(), obj);
		return jsonObj;
	}

	public static JSONObject getJSONObjectFromXML(Element element, SCUIContext context) {
		return getJSONObjectFromXML(element, context, null);
	}

	public static JSONObject getJSONObjectFromXML(Document doc) {
		return getJSONObjectFromXML(doc, null);
	}

	public static JSONObject getJSONObjectFromXML(Document doc, SCUIContext context) {
		return getJSONObjectFromXML(doc.getDocumentElement(), context);
	}

	@SuppressWarnings({"unchecked"})
	private static Object convertElementToJSON(Element el, SCUIContext context, String xpath,
			HashMap<String, String> overrideXpathTransformationDirectivesMap) {
		JSONObject jsonObj = new JSONObject();
		boolean ignoreTextNode = false;
		// The xpath passed in is the parent's path; this call's element name is appended so
		// converters and directives match on the full path.
		xpath = "".equals(xpath) ? el.getNodeName() : xpath + "/" + el.getNodeName();
		if (context != null) {
			SCUIPresentationDataConversionHelper.applyElementConvertors(xpath, el, context);
		}
		Iterator it = SCXmlUtil.getChildren(el);
		// Groups converted children by element name so repeated siblings can be emitted as one
		// array; keys later reach jsonObj in this HashMap's iteration order rather than document
		// order.
		HashMap<String, ArrayList<Object>> tempMap = new HashMap<String, ArrayList<Object>>();
		while (it.hasNext()) {
			// Any child element means the node is treated as a container, so its text content is
			// never emitted.
			ignoreTextNode = true;
			Element childEl = (Element) it.next();
			Object retObj = convertElementToJSON(childEl, context, xpath, overrideXpathTransformationDirectivesMap);
			String childName = childEl.getNodeName();
			if (tempMap.containsKey(childName)) {
				ArrayList<Object> namedList = tempMap.get(childName);
				namedList.add(retObj);
			} else {
				// 1st instance
				ArrayList<Object> namedList = new ArrayList<Object>();
				namedList.add(retObj);
				tempMap.put(childName, namedList);
			}
		}
		Iterator mapIt = tempMap.keySet().iterator();
		while (mapIt.hasNext()) {
			String childName = (String) mapIt.next();
			ArrayList<Object> namedList = tempMap.get(childName);
			// Two or more siblings with the same name always become an array; only a single
			// occurrence consults confirmArray.
			if (namedList.size() > 1) {
				JSONArray jsonArray = new JSONArray();
				ListIterator li = namedList.listIterator();
				while (li.hasNext()) {
					jsonArray.add(li.next());
				}
				jsonObj.put(childName, jsonArray);
			} else {
				boolean isArray = confirmArray(childName, el, xpath, overrideXpathTransformationDirectivesMap);
				if (isArray) {
					JSONArray jsonArray = new JSONArray();
					jsonArray.add(namedList.get(0));
					jsonObj.put(childName, jsonArray);
				} else {
					jsonObj.put(childName, namedList.get(0));
				}
			}
		}

		// Attributes are added after the children so the has() check below can detect a clash with
		// a child element key, e.g. child element "Name" plus attribute "Name" gives the attribute
		// key "Name_scattr", and that suffixed name is also used in the attribute's xpath.
		NamedNodeMap map = el.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			Node attrNode = map.item(i);
			String attrName = attrNode.getNodeName();
			if (jsonObj.has(attrName)) {
				attrName = attrName + ATTR_ELEMENT_NAME_CONFLICT_INDICTOR_SUFFIX;
			}
			String attrXpath = xpath + "/" + attrName;
			if (context != null) {
				SCUIPresentationDataConversionHelper.applyAttributeConvertors(attrXpath, (Attr) attrNode, context);
			}
			jsonObj.put(attrName, processAttrValue(attrName, attrNode, context, el, attrXpath));
			ignoreTextNode = true;
		}

		// Only an element with no child elements and no attributes can collapse to a plain string;
		// if it also has no leading text node, an empty JSONObject is returned.
		if (!ignoreTextNode) {
			// no child element or attribute
			// To handle format like <code>&lt;pathHistory&gt;displayName=14509o1&lt;/pathHistory&gt;</code>
			// In this case, parent node has only one child node and type is <code>Node.TEXT_NODE</code>
			Node node = el.getFirstChild();
			if (node != null && Node.TEXT_NODE == node.getNodeType()) {
				// Returns the text as a String instead of a JSONObject, so the parent stores a
				// bare value under this element's name.
				return processAttrValue(node.getNodeName(), node, context, el, xpath + "/" + node.getNodeName());
			}
		}

		return jsonObj;
	}

	private static String processAttrValue(String attrName, Node attrNode, SCUIContext context, Node el, String xpath) {
		// Customized convertor check
		return getConvertedAttributeValueWrapper(attrName, attrNode, context, el, xpath);
	}

	private static String getConvertedAttributeValueWrapper(String attrName, Node attrNode, SCUIContext context,
			Node el, String xpath) {
		String retVal;
		// Without a context, the raw text is returned with no display conversion.
		if (context == null) {
			retVal = attrNode.getTextContent();
		} else {
			String xPathStr = el.getNodeName() + "/" + attrName;
			while (el.getParentNode() != null && !(el.getParentNode() instanceof Document)) {
				el = el.getParentNode();
				xPathStr = el.getNodeName() + "/" + xPathStr;
			}
			// When a converter is registered for the full xpath, the display value is looked up by
			// that path; otherwise the bare attribute name is used as the lookup key.
			boolean convertorRegistered = SCUIPresentationDataConversionHelper.hasConvertorRegistered(xpath, context);
			String name;
			if (convertorRegistered) {
				name = xpath;
			} else {
				name = attrName;
			}
			retVal = getConvertedAttributeValue(name, attrNode, context);
		}

		return retVal;
	}

	private static String getConvertedAttributeValue(String attrName, Node attrNode, SCUIContext context) {
		return SCUIPresentationDataConversionHelper.getDisplayValue(attrName, attrNode.getTextContent(), context);
	}

	/**
	 * Returns whether a single child element should still be wrapped in a one-element array.
	 */
	private static boolean confirmArray(String childName, Element el, String xpath,
			HashMap<String, String> overrideXpathTransformationDirectivesMap) {
		String parentName = el.getNodeName();
		String newxpath = xpath + "/" + childName;
		// Per-call overrides win over the static map; a directive value other than the two known
		// constants falls through to the next check.
		if (overrideXpathTransformationDirectivesMap != null &&
				overrideXpathTransformationDirectivesMap.containsKey(newxpath)) {
			String override = overrideXpathTransformationDirectivesMap.get(newxpath);
			if (ALWAYS_OBJECT.equals(override)) {
				return false;
			} else if (ALWAYS_ARRAY.equals(override)) {
				return true;
			}
		}

		if (xpathTransformationDirectivesMap != null && xpathTransformationDirectivesMap.containsKey(newxpath)) {
			String override = xpathTransformationDirectivesMap.get(newxpath);
			if (ALWAYS_OBJECT.equals(override)) {
				return false;
			} else if (ALWAYS_ARRAY.equals(override)) {
				return true;
			}
		}

		// Fallback naming rule: a parent named "OrderLines" with child "OrderLine" returns true
		// because the parent name starts with the child name, while a child "Note" under "Order"
		// returns false.
		return parentName.startsWith(childName);
	}

	public static Document getXmlFromJSON(String json) {
		return getXmlFromJSON(json, null, null);
	}

	public static Document getXmlFromJSON(String json, String ns, SCUIContext uiContext) {
		return getXmlFromJSON(json, null, ns, uiContext);
	}

	/**
	 * When rootName is given it is used as the root element; otherwise a single
	 * object child at the root becomes the root element.
	 */
	public static Document getXmlFromJSON(String json, String rootName, String ns, SCUIContext uiContext) {
		JSONObject jsonObj = JSONObject.fromObject(json);
		Iterator itr = jsonObj.keys();
		Document doc = null;

		// An explicit root name receives every top-level key as its content.
		if (rootName != null) {
			doc = SCXmlUtil.createDocument(rootName);
			getXmlFromJSONObject(jsonObj, doc.getDocumentElement(), ns, uiContext);
			return doc;
		}

		// A single top-level key whose value is an object becomes the root itself, e.g.
		// {"Order":{"Id":"1"}} yields <Order Id="1"/>; a single key holding a primitive or an
		// array falls through to the default root.
		if (jsonObj.entrySet().size() == 1) {
			String key = (String) itr.next();
			Object aloneChild = jsonObj.get(key);
			if (aloneChild instanceof JSONObject) {
				doc = SCXmlUtil.createDocument(key);
				getXmlFromJSONObject((JSONObject) aloneChild, doc.getDocumentElement(), ns, uiContext);
				return doc;
			}
		}

		// Default root for multi-key input or a non-object single value, e.g. {"a":"1","b":"2"}
		// gives a "root-name" element carrying attributes a and b.
		doc = SCXmlUtil.createDocument("root-name");
		getXmlFromJSONObject(jsonObj, doc.getDocumentElement(), ns, uiContext);

		return doc;
	}

	public static Document getXmlFromJSON(String json, String rootName) {
		return getXmlFromJSON(json, rootName, null, null);
	}

	private static void getXmlFromJSONArray(JSONArray jsonArray, Element element, String key, String ns,
			SCUIContext uiContext) {

		// Each array item becomes a separate child element named after the JSON key, so ["x","y"]
		// under key "Code" yields two <Code> elements.
		for (int i = 0; i < jsonArray.size(); i++) {
			Element childEl = SCXmlUtil.createChild(element, key);
			Object child = jsonArray.get(i);

			if (child instanceof JSONArray) {
				// A nested array creates repeated elements of the same key inside the element just
				// created for this item.
				getXmlFromJSONArray((JSONArray) child, childEl, key, ns, uiContext);
			} else if (child instanceof JSONObject) {
				getXmlFromJSONObject((JSONObject) child, childEl, ns, uiContext);
			} else {
				String str = child.toString();
				// this is to handle the case to use JSONObject to encode array value. In this case, the JSON String is something like below:
				// {"parentCodes": {"parentCodeTypes": ["ExtnSalesOrgDetails", "ExtnChannelDetails", "ExtnPartyRoleDetails", "Order","AdditionalAddresses"]}}
				str = getValid(str, getTextNodePATH(childEl, ns), uiContext);
				// Primitive array items become element text rather than attributes, validated
				// against the element's own path.
				childEl.setTextContent(str);
			}

		}
	}

	private static void getXmlFromJSONObject(JSONObject jsonObject, Element element, String ns, SCUIContext uiContext) {

		Iterator iterator = jsonObject.keys();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			Object child = jsonObject.get(key);

			if (child instanceof JSONArray) {
				getXmlFromJSONArray((JSONArray) child, element, key, ns, uiContext);
			} else if (child instanceof JSONObject) {
				// Nested objects map to a child element named by the key, and the recursion fills
				// its attributes and children.
				Element childEl = SCXmlUtil.getChildElement(element, key, true);
				getXmlFromJSONObject((JSONObject) child, childEl, ns, uiContext);
			} else {
				// Primitive values become attributes, validated against a dotted path before they
				// are set.
				String str = jsonObject.getString(key);
				str = getValid(str, getAttributePATH(element, key, ns), uiContext);
				element.setAttribute(key, str);
			}

		}
	}

	/**
	 * Builds a dotted path from the root down to the attribute, prefixing the root as "ns:<ns>:";
	 * when ns is null the root's own name is used, so attribute Id on Line under root Order gives
	 * "ns:Order:Order.Line.Id".
	 */
	private static String getAttributePATH(Element el, String attributeName, String ns) {
		if ((el == null) || (attributeName == null)) {
			return null;
		}

		String retVal = attributeName;
		Node parNode = el;
		do {
			String name = parNode.getNodeName();
			if (name == null) {
				return retVal;
			} else if (parNode.getParentNode() instanceof Document) {
				if (ns == null) {
					ns = name;
				}

				retVal = "ns:" + ns + ":" + name + "." + retVal;
			} else {
				retVal = name + "." + retVal;
			}

			// Stops if a node reports itself as its own parent, which would otherwise loop
			// forever.
			if (parNode == parNode.getParentNode()) {
				return retVal;
			}

			parNode = parNode.getParentNode();
		} while ((parNode != null) && (!(parNode instanceof Document)));

		return retVal;
	}

	/**
	 * Treats the element as an attribute of its parent, so text inside Line under root Order is
	 * validated under "ns:Order:Order.Line"; an element without an Element parent gets a null
	 * path.
	 */
	private static String getTextNodePATH(Element el, String ns) {
		if (el == null) {
			return null;
		}

		if (el.getParentNode() instanceof Element) {
			return getAttributePATH((Element) el.getParentNode(), el.getNodeName(), ns);
		} else {
			return null;
		}
	}

	/**
	 * Input is returned unchanged when there is no context or the request is marked to bypass
	 * validation.
	 */
	private static String getValid(String input, String path, SCUIContext uiContext) {
		if (uiContext == null) {
			return input;
		}

		if (SCUIWebValidationUtils.bypassRequestValidation(uiContext.getRequest())) {
			return input;
		}

		try {
			// Validation is resolved per application ID taken from the servlet context, and the
			// path is used both in the label and as the lookup name.
			return SCUIWebValidationHelper
			.getInstanceFor(SCUIWebValidationUtils.getApplicationID(uiContext.getServletContext())).getValid(
					"HTTP parameter value (Name:" + path + ")", input, path, "HTTPParameterValue",
					uiContext.getRequest(), uiContext.getResponse());

		} catch (SCValidationException e) {
			// A validation failure is passed to the shared handler for this request and path, and
			// the original input is still returned.
			SCUIWebValidationUtils.handleValidationException(e, uiContext.getRequest(), path);
			return input;
		}
	}

	/**
	 * Custom serialisation used in place of JSONObject's own toString so that every string value
	 * passes through transform for JavaScript encoding.
	 */
	private static String toString(JSONObject jsonObject) {
		if (jsonObject.isNullObject()) {
			return JSONNull.getInstance().toString();
		} else {
			try {
				Iterator keys = jsonObject.keys();
				StringBuffer sb = new StringBuffer("{");
				while (keys.hasNext()) {
					// The buffer holds only "{" before the first pair, so a length above 1 means a
					// comma separator is needed.
					if (sb.length() > 1) {
						sb.append(',');
					}
					Object o = keys.next();
					sb.append(JSONUtils.quote(o.toString()));
					sb.append(':');
					Object val = jsonObject.get(o);
					sb.append(SCUIJSONUtils.valueToString(val));
				}
				sb.append('}');
				return sb.toString();
			} catch (Exception e) {
				// Any failure while serialising yields null rather than a partial string, and that
				// null propagates up to getJSONFromXML.
				return null;
			}
		}
	}

	private static String transform(String str) {
		// Strings that SCUIUtils.isVoid reports as void serialise as an empty quoted string; all
		// others are wrapped in quotes after JavaScript encoding.
		if (SCUIUtils.isVoid(str)) {
			return "\"\"";
		} else {
			return "\"" + SCEncoder.getEncoder().encodeForJavaScript(str) + "\"";
		}
	}

	/**
	 * Dispatches on value type; only values that fall through to the final branch, such as plain
	 * Strings, are encoded by transform, while numbers and booleans are written bare.
	 */
	private static String valueToString(Object value) {
		if (value == null || JSONUtils.isNull(value)) {
			return "null";
		} else if (value instanceof JSONFunction) {
			return ((JSONFunction) value).toString();
		} else if (value instanceof JSONString) {
			Object o;
			try {
				// A JSONString supplies its own JSON text, which must be a String; anything else
				// is reported as a JSONException.
				o = ((JSONString) value).toJSONString();
			} catch (Exception e) {
				throw new JSONException(e);
			}
			if (o instanceof String) {
				return (String) o;
			}
			throw new JSONException("Bad value from toJSONString: " + o);
		} else if (value instanceof Number) {
			return JSONUtils.numberToString((Number) value);
		} else if (value instanceof Boolean) {
			return value.toString();
		} else if (value instanceof JSONArray) {
			return SCUIJSONUtils.toString((JSONArray) value);
		} else if (value instanceof JSONObject) {
			return SCUIJSONUtils.toString((JSONObject) value);
		} else {
			return SCUIJSONUtils.transform(value.toString());
		}
	}

	private static String toString(JSONArray array) {
		try {
			// Elements are comma-joined with quotes kept; any exception yields null, as with
			// object serialisation.
			return '[' + SCUIJSONUtils.join(",", false, array) + ']';
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each element goes through valueToString, so nested arrays and objects are serialised
	 * recursively by the same rules.
	 */
	private static String join(String separator, boolean stripQuotes, JSONArray array) {
		int len = array.size();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i += 1) {
			if (i > 0) {
				sb.append(separator);
			}
			String value = SCUIJSONUtils.valueToString(array.get(i));
			sb.append(stripQuotes ? JSONUtils.stripQuotes(value) : value);
		}
		return sb.toString();
	}
}
