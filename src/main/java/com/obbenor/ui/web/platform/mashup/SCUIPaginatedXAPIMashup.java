/*
 * Turns a mashup definition and its input into one platform API call, and chooses among three
 * kinds of input. A ready Page is used as it is. An input carrying paging attributes is rewrapped
 * as a Page. A plain input goes straight to the named API. Paged calls go to getPage, with the
 * real API name and template moved inside the Page's API element. Both kinds of call go through
 * invokeAPI, which opens a platform environment, converts the DOM elements to YFC copies and
 * closes the environment afterwards.
 */
package com.obbenor.ui.web.platform.mashup;

import com.obbenor.baseutil.SCXmlUtil;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.context.SCUISecurityContext;
import com.obbenor.ui.web.framework.extensions.ISCUIMashup;
import com.obbenor.ui.web.framework.mashup.SCUIMashupMetaData;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.obbenor.ui.web.platform.utils.SCUIPaginationUtils;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.ui.backend.util.APIManager;

import org.w3c.dom.Element;

/**
 * Runs the platform API of the mashup definition (API Name, Template) on the input, for the
 * logged-in user (no user: "system"). Without an input, the definition's Input is used. An input
 * with an scPaginationStrategy attribute is run as a getPage call of that API, its sc* paging
 * values read by SCUIPaginationUtils; so is a Page input that SCUIPaginationUtils built (a
 * controller's paginated MashupRef), with the definition's Input when its own is empty.
 */
public class SCUIPaginatedXAPIMashup implements ISCUIMashup {

    /**
     * These paging controls are stripped from the copy that becomes the named API's own input.
     */
    private static final String[] PAGINATION_ATTRIBUTES = { "scPaginationStrategy", "scPageSize", "scPageNumber",
            "scPageSetToken", "scPaginationRefresh" };

    public Object execute(Object input, SCUIMashupMetaData mashupMetaData, SCUIContext uiContext) {
        Element apiEl = SCXmlUtil.getChildElement(mashupMetaData.getMashupElement(), "API");
        String apiName = SCXmlUtil.getAttribute(apiEl, "Name");
        Element templateEl = SCXmlUtil.getFirstChildElement(SCXmlUtil.getChildElement(apiEl, "Template"));
        Element definitionInputEl = SCXmlUtil.getFirstChildElement(SCXmlUtil.getChildElement(apiEl, "Input"));
        // An explicit input wins over the definition's Input; an input that is not an Element
        // fails with ClassCastException.
        Element inputEl = input != null ? (Element) input : definitionInputEl;

        Element pageEl;
        if (inputEl != null && "Page".equals(inputEl.getNodeName())) {
            // Works on a copy, so filling the empty Input and setting Name below leave the
            // caller's Page unchanged.
            pageEl = SCXmlUtil.getCopy(inputEl);
            Element pageInputEl = SCXmlUtil.getChildElement(SCXmlUtil.getChildElement(pageEl, "API"), "Input");
            if (SCXmlUtil.getFirstChildElement(pageInputEl) == null && definitionInputEl != null) {
                SCXmlUtil.importElement(pageInputEl, definitionInputEl);
            }
        } else if (SCUIUtils.isVoid(SCXmlUtil.getAttribute(inputEl, "scPaginationStrategy"))) {
            return invokeAPI(uiContext, apiName, inputEl, templateEl);
        } else {
            // The copy loses the sc* attributes and any scPreviousPageRecord child. The original
            // input, which keeps its paging values, is what SCUIPaginationUtils reads to build the
            // Page.
            Element apiInputEl = SCXmlUtil.getCopy(inputEl);
            for (String name : PAGINATION_ATTRIBUTES) {
                apiInputEl.removeAttribute(name);
            }
            SCXmlUtil.removeNode(SCXmlUtil.getChildElement(apiInputEl, "scPreviousPageRecord"));
            pageEl = SCUIPaginationUtils.constructPaginationAPIInput(inputEl, apiInputEl, uiContext);
        }
        Element pageApiEl = SCXmlUtil.getChildElement(pageEl, "API");
        pageApiEl.setAttribute("Name", apiName);
        if (templateEl != null) {
            SCXmlUtil.importElement(SCXmlUtil.getChildElement(pageApiEl, "Template"), templateEl);
        }
        // The template now sits inside the Page, so getPage itself gets none.
        return invokeAPI(uiContext, "getPage", pageEl, null);
    }

    private static Element invokeAPI(SCUIContext uiContext, String apiName, Element inputEl, Element templateEl) {
        APIManager apiManager = APIManager.getInstance();
        SCUISecurityContext securityContext = uiContext.getSecurityContext();
        Object env = apiManager.login(securityContext == null ? "system" : securityContext.getLoginId(), null, true);
        try {
            YFCElement apiElem = YFCDocument.createDocument("API").getDocumentElement();
            apiElem.setAttribute("Name", apiName);
            YFCElement output = apiManager.invokeAPI(env, apiElem, toYFCElement(inputEl), toYFCElement(templateEl));
            // Returns the root element of the document that holds the output.
            return output == null ? null : output.getOwnerDocument().getDocument().getDocumentElement();
        } finally {
            apiManager.logout(env, null);
        }
    }

    /**
     * Copies first, so the YFC document wraps a fresh document and not the owner document of the
     * caller's element.
     */
    private static YFCElement toYFCElement(Element element) {
        return element == null ? null
                : YFCDocument.getDocumentFor(SCXmlUtil.getCopy(element).getOwnerDocument()).getDocumentElement();
    }
}
