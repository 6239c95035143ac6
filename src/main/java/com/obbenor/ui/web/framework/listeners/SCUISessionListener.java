package com.obbenor.ui.web.framework.listeners;

import com.obbenor.ui.web.framework.extensions.ISCUISessionAware;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The session listener of web.xml. Tells every registered ISCUISessionAware, in the order they
 * were added, that a session ended.
 */
public class SCUISessionListener implements HttpSessionListener {

	private static final CopyOnWriteArrayList<ISCUISessionAware> listeners = new CopyOnWriteArrayList<ISCUISessionAware>();

	public static void addListener(ISCUISessionAware listener) {
		listeners.add(listener);
	}

	public void sessionCreated(HttpSessionEvent sessionEvent) {
	}

	public void sessionDestroyed(HttpSessionEvent sessionEvent) {
		for (ISCUISessionAware listener : listeners) {
			listener.sessionDestroyed(sessionEvent);
		}
	}
}
