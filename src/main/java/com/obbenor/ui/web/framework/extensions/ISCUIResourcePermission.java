package com.obbenor.ui.web.framework.extensions;

/**
 * The permission an authorization provider gives for one resource.
 */
public interface ISCUIResourcePermission {
}
