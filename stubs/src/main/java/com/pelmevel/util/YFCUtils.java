// Stand-in for the backend platform's YFCUtils (outside code not served by any registry).
package com.pelmevel.util;

import com.pelmevel.yfc.core.YFCObject;

/**
 * Utility entry point of the platform; isVoid comes from YFCObject.
 */
public class YFCUtils extends YFCObject {
}
