package com.obbenor.ui.web.framework.presentation.data;

import com.obbenor.ui.web.framework.context.SCUIContext;

/**
 * Converts a stored value to the value shown to the user.
 */
public interface ISCUIPresentationDataConvertor {

	public String getDisplayValue(String key, String value, SCUIContext ctx);
}
