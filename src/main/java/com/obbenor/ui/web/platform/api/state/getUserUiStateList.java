/*
 * Declares the operation that returns UI state records for an input XML document, reporting
 * failures as platform or remote exceptions.
 */
package com.obbenor.ui.web.platform.api.state;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSException;

import java.rmi.RemoteException;

import org.w3c.dom.Document;

public interface getUserUiStateList {
	
	public abstract Document getUserUiStateList(
                        YFSEnvironment oEnv, Document docInput)
            throws YFSException, RemoteException;
	
}
