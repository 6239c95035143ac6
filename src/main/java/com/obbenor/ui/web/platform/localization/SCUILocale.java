/*
 * Adapts a platform locale to the UI locale interface. It reads language, country and variant from
 * that locale and asks ICU for the date and time patterns and the currency of its ULocale. Only
 * the wrapped locale is kept, and each format is computed again on every call.
 */
package com.obbenor.ui.web.platform.localization;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Currency;
import com.ibm.icu.util.ULocale;
import com.obbenor.ui.web.framework.extensions.ISCUILocale;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.pelmevel.yfc.util.YFCLocale;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A platform locale seen as a UI locale. Formats are the locale's ICU patterns (short date,
 * medium time); the time zone is the server's; units of measure are not kept by the platform
 * locale and are null.
 */
public class SCUILocale implements ISCUILocale {

    private final YFCLocale yfcLocale;

    public SCUILocale(YFCLocale yfcLocale) {
        this.yfcLocale = yfcLocale;
    }

    public YFCLocale getYFCLocale() {
        return yfcLocale;
    }

    /**
     * Gives the language alone when the country is empty, else the language and country joined by
     * an underscore. For example, "fr" with "CA" gives "fr_CA", and "fr" with "" gives "fr".
     */
    public String getLocaleCode() {
        String country = getCountry();
        return SCUIUtils.isVoid(country) ? getLanguage() : getLanguage() + "_" + country;
    }

    public Locale getJLocale() {
        return yfcLocale.getULocale().toLocale();
    }

    /**
     * Uses the platform's default locale when one is set, else the JVM default.
     */
    public Locale getDefaultSystemLocale() {
        YFCLocale defaultLocale = YFCLocale.getDefaultLocale();
        return defaultLocale == null ? Locale.getDefault() : defaultLocale.getULocale().toLocale();
    }

    /**
     * Returns the JVM's default zone id, not one taken from the wrapped locale.
     */
    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    public String getCountry() {
        return yfcLocale.getCountry();
    }

    public String getLanguage() {
        return yfcLocale.getLanguage();
    }

    public String getVariant() {
        return yfcLocale.getULocale().getVariant();
    }

    public String getVolumeUOM() {
        return null;
    }

    public String getWeightUOM() {
        return null;
    }

    public String getDimensionUOM() {
        return null;
    }

    /**
     * With no country there is no currency code. Otherwise ICU looks up the currency of the locale
     * and its code is returned, or null when none is found.
     */
    public String getCurrency() {
        Currency currency = SCUIUtils.isVoid(getCountry()) ? null : Currency.getInstance(yfcLocale.getULocale());
        return currency == null ? null : currency.getCurrencyCode();
    }

    public String getDateFormat() {
        return pattern(DateFormat.getDateInstance(DateFormat.SHORT, yfcLocale.getULocale()));
    }

    /**
     * Joins a short date with a medium time, following the locale's own date-time pattern.
     */
    public String getTimestampFormat() {
        return pattern(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, yfcLocale.getULocale()));
    }

    public String getTimeFormat() {
        return pattern(DateFormat.getTimeInstance(DateFormat.MEDIUM, yfcLocale.getULocale()));
    }

    public String getHourMinuteTimeFormat() {
        return pattern(DateFormat.getTimeInstance(DateFormat.SHORT, yfcLocale.getULocale()));
    }

    /**
     * ICU puts narrow no-break spaces in some patterns; typed text has plain spaces.
     */
    private static String pattern(DateFormat format) {
        // Casts the ICU format to SimpleDateFormat and turns both U+202F and U+00A0 into plain
        // spaces. A pattern such as h:mm a then matches text typed with an ordinary space.
        return ((SimpleDateFormat) format).toPattern().replace('\u202F', ' ').replace('\u00A0', ' ');
    }
}
