package com.obbenor.ui.web.platform.controller;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.controller.SCUIControllerObject;
import com.obbenor.ui.web.framework.utils.SCUIUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered controller objects per application, by group and id. Nothing registers controllers
 * here, so a lookup finds none and the caller reads the controller XML itself.
 */
public class SCUIControllerRegistry {

    private static final Map<String, Map<String, SCUIControllerObject>> controllersByApplication = new ConcurrentHashMap<String, Map<String, SCUIControllerObject>>();

    public static SCUIControllerObject getControllerObject(SCUIContext uiContext, String controllerId, String group) {
        String applicationId = SCUIUtils.getApplicationId(uiContext);
        Map<String, SCUIControllerObject> controllers = applicationId == null ? null : controllersByApplication.get(applicationId);
        if (controllers == null) {
            return null;
        }
        return controllers.get(group + "/" + controllerId);
    }
}
