// Stand-in for the backend platform's YFCLogLevel (outside code not served by any registry).
package com.pelmevel.yfc.log;

import org.apache.log4j.Level;

/**
 * The platform's log levels: log4j's own, plus TIMER for the timer entries of YFCLogCategory.
 */
public class YFCLogLevel extends Level {

	private static final long serialVersionUID = 1L;

	/** Timer entries are written when a category is enabled for TRACE. */
	public static final YFCLogLevel TIMER = new YFCLogLevel(Level.TRACE_INT, "TIMER", 7);

	protected YFCLogLevel(int level, String levelStr, int syslogEquivalent) {
		super(level, levelStr, syslogEquivalent);
	}
}
