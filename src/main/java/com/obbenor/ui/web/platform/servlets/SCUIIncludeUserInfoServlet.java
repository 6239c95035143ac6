/*
 * Writes a JavaScript response that stores the session's current user, enterprise and
 * organization, converted to JSON, in a client-side cache. processRequest reads three XML elements
 * from the session and serializes the whole owner document of each. It then wraps the results in a
 * single scRequire callback that makes one scCache.put call per object. getLastModified ties HTTP
 * caching of this script to the timestamp of "permission/resource.js".
 */
package com.obbenor.ui.web.platform.servlets;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.servlets.SCUIBaseServlet;
import com.obbenor.ui.web.framework.utils.SCUIContextHelper;
import com.obbenor.ui.web.framework.utils.SCUIJSONUtils;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.pelmevel.yfc.dom.YFCElement;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class SCUIIncludeUserInfoServlet extends SCUIBaseServlet {

    private static final long serialVersionUID = -1427358154991131189L;

    @Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        SCUIContext uiContext = SCUIContextHelper.getUIContext(request, response);
        YFCElement currentUser = (YFCElement) request.getSession().getAttribute("CurrentUser");
        // These attributes are removed from the element held in the session itself, not from a
        // copy, so later reads of "CurrentUser" in the same session also lack them.
        currentUser.removeAttribute("Salt");
        currentUser.removeAttribute("SessionTimeout");
        YFCElement currentEnterprise = (YFCElement) request.getSession().getAttribute("CurrentEnterprise");
        YFCElement currentOrganization = (YFCElement) request.getSession().getAttribute("CurrentOrganization");
        // The whole owner document is serialized, not just the session element, so the JSON
        // reflects that document's root.
        Document currentUserDocument = currentUser.getOwnerDocument().getDocument();
        Document currentEnterpriseDocument = currentEnterprise.getOwnerDocument().getDocument();
        Document currentOrganizationDocument = currentOrganization.getOwnerDocument().getDocument();
        String currentUserObj = SCUIJSONUtils.getJSONFromXML(
                currentUserDocument.getDocumentElement(), uiContext);
        String currentEnterpriseObj = SCUIJSONUtils.getJSONFromXML(
                currentEnterpriseDocument.getDocumentElement(), uiContext);
        String currentOrganizationObj = SCUIJSONUtils.getJSONFromXML(
                currentOrganizationDocument.getDocumentElement(), uiContext);

        // Everything written below sits inside this one callback, which the closing "});" ends, so
        // the three put calls run only after the cache module loads.
        String scRequire = "scRequire([\"scbase/loader!sc/plat/dojo/cache/Cache\"],function(scCache){";
        String cacheStringOpeningString = "scCache.put(\"";
        String id = "userInformation";
        String currentUserKey = "CurrentUser";
        String currentEnterpriseKey = "CurrentEnterprise";
        String currentOrganizationKey = "CurrentOrganization";
        // For example, this produces scCache.put("userInformation","CurrentUser",{...}); and the
        // enterprise and organization entries share the same "userInformation" id with different
        // keys.
        String currentUserCacheObject = cacheStringOpeningString + id + "\",\"" + currentUserKey + "\","
            + currentUserObj + ");";
        String currentEnterpriseCacheObject = cacheStringOpeningString + id + "\",\"" + currentEnterpriseKey + "\","
            + currentEnterpriseObj + ");";
        String currentOrganizationCacheObject = cacheStringOpeningString + id + "\",\"" + currentOrganizationKey + "\","
            + currentOrganizationObj + ");";
        String fileEndString = "});";
        response.setContentType("text/javascript");
        response.getWriter().write(scRequire);
        response.getWriter().write(currentUserCacheObject);
        response.getWriter().write(currentEnterpriseCacheObject);
        response.getWriter().write(currentOrganizationCacheObject);
        response.getWriter().write(fileEndString);
    }

    @Override
    protected long getLastModified(HttpServletRequest request) {
        // Last-modified comes from "permission/resource.js" rather than from the user data, so a
        // cached response is reused until that resource's time changes.
        return SCUIUtils.getLastModifiedTime("permission/resource.js", request.getSession());
    }
}
