package com.obbenor.ui.web.framework.extensions;

/**
 * A data type of the application.
 */
public interface ISCUIDataType {

	public int getLength();

	/**
	 * The data type as a JavaScript object literal, with its validation patterns when asked.
	 */
	public String getJavaScriptObject(boolean includeValidations);
}
