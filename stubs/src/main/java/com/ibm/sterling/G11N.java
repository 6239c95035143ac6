// Stand-in for the server's G11N message lookup (outside code not served by any registry).
package com.ibm.sterling;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts from resource bundles; the key itself when the bundle or the key does not exist.
 */
public class G11N {

	public static String getString(String bundle, String key) {
		try {
			return ResourceBundle.getBundle(bundle.replace('/', '.')).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * The text with {1}, {2}, ... replaced by the first, second, ... argument.
	 */
	public static String getString(String bundle, String key, Object[] args) {
		String text = getString(bundle, key);
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				text = text.replace("{" + (i + 1) + "}", String.valueOf(args[i]));
			}
		}
		return text;
	}
}
