// Stand-in for the backend platform's YFCDocument (outside code not served by any registry).
package com.pelmevel.yfc.dom;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A live view over a JDK DOM document: every change made through it is a change of that document.
 */
public class YFCDocument {

	private final Document doc;

	private YFCDocument(Document doc) {
		this.doc = doc;
	}

	public static YFCDocument getDocumentFor(Document doc) {
		return doc == null ? null : new YFCDocument(doc);
	}

	public static YFCDocument createDocument() {
		try {
			return new YFCDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static YFCDocument createDocument(String rootName) {
		YFCDocument yfcDoc = createDocument();
		yfcDoc.doc.appendChild(yfcDoc.doc.createElement(rootName));
		return yfcDoc;
	}

	public Document getDocument() {
		return doc;
	}

	public YFCElement getDocumentElement() {
		return YFCElement.getElementFor(doc.getDocumentElement());
	}

	/**
	 * Makes the element (imported first when it belongs to another document) the root of this
	 * document, which must not have one yet.
	 */
	public YFCElement appendChild(YFCElement element) {
		Element el = element.getDOMNode();
		if (el.getOwnerDocument() != doc) {
			el = (Element) doc.importNode(el, true);
		}
		doc.appendChild(el);
		return YFCElement.getElementFor(el);
	}
}
