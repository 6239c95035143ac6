/*
 * Supplies an organization code as the identifier for organization-based extension paths, and
 * keeps a child-to-parent map of organizations. getExtnPathIdentifier reads OrganizationCode from
 * the user's organization element. getExtnPathIdentifierHierarchy falls back to that code when no
 * identifier is passed, loads the organization's ancestors the first time it sees the
 * organization, and returns a copy of a map that all instances share. addOrgIntoHierarchyMap fills
 * that map through the getOrganizationHierarchy API under a system login, adding one parent per
 * call and recursing upward.
 */
package com.obbenor.ui.web.platform.extensibility;

import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUIExtensionsPathProvider;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.obbenor.ui.web.platform.utils.SCUIPlatformUtils;
import com.obbenor.woodstock.util.frame.Manager;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.ui.backend.util.APIManager;

import java.util.HashMap;

public class SCUIOrgBasedExtnPathProvider implements ISCUIExtensionsPathProvider {

  /**
   * The map is static, so every instance shares it. Each key is a child organization code and its
   * value is the parent code; the public method reads and writes it only while holding its
   * monitor.
   */
  private static HashMap<String, String> orgHierarchyMap = new HashMap<String, String>();
  private final YFCLogCategory logger = YFCLogCategory.instance(SCUIOrgBasedExtnPathProvider.class);


  public SCUIOrgBasedExtnPathProvider() {
    super();
  }


  @Override
  public boolean isPathBasedExtnEnabled() {
    // The result is false when the yfs property is not set.
    return Manager.getBooleanProperty("yfs", "sc.wuf.orgBased.extension.enabled", false);
  }


  @Override
  public String getExtnPathIdentifier(SCUIContext uiContext) {

    YFCElement elem = SCUIPlatformUtils.getUserOrganizationElement(uiContext);
    if (elem == null) {
      logger.debug(new SCUIException("CurrentEnterprise attribut not set in the session"));
      // Returns an empty string rather than null, and only logs the exception at debug level
      // instead of throwing it.
      return "";
    }
    return elem.getAttribute("OrganizationCode");
  }


  /**
   * Get a copy of the orgHierarchyMap. If the given organization (or, when none is given, the current user's organization)
   * is not in the map yet, its organization hierarchy is loaded into it.
   *
   */
  @Override
  public HashMap<String, String> getExtnPathIdentifierHierarchy(String extnPathIdentifier, SCUIContext uiContext) {

    if (SCUIUtils.isVoid(extnPathIdentifier)) {
      extnPathIdentifier = getExtnPathIdentifier(uiContext);
    }


    String userOrg = extnPathIdentifier;

    // Holding the lock across both the containsKey check and the load stops two requests from
    // loading the same organization at once. Taking the copy under the same lock means the caller
    // never gets a half-filled chain.
    synchronized (orgHierarchyMap) {
      if (!SCUIUtils.isVoid(userOrg)) {
        if (!orgHierarchyMap.containsKey(userOrg)) {
          addOrgIntoHierarchyMap(userOrg, uiContext);
        }
      }

      // Callers get their own copy, which they can change without affecting the shared map. The
      // copy holds every organization loaded so far, not only the chain of the requested one.
      return new HashMap<String, String>(orgHierarchyMap);
    }
  }


  private void addOrgIntoHierarchyMap(String org, SCUIContext uiContext) {
    if (SCUIUtils.isVoid(org) || orgHierarchyMap.containsKey(org)) {
      return;
    }
    YFCElement inputEl = YFCDocument.createDocument("Organization").getDocumentElement();
    inputEl.setAttribute("OrganizationCode", org);
    // The lookup runs under a system login, and the finally block logs out even if the API call
    // throws.
    Object env = APIManager.getInstance().login("system", "system", true);

    YFCElement apiElem = YFCDocument.createDocument("API").getDocumentElement();
    apiElem.setAttribute("Name", "getOrganizationHierarchy");

    YFCElement elem;
    try {
      elem = APIManager.getInstance().invokeAPI(env, apiElem, inputEl, null);
    } finally {
      APIManager.getInstance().logout(env, null);
    }

    String parentOrg = "";

    // For example, loading STORE1 whose parent is REGION1 stores STORE1 mapped to REGION1 and then
    // recurses for REGION1. The walk stops when an organization's parent is empty, equals the
    // organization itself when compared case-insensitively, or is already in the map.
    parentOrg = elem.getAttribute("ParentOrganizationCode");
    if (SCUIUtils.isVoid(parentOrg)) {
      parentOrg = elem.getAttribute("PrimaryEnterpriseKey");
    }

    if (!SCUIUtils.isVoid(org) && !SCUIUtils.isVoid(parentOrg) && !org.equalsIgnoreCase(parentOrg)) {
      orgHierarchyMap.put(org, parentOrg);
    }

    if (!SCUIUtils.isVoid(parentOrg) && !orgHierarchyMap.containsKey(parentOrg) && !org.equalsIgnoreCase(parentOrg)) {
      addOrgIntoHierarchyMap(parentOrg, uiContext);
    }

  }


}
