// Stand-in for the backend platform's YFCLocale (outside code not served by any registry).
package com.pelmevel.yfc.util;

import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A locale of the platform data (Locale records of platform-data.xml).
 */
public class YFCLocale {

	private final Map<String, String> rec;

	private YFCLocale(Map<String, String> rec) {
		this.rec = rec;
	}

	/**
	 * The locale with the code (e.g. en_US), or null when the platform has none.
	 */
	public static YFCLocale getYFCLocale(String localeCode) {
		Map<String, String> rec = YFCPlatformData.getRecord("Locale", "Localecode", localeCode);
		return rec == null ? null : new YFCLocale(rec);
	}

	/**
	 * The locale named by the yfs property yfs.default.locale (en_US when not set).
	 */
	public static YFCLocale getDefaultLocale() {
		return getYFCLocale(YFCConfigurator.getInstance().getProperty("yfs.default.locale", "en_US"));
	}

	public static List<String> getAvailableLocaleCode() {
		List<String> codes = new ArrayList<String>();
		for (Map<String, String> rec : YFCPlatformData.getRecords("Locale")) {
			codes.add(rec.get("Localecode"));
		}
		return codes;
	}

	private String get(String name) {
		String value = rec.get(name);
		return YFCCommon.isVoid(value) ? null : value;
	}

	String getLocaleCode() {
		return get("Localecode");
	}

	public String getLanguage() {
		return get("Language");
	}

	/**
	 * Null for a locale without a country.
	 */
	public String getCountry() {
		return get("Country");
	}

	public ULocale getULocale() {
		return new ULocale(getLocaleCode());
	}
}
