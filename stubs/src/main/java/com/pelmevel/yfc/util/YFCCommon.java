// Stand-in for the backend platform's YFCCommon (outside code not served by any registry).
package com.pelmevel.yfc.util;

import com.pelmevel.yfc.core.YFCObject;

/**
 * Common string tests; isVoid comes from YFCObject.
 */
public class YFCCommon extends YFCObject {

	public static boolean isStringVoid(String s) {
		return isVoid(s);
	}

	public static boolean equalsIgnoreCase(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
	}
}
