// Stand-in for the server's Utils (outside code not served by any registry).
package com.ibm.sterling;

public class Utils {

	/**
	 * True for "true" or "Y" in any case.
	 */
	public static boolean isTrue(String value) {
		if (value == null) {
			return false;
		}
		value = value.trim();
		return "true".equalsIgnoreCase(value) || "Y".equalsIgnoreCase(value);
	}
}
