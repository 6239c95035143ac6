/*
 * Adapts the platform's log categories to the commons-logging Log4J wrapper. An instance is built
 * either from a category name or directly from a YFCLogCategory. getLogger returns the stored
 * logger, resolving it from the name on first use when only a name was given.
 */
package com.obbenor.ui.web.platform.logging;

import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.log.YFCLogCategory;

import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.log4j.Logger;

public class SCUICommonsLoggerProvider extends Log4JLogger {
	
	private static final long serialVersionUID = 1509156625440260983L;
	private String name = null;
	private Logger logger = null;

	public SCUICommonsLoggerProvider(String name) {
		super(name);
		this.name = name;
	}
	
	public SCUICommonsLoggerProvider(YFCLogCategory logger) {
		super(logger);
		this.logger = logger;
	}
	
	public Logger getLogger(){
		if((!YFCObject.isVoid(name)) && (YFCObject.isVoid(logger))){
			logger = YFCLogCategory.instance(name);
		}
		return logger;
	}
}
