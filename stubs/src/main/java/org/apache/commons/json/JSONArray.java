// Stand-in for the commons JSON package's JSONArray (outside code: no artifact ships this package); filled by JSONObject's json-lib parse.
package org.apache.commons.json;

import java.util.ArrayList;
import java.util.List;

public class JSONArray {

	final List<Object> list = new ArrayList<Object>();

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(JSONObject.valueToString(list.get(i)));
		}
		return sb.append(']').toString();
	}
}
