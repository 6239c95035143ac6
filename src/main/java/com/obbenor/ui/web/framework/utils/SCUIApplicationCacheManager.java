package com.obbenor.ui.web.framework.utils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * One cache (a map of named values) per application, made when the application starts; it
 * holds the start time.
 */
public class SCUIApplicationCacheManager {

	static final String SERVER_START_TIME = "serverStartTime";

	private static final Map<String, Map<String, Object>> caches = new HashMap<String, Map<String, Object>>();

	public static synchronized Map<String, Object> getCacheFor(ServletContext servletContext) {
		String applicationId = SCUIUtils.getApplicationId(servletContext);
		Map<String, Object> cache = caches.get(applicationId);
		if (cache == null) {
			cache = new HashMap<String, Object>();
			cache.put(SERVER_START_TIME, Long.valueOf(System.currentTimeMillis() / 1000 * 1000));
			caches.put(applicationId, cache);
		}
		return cache;
	}
}
