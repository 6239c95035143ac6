package com.obbenor.ui.web.platform.handlers;

import com.obbenor.ui.web.framework.mashup.SCUIMashupMetaData;

/**
 * The mashup of one leaf of a multi-API controller call.
 */
public class SCUIXAPIMashupLeafMetaData {

    private final String mashupId;

    private final SCUIMashupMetaData mashupMetaData;

    public SCUIXAPIMashupLeafMetaData(String mashupId, SCUIMashupMetaData mashupMetaData) {
        this.mashupId = mashupId;
        this.mashupMetaData = mashupMetaData;
    }
}
