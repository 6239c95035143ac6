package com.obbenor.ui.web.platform.helpers;

import com.obbenor.baseutil.SCXmlUtil;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.controller.SCUIControllerObject;
import com.obbenor.ui.web.framework.helpers.SCUIMashupHelper;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.obbenor.ui.web.platform.controller.SCUIXAPIControllerMashupRefObj;
import com.obbenor.ui.web.platform.controller.SCUIXAPIControllerObject;
import com.obbenor.ui.web.platform.utils.SCUIPaginationUtils;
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
     * controllerInputMetaData (none: the mashup gets null). A ref with a paginationStrategy whose
     * mashup is paginated gets the first page, of the ref's pageSize. Each output is put into the
     * request under its mashupRefId.
     */
    public static void invokeChildController(SCUIControllerObject controllerObject, Element controllerInputMetaData,
            SCUIContext uiContext) {
        SCUIXAPIControllerObject xapiControllerObj = SCUIXAPIControllerUtils.getXAPIControllerObj(controllerObject, uiContext);
        ArrayList<SCUIXAPIControllerMashupRefObj> mashupRefs = xapiControllerObj.getMashupRefList();
        Collections.sort(mashupRefs);

        HashMap<String, Element> inputs = new HashMap<String, Element>();
        Element inputRefsElement = SCXmlUtil.getChildElement(controllerInputMetaData, "MashupRefs");
        for (Element inputRefElement : SCXmlUtil.getChildren(inputRefsElement, "MashupRef")) {
            inputs.put(inputRefElement.getAttribute("mashupRefId"), SCXmlUtil.getFirstChildElement(inputRefElement));
        }

        for (SCUIXAPIControllerMashupRefObj mashupRef : mashupRefs) {
            Element input = inputs.get(mashupRef.getMashupRefId());
            if (!SCUIUtils.isVoid(mashupRef.getPaginationStrategy())
                    && SCUIPaginationUtils.isPaginationMashup(uiContext, xapiControllerObj, mashupRef.getMashupRefId())) {
                input = SCUIPaginationUtils.constructPaginationAPIInput(mashupRef, null, input, uiContext);
            }
            Object output = SCUIMashupHelper.invokeMashup(mashupRef.getMashupId(), input, uiContext);
            uiContext.setAttribute(mashupRef.getMashupRefId(), output);
        }
    }
}
