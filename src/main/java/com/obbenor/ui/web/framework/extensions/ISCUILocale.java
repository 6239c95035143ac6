/*
 * Describes a user's locale: a code and java.util.Locale, its parts, timezone, units for volume,
 * weight and dimension, currency, and date, time and timestamp format patterns;
 * SCUIUserPreferences holds one.
 */
package com.obbenor.ui.web.framework.extensions;

import java.util.Locale;

/**
 * The locale of a user with its formats and units.
 */
public interface ISCUILocale {

	public String getLocaleCode();

	public Locale getJLocale();

	public Locale getDefaultSystemLocale();

	public String getTimezone();

	public String getCountry();

	public String getLanguage();

	public String getVariant();

	public String getVolumeUOM();

	public String getWeightUOM();

	public String getDimensionUOM();

	public String getCurrency();

	public String getDateFormat();

	public String getTimestampFormat();

	public String getTimeFormat();

	public String getHourMinuteTimeFormat();
}
