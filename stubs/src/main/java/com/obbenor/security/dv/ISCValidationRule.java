// Stand-in for the data validation library's ISCValidationRule (outside code not served by any registry).
package com.obbenor.security.dv;

public interface ISCValidationRule {

	String getName();

	/**
	 * The input when it passes the rule; context names the input in the message otherwise.
	 */
	String getValid(String context, String input) throws SCValidationException;
}
