// Stand-in for the backend platform's YFCElement (outside code not served by any registry).
package com.pelmevel.yfc.dom;

import com.pelmevel.yfc.core.YFCIterable;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A live view over a JDK DOM element. An absent attribute reads as "".
 */
public class YFCElement {

	private final Element element;

	private YFCElement(Element element) {
		this.element = element;
	}

	public static YFCElement getElementFor(Element element) {
		return element == null ? null : new YFCElement(element);
	}

	public Element getDOMNode() {
		return element;
	}

	public String getNodeName() {
		return element.getNodeName();
	}

	public String getAttribute(String name) {
		return element.getAttribute(name);
	}

	public void setAttribute(String name, String value) {
		element.setAttribute(name, value);
	}

	public boolean hasAttribute(String name) {
		return element.hasAttribute(name);
	}

	public void removeAttribute(String name) {
		element.removeAttribute(name);
	}

	/**
	 * Sets the text content of the element.
	 */
	public void setNodeValue(String value) {
		element.setTextContent(value);
	}

	public YFCDocument getOwnerDocument() {
		return YFCDocument.getDocumentFor(element.getOwnerDocument());
	}

	/**
	 * Creates a child element with the given name and appends it as the last child.
	 */
	public YFCElement createChild(String name) {
		return new YFCElement((Element) element.appendChild(element.getOwnerDocument().createElement(name)));
	}

	/**
	 * The first child element with the given name, or null.
	 */
	public YFCElement getChildElement(String name) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				return new YFCElement((Element) n);
			}
		}
		return null;
	}

	/**
	 * The child elements, in document order.
	 */
	public YFCIterable<YFCElement> getChildren() {
		List<YFCElement> children = new ArrayList<YFCElement>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				children.add(new YFCElement((Element) n));
			}
		}
		return new YFCIterable<YFCElement>(children);
	}

	/**
	 * The element as XML text, without an XML declaration.
	 */
	public String getString() {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(element), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}
}
