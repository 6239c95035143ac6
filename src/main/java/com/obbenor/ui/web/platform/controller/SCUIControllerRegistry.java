package com.obbenor.ui.web.platform.controller;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.controller.SCUIControllerObject;

/**
 * Registered controller objects. Nothing registers controllers here, so a lookup finds none and
 * the caller reads the controller XML itself.
 */
public class SCUIControllerRegistry {

    public static SCUIControllerObject getControllerObject(SCUIContext uiContext, String controllerId, String group) {
        return null;
    }
}
