package com.obbenor.ui.web.framework.extensibility;

/**
 * Extensibility workbench mode. No workbench is part of this application, so the mode is off.
 */
public class SCUIExtensibilityWorkbenchHelper {

	public static boolean isExtensibilityWorkbenchMode() {
		return false;
	}
}
