package com.obbenor.ui.web.framework.controller;

import org.w3c.dom.Element;

/**
 * A controller definition: the controller element of its XML.
 */
public class SCUIControllerObject {

	private final Element controllerElement;

	public SCUIControllerObject(Element controllerElement) {
		this.controllerElement = controllerElement;
	}

	public Element getControllerElement() {
		return controllerElement;
	}
}
