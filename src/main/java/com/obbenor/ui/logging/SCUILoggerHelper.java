package com.obbenor.ui.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loggers of the UI framework (slf4j, bound to log4j).
 */
public class SCUILoggerHelper {

	public static Logger getLogger(Class clazz) {
		return LoggerFactory.getLogger(clazz);
	}
}
