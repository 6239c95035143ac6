/*
 * Extends a controller object with its parsed mashup refs and Group. It starts from the element of
 * the given controller, with an empty ref list and no group, and both are filled through the
 * setters.
 */
package com.obbenor.ui.web.platform.controller;

import com.obbenor.ui.web.framework.controller.SCUIControllerObject;

import java.util.ArrayList;

/**
 * The XAPI view of a controller: its mashup refs and its optional group.
 */
public class SCUIXAPIControllerObject extends SCUIControllerObject {

    private ArrayList<SCUIXAPIControllerMashupRefObj> mashupRefList = new ArrayList<SCUIXAPIControllerMashupRefObj>();

    private SCUIXAPIControllerGroupObj group;

    public SCUIXAPIControllerObject(SCUIControllerObject controllerObj) {
        super(controllerObj.getControllerElement());
    }

    /**
     * Returns the live list, so sorting it reorders this controller's refs in place.
     */
    public ArrayList<SCUIXAPIControllerMashupRefObj> getMashupRefList() {
        return mashupRefList;
    }

    public void setMashupRefList(ArrayList<SCUIXAPIControllerMashupRefObj> mashupRefList) {
        this.mashupRefList = mashupRefList;
    }

    public SCUIXAPIControllerGroupObj getGroup() {
        return group;
    }

    public void setGroup(SCUIXAPIControllerGroupObj group) {
        this.group = group;
    }
}
