package com.obbenor.ui.web.platform.extensibility.helper;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensibility.SCUIExtensionHelper;
import com.obbenor.ui.web.framework.utils.SCUIUtils;

/**
 * Extension lookups for screen controllers.
 */
public class SCUIControllerExtnHelper {

    /**
     * True when the screen has an id and the application has an extension container.
     */
    public static boolean screenControllerHasExtensions(String screenId, String controllerId, SCUIContext uiContext) {
        if (SCUIUtils.isVoid(screenId)) {
            return false;
        }
        return SCUIExtensionHelper.getInstance().getExtensionContainer(uiContext) != null;
    }
}
