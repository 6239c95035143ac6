/*
 * Builds XAPI controller objects from controller XML metadata, looks up and validates their mashup
 * references, loads and runs child controllers, and decides whether a request runs as one
 * aggregated multi-API call. getXAPIControllerObj parses a controller element into a
 * SCUIXAPIControllerObject, using getMashupRefObjFromElement for each MashupRef child.
 * getMultiXAPILeafArrayList and isMultiAPIController both take that object together with a map
 * from mashupRefId to input element. invokeChildController takes a controller from the registry,
 * or failing that from a servlet resource, before handing it to SCUIControllerHelper. Apart from
 * the logger and the path constant, no state is shared between calls.
 */
package com.obbenor.ui.web.platform.utils;

import com.obbenor.baseutil.SCXmlUtil;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.controller.SCUIControllerObject;
import com.obbenor.ui.web.framework.mashup.SCUIMashupMetaData;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.obbenor.ui.web.platform.controller.SCUIControllerRegistry;
import com.obbenor.ui.web.platform.controller.SCUIXAPIControllerGroupObj;
import com.obbenor.ui.web.platform.controller.SCUIXAPIControllerMashupRefObj;
import com.obbenor.ui.web.platform.controller.SCUIXAPIControllerObject;
import com.obbenor.ui.web.platform.extensibility.helper.SCUIControllerExtnHelper;
import com.obbenor.ui.web.platform.handlers.SCUIXAPIMashupLeaf;
import com.obbenor.ui.web.platform.handlers.SCUIXAPIMashupLeafMetaData;
import com.obbenor.ui.web.platform.helpers.SCUIControllerHelper;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogLevel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class hosts mostly helper utils APIs related to Controller.
 *
 */
public class SCUIXAPIControllerUtils {
    /**
     * Used only for error messages, each guarded by an isEnabledFor(ERROR) check so the message
     * string is not built when error logging is off.
     */
    private static final YFCLogCategory logger = YFCLogCategory.instance(SCUIXAPIControllerUtils.class);

    /**
     * Root of the servlet resource path built in invokeChildController as CONTROLLER_PATH + group
     * + "/" + fileName; for example group "/default" and controller id "a_b" give
     * "/controller/default/a.b.xml".
     */
    public static final String CONTROLLER_PATH = "/controller";

    /**
     * Wraps the generic controller and fills in its mashup reference list and optional group from
     * the controller element's MashupRefs and Group children.
     */
    public static SCUIXAPIControllerObject getXAPIControllerObj(SCUIControllerObject controllerobj, SCUIContext uiContext) {
        SCUIXAPIControllerObject xapiController = new SCUIXAPIControllerObject(controllerobj);
        Element controllerMetaData = controllerobj.getControllerElement();
        ArrayList<SCUIXAPIControllerMashupRefObj> mashupRefList = new ArrayList<SCUIXAPIControllerMashupRefObj>();
        Element mashupRefs = SCXmlUtil.getChildElement(controllerMetaData, "MashupRefs");
        // MashupRef children are read in document order, and the list keeps that order until
        // getMultiXAPILeafArrayList sorts it.
        ArrayList<Element> list = SCXmlUtil.getChildren(mashupRefs, "MashupRef");
        for (int i = 0; i < list.size(); i++) {
            Element mashupElement = list.get(i);
            SCUIXAPIControllerMashupRefObj mashupRefObj = getMashupRefObjFromElement(mashupElement);
            mashupRefList.add(mashupRefObj);
        }
        xapiController.setMashupRefList(mashupRefList);
        Element groupElem = SCXmlUtil.getChildElement(controllerMetaData, "Group");
        // The group is set only when a Group child exists; isMultiAPIController treats a void
        // group as non-aggregating.
        if (!SCUIUtils.isVoid(groupElem)) {
            SCUIXAPIControllerGroupObj groupObj = new SCUIXAPIControllerGroupObj();
            boolean isAggregator = SCXmlUtil.getBooleanAttribute(groupElem, "isAggregator");
            groupObj.setAggregator(isAggregator);
            String endPoint = SCXmlUtil.getAttribute(groupElem, "endPoint");
            groupObj.setEndPoint(endPoint);
            xapiController.setGroup(groupObj);
        }

        return xapiController;
    }

