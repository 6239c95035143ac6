// Stand-in for the backend platform's YFCObject (outside code not served by any registry).
package com.pelmevel.yfc.core;

/**
 * Null-safe tests shared by the platform classes.
 */
public class YFCObject {

	/**
	 * True for null and for text that is empty or only blanks.
	 */
	public static boolean isVoid(Object obj) {
		if (obj == null) {
			return true;
		}
		return obj instanceof CharSequence && obj.toString().trim().length() == 0;
	}

	public static boolean equals(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}
}
