// Stand-in for the backend platform's YCPTemplateManager (outside code not served by any registry).
package com.pelmevel.ycp.core;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Output templates: those an environment holds by API name, and cutting an output down to one.
 */
public class YCPTemplateManager {

	private static final YCPTemplateManager INSTANCE = new YCPTemplateManager();

	public static YCPTemplateManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Gives the entity API the template that the context holds for the API.
	 */
	public void setEntityTemplate(YFSContext ctx, String apiName, YFCDocument input, String entityApiName) {
		ctx.setTemplate(entityApiName, ctx.getTemplate(apiName));
	}

	/**
	 * The template the context holds for the API, else the default one (may be null).
	 */
	public YFCDocument getAPITemplate(YFSContext ctx, String apiName, YFCDocument input, YFCDocument defaultTemplate) {
		YFCDocument template = ctx.getTemplate(apiName);
		return template != null ? template : defaultTemplate;
	}

	/**
	 * Cuts the output down to the template, from the element downwards: a template element with
	 * attributes keeps only those attributes, one with child elements keeps only the children
	 * named there (each cut down to its own template element).
	 */
	public void applyTemplate(YFCElement output, YFCElement template) {
		apply(output.getDOMNode(), template.getDOMNode());
	}

	private static void apply(Element out, Element template) {
		NamedNodeMap attrs = out.getAttributes();
		if (template.getAttributes().getLength() > 0) {
			for (int i = attrs.getLength() - 1; i >= 0; i--) {
				String name = attrs.item(i).getNodeName();
				if (!template.hasAttribute(name)) {
					out.removeAttribute(name);
				}
			}
		}
		List<Element> templateChildren = childElements(template);
		if (templateChildren.isEmpty()) {
			return;
		}
		for (Element child : childElements(out)) {
			Element childTemplate = null;
			for (Element t : templateChildren) {
				if (t.getNodeName().equals(child.getNodeName())) {
					childTemplate = t;
					break;
				}
			}
			if (childTemplate == null) {
				out.removeChild(child);
			} else {
				apply(child, childTemplate);
			}
		}
	}

	private static List<Element> childElements(Element parent) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) n);
			}
		}
		return list;
	}
}
