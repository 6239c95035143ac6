// Stand-in for the backend platform's YFCModuleInitializer (outside code not served by any registry).
package com.pelmevel.yfc.mdm;

/**
 * A module's start-up hook. The platform creates every class named in the yfs property
 * yfs.module.initializers (comma-separated) once, at its start, and calls initialize.
 */
public interface YFCModuleInitializer {

	public void initialize();
}
