package com.obbenor.ui.web.platform.handlers;

import com.obbenor.ui.web.framework.context.SCUIContext;

import org.w3c.dom.Element;

/**
 * Adds data to an element of an API output; declared in the additional data providers XML.
 */
public interface ISCUIAdditionalDataProvider {

    public void addAdditionalData(SCUIContext uiContext, Element apiInput, Element apiOutput, Element interestingElement);
}
