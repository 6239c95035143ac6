// Stand-in for the backend platform's YFCI18NUtils (outside code not served by any registry).
package com.pelmevel.yfc.util;

import com.ibm.icu.text.NumberFormat;

import java.text.ParseException;

/**
 * Locale-aware number handling.
 */
public class YFCI18NUtils {

	/**
	 * Reads a number written in the locale's format, e.g. "1.234,5" in de_DE gives 1234.5.
	 */
	public static Double getDeFormattedDouble(YFCLocale locale, String text) {
		try {
			return Double.valueOf(NumberFormat.getInstance(locale.getULocale()).parse(text).doubleValue());
		} catch (ParseException e) {
			YFCException ex = new YFCException("Number could not be read: " + text);
			ex.setAttribute("Localecode", locale.getLocaleCode());
			throw ex;
		}
	}
}
