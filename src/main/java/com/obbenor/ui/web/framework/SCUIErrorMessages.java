package com.obbenor.ui.web.framework;

/**
 * Holder of the framework's error message constants; SCUIImplErrorMessages adds the platform's.
 */
public interface SCUIErrorMessages {
}
