package com.obbenor.ui.web.platform.struts;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.utils.SCUIUtils;

/**
 * Checks of the paging values a page sends back.
 */
public class SCUIPageUtil {

    private static final SCUIPageUtil instance = new SCUIPageUtil();

    public static SCUIPageUtil getInstance() {
        return instance;
    }

    /**
     * A page set token is passed on only when it is not empty.
     */
    public boolean isValidPageSetToken(SCUIContext uiContext, String pageSetToken) {
        return !SCUIUtils.isVoid(pageSetToken);
    }
}
