// Stand-in for the sign-in service's token mashup isf.login.getToken (outside code not served by any registry).
package com.ibm.sterling.afc.auth.ibmid;

import com.obbenor.baseutil.SCXmlUtil;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUIMashup;
import com.obbenor.ui.web.framework.mashup.SCUIMashupMetaData;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * Answers a Token input with Action="REFRESH" with &lt;Token JWT=".."/&gt;, a newly made unsigned
 * token; any other action gets a Token without JWT.
 */
public class TokenMashup implements ISCUIMashup {

	public Object execute(Object input, SCUIMashupMetaData mashupMetaData, SCUIContext uiContext) {
		Element token = SCXmlUtil.createDocument("Token").getDocumentElement();
		if ("REFRESH".equals(((Element) input).getAttribute("Action"))) {
			Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
			String claims = "{\"jti\":\"" + UUID.randomUUID() + "\",\"iat\":" + System.currentTimeMillis() / 1000 + "}";
			token.setAttribute("JWT", encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
					+ encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".");
		}
		return token;
	}
}
