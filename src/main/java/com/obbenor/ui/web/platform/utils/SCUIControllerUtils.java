/*
 * Wraps a controller element in a new SCUIControllerObject without reading the context, so each
 * call returns a distinct object, even for the same element.
 */
package com.obbenor.ui.web.platform.utils;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.controller.SCUIControllerObject;

import org.w3c.dom.Element;

/**
 * Builds controller objects from controller elements.
 */
public class SCUIControllerUtils {

    public static SCUIControllerObject getControllerObject(Element controllerElement, SCUIContext uiContext) {
        return new SCUIControllerObject(controllerElement);
    }
}
