// Stand-in for the base utility library's SCUtil (outside code not served by any registry).
package com.obbenor.baseutil;

public class SCUtil {

	/**
	 * True for null or a string of only whitespace.
	 */
	public static boolean isVoid(String value) {
		return value == null || value.trim().length() == 0;
	}
}
