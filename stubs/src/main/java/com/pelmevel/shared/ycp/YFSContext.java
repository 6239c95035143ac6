// Stand-in for the backend platform's YFSContext (outside code not served by any registry).
package com.pelmevel.shared.ycp;

import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform's environment for one logged-in user: the output templates of its API and entity
 * calls, by API name, until it is closed.
 */
public class YFSContext implements YFSEnvironment {

	private final String userId;
	private final Map<String, YFCDocument> templates = new HashMap<String, YFCDocument>();

	public YFSContext(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public YFCDocument getTemplate(String apiName) {
		return templates.get(apiName);
	}

	/**
	 * A null template removes the one set for the API.
	 */
	public void setTemplate(String apiName, YFCDocument template) {
		if (template == null) {
			templates.remove(apiName);
		} else {
			templates.put(apiName, template);
		}
	}

	public void close() {
		templates.clear();
	}
}
