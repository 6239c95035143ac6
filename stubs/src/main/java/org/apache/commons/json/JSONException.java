// Stand-in for the commons JSON package's JSONException (outside code: no artifact ships this package).
package org.apache.commons.json;

public class JSONException extends Exception {

	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}
}