    /**
     * Copies eight attributes onto a new reference object as plain strings; pageSize and
     * callSequence are not parsed or checked here.
     */
    public static SCUIXAPIControllerMashupRefObj getMashupRefObjFromElement(Element mashupElement) {
        SCUIXAPIControllerMashupRefObj mashupRefObj = new SCUIXAPIControllerMashupRefObj();
        String mashupRefId = SCXmlUtil.getAttribute(mashupElement, "mashupRefId");
        mashupRefObj.setMashupRefId(mashupRefId);
        String mashupId = SCXmlUtil.getAttribute(mashupElement, "mashupId");
        mashupRefObj.setMashupId(mashupId);
        String permissionId = SCXmlUtil.getAttribute(mashupElement, "permissionId");
        mashupRefObj.setPermissionId(permissionId);
        String callSequence = SCXmlUtil.getAttribute(mashupElement, "callSequence");
        mashupRefObj.setCallSequence(callSequence);
        String endPoint = SCXmlUtil.getAttribute(mashupElement, "endPoint");
        mashupRefObj.setEndPoint(endPoint);
        String paginationStrategy = SCXmlUtil.getAttribute(mashupElement, "paginationStrategy");
        mashupRefObj.setPaginationStrategy(paginationStrategy);
        String pageSize = SCXmlUtil.getAttribute(mashupElement, "pageSize");
        mashupRefObj.setPageSize(pageSize);
        String pageSizeType = SCXmlUtil.getAttribute(mashupElement, "pageSizeType");
        mashupRefObj.setPageSizeType(pageSizeType);
        return mashupRefObj;
    } //fn getMashupRefObjFromElement

    /**
     * Checks mashupRefId first and mashupId second, so only the first missing value is logged and
     * reported. The error is logged in both modes; throwEx picks between returning false and
     * throwing an SCUIException that carries controllerId as an attribute.
     */
    public static boolean validateMashupRef(String mashupRefId, String mashupId, String controllerId, boolean throwEx) {
        if (SCUIUtils.isVoid(mashupRefId)) {
            if(logger.isEnabledFor(YFCLogLevel.ERROR)) {
               logger.error("SCUIXAPIControllerUtils: no mashupRefId is provided for controller "+ controllerId);
            }
            if (!throwEx) {
                return false;
            }

            SCUIException uiException = new SCUIException("no mashupRefId is provided for controller.");
            uiException.setAttribute("controllerId", controllerId);
            throw uiException;
        }
        if (SCUIUtils.isVoid(mashupId)) {
            if (logger.isEnabledFor(YFCLogLevel.ERROR)) {
                logger.error("SCUIXAPIControllerUtils: no mashup id provided for controller "+ controllerId);
            }
            if (!throwEx) {
                return false;
            }

            SCUIException uiException = new SCUIException("no mashup id provided for controller.");
            uiException.setAttribute("controllerId", controllerId);
            throw uiException;
        }
        return true;
    }

    /**
     *
     * This method returns the mashupref object for given mashupRef id.
     * @param controllerObj
     * @param mashupRefId
     * @return
     */
    public static SCUIXAPIControllerMashupRefObj getMashupRefObj(SCUIXAPIControllerObject controllerObj, final String mashupRefId) {
        // Linear scan in list order: if two references share an id the first one wins, and null is
        // returned when none match.
        ArrayList<SCUIXAPIControllerMashupRefObj> list = controllerObj.getMashupRefList();
        for (int i = 0; i < list.size(); i++) {
            SCUIXAPIControllerMashupRefObj mashupRefObj = list.get(i);
            if (SCUIUtils.equals(mashupRefObj.getMashupRefId(), mashupRefId)) {
                return mashupRefObj;
            }
        }
        return null;
    }

