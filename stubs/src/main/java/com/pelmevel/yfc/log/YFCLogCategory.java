// Stand-in for the backend platform's YFCLogCategory (outside code not served by any registry).
package com.pelmevel.yfc.log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A log4j logger with timers. Each category hands its events, and takes its level, from the log4j
 * logger of the same name, so the log4j configuration applies unchanged.
 */
public class YFCLogCategory extends Logger {

	private static final Map<String, YFCLogCategory> CATEGORIES = new ConcurrentHashMap<String, YFCLogCategory>();

	private static final ThreadLocal<Map<String, Long>> TIMERS = new ThreadLocal<Map<String, Long>>() {
		@Override
		protected Map<String, Long> initialValue() {
			return new HashMap<String, Long>();
		}
	};

	protected YFCLogCategory(String name) {
		super(name);
		parent = LogManager.getLogger(name);
		repository = parent.getLoggerRepository();
	}

	public static YFCLogCategory instance(Class<?> clazz) {
		return instance(clazz.getName());
	}

	public static YFCLogCategory instance(String name) {
		return CATEGORIES.computeIfAbsent(name, YFCLogCategory::new);
	}

	public boolean isTimerEnabled() {
		return isEnabledFor(YFCLogLevel.TIMER);
	}

	public void beginTimer(String label) {
		TIMERS.get().put(label, System.nanoTime());
	}

	/**
	 * Logs the time since beginTimer was called with the same label on this thread.
	 */
	public void endTimer(String label) {
		Long start = TIMERS.get().remove(label);
		if (start != null) {
			log(YFCLogLevel.TIMER, label + ": " + (System.nanoTime() - start) / 1000000 + " ms");
		}
	}
}
