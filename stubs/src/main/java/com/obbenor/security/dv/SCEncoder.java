// Stand-in for the data validation library's SCEncoder (outside code not served by any registry).
package com.obbenor.security.dv;

/**
 * Output encoding for HTML text and JavaScript string literals. Null stays null.
 */
public class SCEncoder {

	private static final SCEncoder ENCODER = new SCEncoder();

	public static SCEncoder getEncoder() {
		return ENCODER;
	}

	public String encodeForHTML(String input) {
		if (input == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(input.length());
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#x27;"); break;
			case '/': sb.append("&#x2F;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * ASCII letters and digits, ',', '.' and '_' stay; every other character becomes a \xHH or four-digit unicode escape.
	 */
	public String encodeForJavaScript(String input) {
		if (input == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(input.length());
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (Character.isLetterOrDigit(c) && c < 128 || c == ',' || c == '.' || c == '_') {
				sb.append(c);
			} else if (c < 256) {
				sb.append(String.format("\\x%02X", (int) c));
			} else {
				sb.append(String.format("\\u%04X", (int) c));
			}
		}
		return sb.toString();
	}
}
