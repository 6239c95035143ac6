/*
 * Keeps, for each path, a list of data providers ordered by priority, and runs them one after
 * another on an API output. Each registration builds a new sorted list and replaces the map entry.
 * So addAdditionalData iterates a list that no later registration changes, without taking a lock.
 */
package com.obbenor.ui.web.platform.handlers;

import com.obbenor.ui.web.framework.context.SCUIContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import org.w3c.dom.Element;

/**
 * Data providers by path. A lower priority number runs first; equal numbers keep the order of
 * registration. A null provider (a class that failed to load) is not registered.
 */
public class SCUIAdditionalDataProviderRegistry {

    private final Map<String, List<Registration>> providersByPath = new ConcurrentHashMap<String, List<Registration>>();

    /**
     * Synchronized so that two registrations for one path cannot both copy the same old list and
     * lose one entry.
     */
    public synchronized void registerAdditionDataProvider(String path, ISCUIAdditionalDataProvider dataProvider, int priority,
            ServletContext servletContext) {
        if (dataProvider == null) {
            return;
        }
        List<Registration> old = providersByPath.get(path);
        List<Registration> list = old == null ? new ArrayList<Registration>() : new ArrayList<Registration>(old);
        int i = 0;
        // Skips each entry with a priority at or below the new one, so the new provider goes after
        // its equals. Priorities 1, 5, 5, 9 and a new 5 give i = 3, which places it before the 9.
        while (i < list.size() && list.get(i).priority <= priority) {
            i++;
        }
        list.add(i, new Registration(dataProvider, priority));
        providersByPath.put(path, list);
    }

    /**
     * A path becomes a key only through a registration with a non-null provider, so true means at
     * least one provider will run.
     */
    public boolean hasDataProviderRegistered(String path) {
        return providersByPath.containsKey(path);
    }

    public void addAdditionalData(String path, SCUIContext uiContext, Element apiInput, Element apiOutput,
            Element interestingElement) {
        List<Registration> list = providersByPath.get(path);
        if (list == null) {
            return;
        }
        for (Registration registration : list) {
            registration.provider.addAdditionalData(uiContext, apiInput, apiOutput, interestingElement);
        }
    }

    private static class Registration {
        private final ISCUIAdditionalDataProvider provider;
        private final int priority;

        private Registration(ISCUIAdditionalDataProvider provider, int priority) {
            this.provider = provider;
            this.priority = priority;
        }
    }
}
