// Stand-in for the base utility library's SCXmlUtil (outside code not served by any registry).
package com.obbenor.baseutil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Null-safe helpers over the JDK DOM: a null element reads as having no attributes and no
 * children.
 */
public class SCXmlUtil {

	private static DocumentBuilder newBuilder() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document createDocument(String rootName) {
		Document doc = newBuilder().newDocument();
		doc.appendChild(doc.createElement(rootName));
		return doc;
	}

	/**
	 * The parsed document, or null when the stream is null or does not hold well-formed XML.
	 */
	public static Document createFromStream(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			return newBuilder().parse(in);
		} catch (Exception e) {
			return null;
		}
	}

	public static Element createChild(Element parent, String name) {
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	public static String getAttribute(Element el, String name) {
		return el == null ? "" : el.getAttribute(name);
	}

	public static boolean hasAttribute(Element el, String name) {
		return el != null && el.hasAttribute(name);
	}

	/**
	 * True for "Y" or "true" in any case.
	 */
	public static boolean getBooleanAttribute(Element el, String name) {
		String value = getAttribute(el, name).trim();
		return "Y".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
	}

	/**
	 * 0 when the attribute is missing or blank.
	 */
	public static double getDoubleAttribute(Element el, String name) {
		String value = getAttribute(el, name).trim();
		return value.length() == 0 ? 0 : Double.parseDouble(value);
	}

	public static void setAttribute(Element el, String name, String value) {
		el.setAttribute(name, value);
	}

	/**
	 * Copies every attribute of from onto to.
	 */
	public static void setAttributes(Element from, Element to) {
		NamedNodeMap attrs = from.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			to.setAttribute(attr.getNodeName(), attr.getNodeValue());
		}
	}

	public static Element getChildElement(Element parent, String name) {
		return getChildElement(parent, name, false);
	}

	/**
	 * The first child element of that name; when there is none, a new one if create is set,
	 * else null.
	 */
	public static Element getChildElement(Element parent, String name, boolean create) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				return (Element) n;
			}
		}
		return create ? createChild(parent, name) : null;
	}

	public static Element getFirstChildElement(Element parent) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	public static Iterator<Element> getChildren(Element parent) {
		return getChildren(parent, null).iterator();
	}

	/**
	 * The child elements with that name (all of them when name is null); empty for a null parent.
	 */
	public static ArrayList<Element> getChildren(Element parent, String name) {
		ArrayList<Element> list = new ArrayList<Element>();
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && (name == null || n.getNodeName().equals(name))) {
					list.add((Element) n);
				}
			}
		}
		return list;
	}

	/**
	 * A deep copy of the element as the root of a new document; null for null.
	 */
	public static Element getCopy(Element el) {
		if (el == null) {
			return null;
		}
		Document doc = newBuilder().newDocument();
		doc.appendChild(doc.importNode(el, true));
		return doc.getDocumentElement();
	}

	/**
	 * Appends a deep copy of child to parent.
	 */
	public static void importElement(Element parent, Element child) {
		if (child != null) {
			parent.appendChild(parent.getOwnerDocument().importNode(child, true));
		}
	}

	public static void removeNode(Node node) {
		if (node != null && node.getParentNode() != null) {
			node.getParentNode().removeChild(node);
		}
	}

	public static Element getXpathElement(Element el, String xpath) {
		return (Element) evaluate(el, xpath, XPathConstants.NODE);
	}

	public static NodeList getXpathNodes(Element el, String xpath) {
		return (NodeList) evaluate(el, xpath, XPathConstants.NODESET);
	}

	private static Object evaluate(Element el, String xpath, javax.xml.namespace.QName type) {
		if (el == null) {
			return null;
		}
		try {
			return XPathFactory.newInstance().newXPath().evaluate(xpath, el, type);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("Invalid XPath " + xpath, e);
		}
	}
}
