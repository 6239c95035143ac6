package com.obbenor.ui.web.framework.helpers;

import com.obbenor.ui.web.framework.context.SCUIContext;

/**
 * Screen identifiers and their mappings per path identifier; none are registered, so the data
 * is empty.
 */
public class SCUIScreenIdentifiersHelper {

	public static String getScreenIdentifiersData(SCUIContext uiContext, String pathIdentifier) {
		return "{}";
	}
}
