/*
 * Looks up the metadata of one mashup by its id, in the mashup registry that the framework helper
 * returns for the given UI context.
 */
package com.obbenor.ui.web.platform.utils;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.helpers.SCUIMashupHelper;
import com.obbenor.ui.web.framework.mashup.SCUIMashupMetaData;

/**
 * Mashup lookups for XAPI controllers.
 */
public class SCUIXAPIMashupUtils {

    public static SCUIMashupMetaData getMashupMetadata(SCUIContext uiContext, String mashupId) {
        return SCUIMashupHelper.getMashupRegistry(uiContext).getMashupMetaData(mashupId);
    }
}
