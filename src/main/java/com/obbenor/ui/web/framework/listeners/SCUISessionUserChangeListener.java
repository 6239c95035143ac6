/*
 * Keeps user change handlers in registration order and calls each with the old and new user. A
 * handler added twice is called twice, and one added while notifying waits for the next call,
 * since iteration runs over a snapshot.
 */
package com.obbenor.ui.web.framework.listeners;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUISessionUserChangeAware;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells every registered ISCUISessionUserChangeAware that the user of a session changed.
 */
public class SCUISessionUserChangeListener {

	private static final CopyOnWriteArrayList<ISCUISessionUserChangeAware> listeners = new CopyOnWriteArrayList<ISCUISessionUserChangeAware>();

	public static void addListener(ISCUISessionUserChangeAware listener) {
		listeners.add(listener);
	}

	public static void notifyListeners(String oldUser, String newUser, SCUIContext uiContext) {
		for (ISCUISessionUserChangeAware listener : listeners) {
			listener.handleSessionUserChange(oldUser, newUser, uiContext);
		}
	}
}
