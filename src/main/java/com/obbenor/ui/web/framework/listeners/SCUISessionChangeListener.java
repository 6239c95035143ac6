package com.obbenor.ui.web.framework.listeners;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUISessionChangeAware;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handlers of a change of session. One handler per class is kept.
 */
public class SCUISessionChangeListener {

	private static final CopyOnWriteArrayList<ISCUISessionChangeAware> listeners = new CopyOnWriteArrayList<ISCUISessionChangeAware>();

	public static synchronized void addListener(ISCUISessionChangeAware listener) {
		for (Iterator<ISCUISessionChangeAware> it = listeners.iterator(); it.hasNext();) {
			if (it.next().getClass() == listener.getClass()) {
				return;
			}
		}
		listeners.add(listener);
	}

	/**
	 * Calls every handler with one new SCUISessionChangeData and returns it.
	 */
	public static SCUISessionChangeData notifyListeners(SCUIContext uiContext, boolean beforeChange) {
		SCUISessionChangeData sessionData = new SCUISessionChangeData();
		for (ISCUISessionChangeAware listener : listeners) {
			listener.handleSessionChange(uiContext, beforeChange, sessionData);
		}
		return sessionData;
	}
}
