package com.obbenor.ui.web.platform.localization;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.context.SCUIUserPreferences;
import com.obbenor.ui.web.framework.extensions.ISCUILocalizationProvider;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Strings from the registered resource bundles (for example "resources/scuiplatbundle"), in the
 * locale of the user's preferences. Bundles are searched in the order they were registered; a key
 * found in none is returned unchanged.
 */
public class SCUILocalizationProvider implements ISCUILocalizationProvider {

    private static final ResourceBundle.Control NO_FALLBACK = ResourceBundle.Control
            .getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private final List<String> bundleNames = new CopyOnWriteArrayList<String>();

    public void init() {
    }

    public void registerBundle(String bundleName) {
        if (!bundleNames.contains(bundleName)) {
            bundleNames.add(bundleName);
        }
    }

    public String getString(SCUIContext uiContext, String key) {
        Locale locale = getLocale(uiContext);
        for (String bundleName : bundleNames) {
            ResourceBundle bundle = getBundle(bundleName, locale);
            if (bundle != null && bundle.containsKey(key)) {
                return bundle.getString(key);
            }
        }
        return key;
    }

    /**
     * Values stored in the database are looked up in the same bundles, the value being the key.
     */
    public String getDBString(SCUIContext uiContext, String value) {
        return getString(uiContext, value);
    }

    /**
     * The first registered bundle that holds the key, or null.
     */
    public String getBundleFor(String name) {
        for (String bundleName : bundleNames) {
            ResourceBundle bundle = getBundle(bundleName, Locale.ROOT);
            if (bundle != null && bundle.containsKey(name)) {
                return bundleName;
            }
        }
        return null;
    }

    private static Locale getLocale(SCUIContext uiContext) {
        SCUIUserPreferences userPreferences = uiContext.getUserPreferences();
        if (userPreferences == null || userPreferences.getLocale() == null) {
            return Locale.ROOT;
        }
        return userPreferences.getLocale().getJLocale();
    }

    private static ResourceBundle getBundle(String bundleName, Locale locale) {
        try {
            return ResourceBundle.getBundle(bundleName.replace('/', '.'), locale, NO_FALLBACK);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
