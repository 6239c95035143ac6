// Stand-in for the backend platform's YFSEnvironment (outside code not served by any registry).
package com.pelmevel.yfs.japi;

/**
 * The environment an API call runs in.
 */
public interface YFSEnvironment {
}
