package com.obbenor.ui.web.framework.utils;

import com.obbenor.ui.web.framework.context.SCUIContext;

/**
 * Widget events sent to the client; no widget event is registered, so the data is empty.
 */
public class SCUIWidgetEventUtil {

	public static String getEventData(SCUIContext uiContext) {
		return "{}";
	}
}
