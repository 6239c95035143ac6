/*
 * Runs mashups by id. It finds the application's registry, creating and caching it on first use,
 * looks up the mashup's definition and has a new instance of its class execute the input.
 */
package com.obbenor.ui.web.framework.helpers;

import com.obbenor.ui.web.framework.SCUIMashupException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.mashup.SCUIMashupMetaData;
import com.obbenor.ui.web.framework.mashup.SCUIMashupRegistry;
import com.obbenor.ui.web.framework.utils.SCUIUtils;

import java.util.HashMap;
import java.util.Map;

public class SCUIMashupHelper {

	private static final Map<String, SCUIMashupRegistry> registryMap = new HashMap<String, SCUIMashupRegistry>();

	/**
	 * The application's mashups, read once.
	 */
	public static synchronized SCUIMashupRegistry getMashupRegistry(SCUIContext uiContext) {
		String applicationId = SCUIUtils.getApplicationId(uiContext);
		SCUIMashupRegistry registry = registryMap.get(applicationId);
		// A constructor that throws leaves no entry, so the next call reads the files again.
		if (registry == null) {
			registry = new SCUIMashupRegistry(uiContext.getServletContext());
			registryMap.put(applicationId, registry);
		}
		return registry;
	}

	public static Object invokeMashup(String mashupId, Object input, SCUIContext uiContext) {
		SCUIMashupRegistry registry = getMashupRegistry(uiContext);
		SCUIMashupMetaData metaData = registry.getMashupMetaData(mashupId);
		if (metaData == null) {
			// For id x its exception string reads "Mashup not found - x [MashupId=x]".
			SCUIMashupException exception = new SCUIMashupException("Mashup not found - " + mashupId);
			exception.setAttribute("MashupId", mashupId);
			throw exception;
		}
		// Runs outside the class lock; only the registry lookup is synchronized.
		return registry.getMashupClassInstance(metaData).execute(input, metaData, uiContext);
	}
}
