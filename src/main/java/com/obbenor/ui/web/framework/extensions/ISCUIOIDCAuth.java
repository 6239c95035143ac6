package com.obbenor.ui.web.framework.extensions;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieves the unique OIDC ID of the user.
 */
public interface ISCUIOIDCAuth {
	
	public void init();
	
	public HashMap<String,String>getUniqueID(HttpServletRequest request,HttpServletResponse response) throws  Exception;
}
