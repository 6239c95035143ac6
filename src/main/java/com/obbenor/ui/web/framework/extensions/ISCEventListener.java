package com.obbenor.ui.web.framework.extensions;

/**
 * Listens to an event of SCUIEventRegistery.
 */
public interface ISCEventListener {

	public void handleEvent(String eventName, Object eventData);
}
