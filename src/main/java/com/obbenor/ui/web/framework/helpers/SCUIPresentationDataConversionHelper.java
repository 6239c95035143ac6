package com.obbenor.ui.web.framework.helpers;

import com.obbenor.ui.web.framework.context.SCUIContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Presentation data convertors by xpath; none are registered, so elements and attributes stay
 * as they are and values are shown unchanged.
 */
public class SCUIPresentationDataConversionHelper {

	public static void applyElementConvertors(String xpath, Element element, SCUIContext uiContext) {
	}

	public static void applyAttributeConvertors(String xpath, Attr attribute, SCUIContext uiContext) {
	}

	public static boolean hasConvertorRegistered(String xpath, SCUIContext uiContext) {
		return false;
	}

	public static String getDisplayValue(String name, String value, SCUIContext uiContext) {
		return value;
	}
}
