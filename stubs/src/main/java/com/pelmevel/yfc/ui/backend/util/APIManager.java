// Stand-in for the backend platform's APIManager (outside code not served by any registry).
package com.pelmevel.yfc.ui.backend.util;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCPlatformData;
import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.ui.backend.YFSUILoginManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Runs the platform's APIs for an environment made by login: getOrganizationHierarchy,
 * getAttributeAllowedValueList, getPage and multiApi on the platform data, and the APIs that a yfs
 * property yfs.api.&lt;name&gt;.class hands to a class with a method &lt;name&gt;(YFSEnvironment,
 * Document).
 */
public class APIManager {

	private static final APIManager INSTANCE = new APIManager();

	public static APIManager getInstance() {
		return INSTANCE;
	}

	/**
	 * An API error as the platform reports it: the Errors element.
	 */
	public static class XMLExceptionWrapper extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public XMLExceptionWrapper(YFCElement errors) {
			super(errors.getString());
		}
	}

	public String getProperty(String name) {
		return YFCConfigurator.getInstance().getProperty(name);
	}

	/**
	 * An environment for the user. Unless trusted, the password must be the user's.
	 */
	public YFSContext login(String userId, String password, boolean trusted) {
		if (!trusted && YFSUILoginManager.getInstance().getUser(userId, password) == null) {
			YFCException ex = new YFCException("Login_Failed");
			ex.setAttribute("UserId", userId);
			throw ex;
		}
		return new YFSContext(userId);
	}

	/**
	 * Ends the environment: its templates are dropped.
	 */
	public void logout(Object env, YFCElement input) {
		((YFSContext) env).close();
	}

	/**
	 * Runs the API named by the Name attribute of api on the input, its output cut down to the
	 * template when one is given. The output is null when the API has none.
	 */
	public YFCElement invokeAPI(Object env, YFCElement api, YFCElement input, YFCElement template) {
		YFSContext ctx = (YFSContext) env;
		String name = api.getAttribute("Name");
		YFCDocument templateDoc = null;
		if (template != null) {
			templateDoc = YFCDocument.createDocument();
			templateDoc.appendChild(template);
		}
		ctx.setTemplate(name, templateDoc);
		YFCElement output;
		if ("getOrganizationHierarchy".equals(name)) {
			output = getOrganizationHierarchy(input);
		} else if ("getAttributeAllowedValueList".equals(name)) {
			output = getAttributeAllowedValueList(input);
		} else if ("getPage".equals(name)) {
			return getPage(ctx, input);
		} else if ("multiApi".equals(name)) {
			return multiApi(ctx, input);
		} else {
			return invokeApiClass(ctx, name, input);
		}
		if (template != null) {
			YCPTemplateManager.getInstance().applyTemplate(output, template);
		}
		return output;
	}

	private YFCElement invokeApiClass(YFSContext ctx, String name, YFCElement input) {
		String className = getProperty("yfs.api." + name + ".class");
		if (YFCCommon.isVoid(className)) {
			YFCException ex = new YFCException("API not found");
			ex.setAttribute("ApiName", name);
			throw ex;
		}
		YFCDocument inDoc = YFCDocument.createDocument();
		inDoc.appendChild(input);
		try {
			Class<?> apiClass = Class.forName(className.trim());
			Object out = apiClass.getMethod(name, YFSEnvironment.class, Document.class)
					.invoke(apiClass.getDeclaredConstructor().newInstance(), ctx, inDoc.getDocument());
			return out == null ? null : YFCDocument.getDocumentFor((Document) out).getDocumentElement();
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			YFCException ex = new YFCException(String.valueOf(e.getCause().getMessage()));
			ex.initCause(e.getCause());
			throw ex;
		} catch (ReflectiveOperationException e) {
			YFCException ex = new YFCException("API could not be run: " + e);
			ex.setAttribute("ApiName", name);
			ex.initCause(e);
			throw ex;
		}
	}

	private static YFCElement copyOf(String rootName, Map<String, String> rec) {
		YFCElement elem = YFCDocument.createDocument(rootName).getDocumentElement();
		for (Map.Entry<String, String> attr : rec.entrySet()) {
			elem.setAttribute(attr.getKey(), attr.getValue());
		}
		return elem;
	}

	/**
	 * &lt;Organization OrganizationCode=""/&gt; gives that organization with its
	 * ParentOrganizationCode and PrimaryEnterpriseKey.
	 */
	private YFCElement getOrganizationHierarchy(YFCElement input) {
		String code = input.getAttribute("OrganizationCode");
		Map<String, String> org = YFCPlatformData.getRecord("Organization", "OrganizationCode", code);
		if (org == null) {
			YFCException ex = new YFCException("Organization not found");
			ex.setAttribute("OrganizationCode", code);
			throw ex;
		}
		return copyOf("Organization", org);
	}

	/**
	 * &lt;AttributeAllowedValue AttributeKey=""/&gt; gives an AttributeAllowedValueList of the
	 * allowed values that match every attribute given in the input.
	 */
	private YFCElement getAttributeAllowedValueList(YFCElement input) {
		YFCElement list = YFCDocument.createDocument("AttributeAllowedValueList").getDocumentElement();
		Document doc = list.getDOMNode().getOwnerDocument();
		int count = 0;
		for (Map<String, String> rec : YFCPlatformData.getRecords("AttributeAllowedValue")) {
			boolean matches = true;
			for (Map.Entry<String, String> attr : attributes(input).entrySet()) {
				matches &= YFCCommon.isVoid(attr.getValue()) || attr.getValue().equals(rec.get(attr.getKey()));
			}
			if (matches) {
				list.getDOMNode().appendChild(doc.importNode(copyOf("AttributeAllowedValue", rec).getDOMNode(), true));
				count++;
			}
		}
		list.setAttribute("TotalNumberOfRecords", String.valueOf(count));
		return list;
	}

	private static Map<String, String> attributes(YFCElement elem) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		NamedNodeMap attrs = elem.getDOMNode().getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		return map;
	}

	private static YFCElement firstChild(YFCElement parent, String name) {
		YFCElement holder = parent.getChildElement(name);
		if (holder == null) {
			return null;
		}
		YFCIterable<YFCElement> children = holder.getChildren();
		return children.hasNext() ? children.next() : null;
	}

	/**
	 * Runs the API element of the Page input and gives one page of its output list:
	 * &lt;Page PageNumber PageSize IsFirstPage IsLastPage&gt;&lt;Output&gt;list&lt;/Output&gt;&lt;/Page&gt;.
	 * The page is the PageNumber'th (from 1) of PageSize records; for NEXTPAGE with a record under
	 * PreviousPage, the records after the one with that record's attributes.
	 */
	private YFCElement getPage(YFSContext ctx, YFCElement page) {
		int pageSize = Integer.parseInt(page.getAttribute("PageSize"));
		int pageNumber = YFCCommon.isVoid(page.getAttribute("PageNumber")) ? 1
				: Math.max(1, Integer.parseInt(page.getAttribute("PageNumber")));
		YFCElement api = page.getChildElement("API");
		YFCElement list = invokeAPI(ctx, api, firstChild(api, "Input"), firstChild(api, "Template"));
		List<YFCElement> records = new ArrayList<YFCElement>();
		if (list != null) {
			for (YFCElement rec : list.getChildren()) {
				records.add(rec);
			}
		}
		int start = (pageNumber - 1) * pageSize;
		YFCElement previous = firstChild(page, "PreviousPage");
		if ("NEXTPAGE".equalsIgnoreCase(page.getAttribute("PaginationStrategy")) && previous != null) {
			Map<String, String> last = attributes(previous);
			for (int i = 0; i < records.size(); i++) {
				if (attributes(records.get(i)).entrySet().containsAll(last.entrySet())) {
					start = i + 1;
					break;
				}
			}
		}
		int end = Math.min(records.size(), start + pageSize);

		YFCElement out = YFCDocument.createDocument("Page").getDocumentElement();
		out.setAttribute("PaginationStrategy", page.getAttribute("PaginationStrategy"));
		out.setAttribute("PageSize", String.valueOf(pageSize));
		out.setAttribute("PageNumber", String.valueOf(start / pageSize + 1));
		out.setAttribute("IsFirstPage", start == 0 ? "Y" : "N");
		out.setAttribute("IsLastPage", end >= records.size() ? "Y" : "N");
		YFCElement output = out.createChild("Output");
		if (list != null) {
			Document doc = out.getDOMNode().getOwnerDocument();
			Element pageList = (Element) output.getDOMNode().appendChild(doc.importNode(list.getDOMNode(), false));
			for (int i = start; i < end; i++) {
				pageList.appendChild(doc.importNode(records.get(i).getDOMNode(), true));
			}
		}
		return out;
	}

	/**
	 * Runs each &lt;API Name=""&gt;&lt;Input/&gt;&lt;Template/&gt;&lt;/API&gt; of the MultiApi input
	 * in order and gives &lt;MultiApi&gt;&lt;API Name=""&gt;&lt;Output&gt;output&lt;/Output&gt;&lt;/API&gt;...
	 */
	private YFCElement multiApi(YFSContext ctx, YFCElement multi) {
		YFCElement out = YFCDocument.createDocument("MultiApi").getDocumentElement();
		Document doc = out.getDOMNode().getOwnerDocument();
		for (YFCElement api : multi.getChildren()) {
			YFCElement apiOut = out.createChild("API");
			apiOut.setAttribute("Name", api.getAttribute("Name"));
			YFCElement output = apiOut.createChild("Output");
			YFCElement result = invokeAPI(ctx, api, firstChild(api, "Input"), firstChild(api, "Template"));
			if (result != null) {
				output.getDOMNode().appendChild(doc.importNode(result.getDOMNode(), true));
			}
		}
		return out;
	}
}
