package com.obbenor.ui.web.platform.handlers;

import org.w3c.dom.Element;

/**
 * One mashup call of a multi-API controller call: its mashup, its input and its mashup ref id.
 */
public class SCUIXAPIMashupLeaf {

    private SCUIXAPIMashupLeafMetaData leafMetaData;

    private Element inputElement;

    private String mashupRefId;

    public void setLeafMetaData(SCUIXAPIMashupLeafMetaData leafMetaData) {
        this.leafMetaData = leafMetaData;
    }

    public void setInputElement(Element inputElement) {
        this.inputElement = inputElement;
    }

    public void setMashupRefId(String mashupRefId) {
        this.mashupRefId = mashupRefId;
    }
}