    /**
     * Turns each mashup reference that has an entry in inputMap into a leaf mashup carrying its
     * metadata, its input element and its reference id.
     */
    public static ArrayList<SCUIXAPIMashupLeaf> getMultiXAPILeafArrayList(SCUIXAPIControllerObject controllerObj, SCUIContext uiContext, HashMap<String, Element> inputMap) {
        ArrayList<SCUIXAPIMashupLeaf> flattenedMashups =  new ArrayList<SCUIXAPIMashupLeaf>();
        ArrayList<SCUIXAPIControllerMashupRefObj> mashupRefList = controllerObj.getMashupRefList();
        int length = mashupRefList.size();
        // Sorts the controller's own list in place, using the natural ordering of
        // SCUIXAPIControllerMashupRefObj. The list object is the one the controller returns, so
        // later readers of getMashupRefList see the sorted order too.
        Collections.sort(mashupRefList);
        for (int i = 0; i < length; i++) {
            SCUIXAPIControllerMashupRefObj mashupRefObj = mashupRefList.get(i);
            String mashupRefId = mashupRefObj.getMashupRefId();
            // References with no input entry are skipped. For example, references A, B and C with
            // map keys {A, C} give two leaves, A and C, in sorted order. A key that maps to null
            // still produces a leaf.
            if (!inputMap.containsKey(mashupRefId)) {
                continue;
            }
            String mashupId = mashupRefObj.getMashupId();
            SCUIMashupMetaData mashupMetaData = SCUIXAPIMashupUtils.getMashupMetadata(uiContext, mashupId);
            SCUIXAPIMashupLeafMetaData leafMetaData = new SCUIXAPIMashupLeafMetaData(mashupId, mashupMetaData);
            SCUIXAPIMashupLeaf leafMashup = new SCUIXAPIMashupLeaf();
            leafMashup.setLeafMetaData(leafMetaData);
            leafMashup.setInputElement(inputMap.get(mashupRefId));
            leafMashup.setMashupRefId(mashupRefId);
            flattenedMashups.add(leafMashup);
        }
        return flattenedMashups;
    }

    public static void invokeChildController(String controllerId, Element controllerInputMetaData, SCUIContext uiContext, String group) throws Exception{
        // The regex replacement turns each underscore into a literal dot, so "order_list" becomes
        // "order.list". The changed id is used for the registry lookup, the extension check and
        // the file name.
        controllerId = controllerId.replaceAll("_", "\\.");
        final String fileName = controllerId  + ".xml";

        // An empty group falls back to "/default". The group is joined straight into the resource
        // path, so it is expected to start with a slash.
        if(SCUIUtils.isVoid(group)) {
            group = "/default";
        }

        Element controllerElem = null;

        // read the controller xml from the servlet context if the controller is not registered
        final SCUIControllerObject controllerObj = SCUIControllerRegistry.getControllerObject(uiContext, controllerId, group);
        // A registered controller is used as is; the servlet resource is read only when the
        // registry has no entry for this id and group.
        if (!SCUIUtils.isVoid(controllerObj)) {
            controllerElem = controllerObj.getControllerElement();
        } else {
            InputStream is = null;
            Document doc = null;
            try {
                is = uiContext.getServletContext().getResourceAsStream(CONTROLLER_PATH + group + "/" + fileName);
                doc = SCXmlUtil.createFromStream(is);
            } finally {
                // Closing in the finally block frees the stream even when parsing throws; that
                // exception still propagates to the caller.
                if(is != null) {
                    is.close();
                }
            }
            // An unreadable or missing resource is logged and the method returns without invoking
            // anything or throwing.
            if(doc == null) {
                if(logger.isEnabledFor(YFCLogLevel.ERROR)) {
                   logger.error("SCUIXAPIControllerUtils: Error occurred while reading init controller xml (" + CONTROLLER_PATH + group + "/" + fileName + ") for controller id "+ controllerId);
                }
                return;
            }

            controllerElem = doc.getDocumentElement();
        }

        boolean shouldProceed = false;
        Element mashupRefsElement = SCXmlUtil.getChildElement(controllerElem, "MashupRefs");
        final String screenId = SCXmlUtil.getAttribute(controllerElem, "screenId");
        // The extension check runs whether or not MashupRefs is present, but its result only
        // matters when MashupRefs is absent.
        final boolean screenHasExtensions = SCUIControllerExtnHelper.screenControllerHasExtensions(screenId, controllerId, uiContext);
        if (!SCUIUtils.isVoid(mashupRefsElement)) {
            shouldProceed = true;
        }
        //No MashupRefs in the controller, but the screen has extensions: add an empty MashupRefs element
        else if (screenHasExtensions) {
            // Adds an empty MashupRefs child directly to controllerElem, so the child controller
            // can still run for its screen extensions.
            SCXmlUtil.createChild(controllerElem, "MashupRefs");
            shouldProceed = true;
        }

        // With neither mashup references nor extensions, no child controller is invoked.
        if (shouldProceed) {
            // A new controller object is built from the element, including the MashupRefs child
            // that may have just been added, even when the element came from the registry.
            final SCUIControllerObject controllerObject = SCUIControllerUtils.getControllerObject(controllerElem, uiContext);
            SCUIControllerHelper.invokeChildController(controllerObject, controllerInputMetaData, uiContext);
        }
    }

