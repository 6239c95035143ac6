package com.obbenor.ui.web.platform.helpers;

import com.obbenor.baseutil.SCXmlUtil;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.controller.SCUIControllerObject;
import com.obbenor.ui.web.framework.helpers.SCUIMashupHelper;
import com.obbenor.ui.web.platform.controller.SCUIXAPIControllerMashupRefObj;
import com.obbenor.ui.web.platform.utils.SCUIXAPIControllerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Runs controllers.
 */
public class SCUIControllerHelper {

    /**
     * Invokes the mashup of every MashupRef of the controller in call sequence order. A ref's input
     * is the first child of the MashupRef with the same mashupRefId under the MashupRefs of
     * controllerInputMetaData (none: the mashup gets null). Each output is put into the request
     * under its mashupRefId.
     */
    public static void invokeChildController(SCUIControllerObject controllerObject, Element controllerInputMetaData,
            SCUIContext uiContext) {
        Element mashupRefsElement = SCXmlUtil.getChildElement(controllerObject.getControllerElement(), "MashupRefs");
        ArrayList<SCUIXAPIControllerMashupRefObj> mashupRefs = new ArrayList<SCUIXAPIControllerMashupRefObj>();
        for (Element mashupRefElement : SCXmlUtil.getChildren(mashupRefsElement, "MashupRef")) {
            mashupRefs.add(SCUIXAPIControllerUtils.getMashupRefObjFromElement(mashupRefElement));
        }
        Collections.sort(mashupRefs);

        HashMap<String, Element> inputs = new HashMap<String, Element>();
        Element inputRefsElement = SCXmlUtil.getChildElement(controllerInputMetaData, "MashupRefs");
        for (Element inputRefElement : SCXmlUtil.getChildren(inputRefsElement, "MashupRef")) {
            inputs.put(inputRefElement.getAttribute("mashupRefId"), SCXmlUtil.getFirstChildElement(inputRefElement));
        }

        for (SCUIXAPIControllerMashupRefObj mashupRef : mashupRefs) {
            Object output = SCUIMashupHelper.invokeMashup(mashupRef.getMashupId(), inputs.get(mashupRef.getMashupRefId()), uiContext);
            uiContext.setAttribute(mashupRef.getMashupRefId(), output);
        }
    }
}
