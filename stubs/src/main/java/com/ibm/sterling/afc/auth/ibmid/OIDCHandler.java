// Stand-in for the server's OIDC sign-in handler (outside code not served by any registry).
package com.ibm.sterling.afc.auth.ibmid;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads the identity that a sign-in service in front of the application hands over in the
 * request header OIDC-Unique-ID.
 */
public class OIDCHandler {

	private static final String HEADER = "OIDC-Unique-ID";

	/**
	 * The identity as "accessid" and "uniqueSecurityName", or null when the header is absent.
	 */
	public HashMap<String, String> getUniqueID(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String id = request.getHeader(HEADER);
		if (id == null || id.trim().length() == 0) {
			return null;
		}
		HashMap<String, String> identity = new HashMap<String, String>();
		identity.put("accessid", "user:" + id.trim());
		identity.put("uniqueSecurityName", id.trim());
		return identity;
	}
}