    /**
     * Method to remove mashup refs of the child controller whose ids are also listed in the controller input
     * @param controllerInputMetaData
     * @param controllerElem
     */
    private static void removeMashupRefsFromChildController(final Element controllerInputMetaData, final Element controllerElem) {
        final ArrayList<String> referenceIdList = getMashupRefIdsForRemoval(controllerInputMetaData);
        final Element mashupRefsElement = SCXmlUtil.getChildElement(controllerElem, "MashupRefs");
        //Remove mashup refs if they exist. Do not proceed if there aren't any reference IDs.
        if (mashupRefsElement != null && !referenceIdList.isEmpty()) {
            final ArrayList<Element> mashupRefElements = SCXmlUtil.getChildren(mashupRefsElement, "MashupRef");
            //Remove appropriate mashupRef elements
            for (final Element aMashupRefElement : mashupRefElements) {
                final String mashupRefId = aMashupRefElement.getAttribute("mashupRefId");
                if (referenceIdList.contains(mashupRefId)) {
                    SCXmlUtil.removeNode(aMashupRefElement);
                }
            }
        }

    }

    /**
     * Get a list of mashup ref IDs that should be removed, taken from the MashupRefs of the given element
	 * @param baseElement
	 * @return
	 */
	private static ArrayList<String> getMashupRefIdsForRemoval(Element baseElement) {
		final ArrayList<String> idList = new ArrayList<String>();
		final Element mashupRefsElement = SCXmlUtil.getChildElement(baseElement, "MashupRefs");
        if (mashupRefsElement != null) {
            final ArrayList<Element> mashupRefElements = SCXmlUtil.getChildren(mashupRefsElement, "MashupRef");
            //Collect the ids of the mashupRef elements
            for (final Element aMashupRefElement : mashupRefElements) {
                final String mashupRefId = aMashupRefElement.getAttribute("mashupRefId");
                idList.add(mashupRefId);
            }
        }
		return idList;
	}

    /**
     * Decides multi-API mode from three inputs in order: the number of mapped inputs, the
     * scIsAggregator request parameter, and the controller group's aggregator flag.
     */
    public static boolean isMultiAPIController(SCUIXAPIControllerObject controllerObj, SCUIContext uiContext, HashMap<String, Element> inputMap, Element inputEl) {
        final String isAggregator = uiContext.getRequest().getParameter("scIsAggregator");
        final boolean consider = !SCUIUtils.isVoid(isAggregator);
        // Only "true" or "y", in any case, count as aggregate; any other non-empty value, such as
        // "N", means the parameter forces single-API mode.
        final boolean aggregate = "true".equalsIgnoreCase(isAggregator) || "y".equalsIgnoreCase(isAggregator);
        final SCUIXAPIControllerGroupObj groupObj = controllerObj.getGroup();
        final boolean groupAggregation = !SCUIUtils.isVoid(groupObj) && groupObj.isAggregator();

        // Fewer than two mapped inputs always gives false, even when the request parameter asks
        // for aggregation.
        if (inputMap.size() < 2) { //only 1 mashup then reject multi api
            return false;
        }
        // A non-empty request parameter overrides the group setting. Without it, an aggregating
        // group gives true only when inputEl is void, and a non-aggregating group gives true. For
        // example, three inputs, no parameter, an aggregating group and a non-void inputEl give
        // false.
        if (consider) {
            return aggregate;
        } else if (groupAggregation && SCUIUtils.isVoid(inputEl)) {
            return true;
        } else if (!groupAggregation && inputMap.size() > 1) {
            return true;
        }
        return false;
    }

}
