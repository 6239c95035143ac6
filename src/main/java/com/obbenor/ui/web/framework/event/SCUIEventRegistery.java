package com.obbenor.ui.web.framework.event;

import com.obbenor.ui.web.framework.extensions.ISCEventListener;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Framework events by name and their listeners.
 */
public class SCUIEventRegistery {

	private static final ConcurrentHashMap<String, List<ISCEventListener>> events = new ConcurrentHashMap<String, List<ISCEventListener>>();

	public static boolean isEventRegistered(String eventName) {
		return events.containsKey(eventName);
	}

	public static void registerEvent(String eventName) {
		events.putIfAbsent(eventName, new CopyOnWriteArrayList<ISCEventListener>());
	}

	public static void addListener(String eventName, ISCEventListener listener) {
		events.get(eventName).add(listener);
	}

	/**
	 * Tells every listener of the event, in the order they were added; an unregistered event has none.
	 */
	public static void notifyListeners(String eventName, Object eventData) {
		List<ISCEventListener> listeners = events.get(eventName);
		if (listeners == null) {
			return;
		}
		for (ISCEventListener listener : listeners) {
			listener.handleEvent(eventName, eventData);
		}
	}
}
