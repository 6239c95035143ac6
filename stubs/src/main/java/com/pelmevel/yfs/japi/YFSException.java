// Stand-in for the backend platform's YFSException (outside code not served by any registry).
package com.pelmevel.yfs.japi;

/**
 * The checked error that the platform's Java API interfaces declare.
 */
public class YFSException extends Exception {

	private static final long serialVersionUID = 1L;
}
