// Stand-in for the commons JSON package's JSONObject (outside code: no artifact ships this package); parses with json-lib.
package org.apache.commons.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONNull;
import net.sf.json.util.JSONUtils;

/**
 * A JSON object in insertion order. Text is parsed by json-lib; values put in are kept as given,
 * so a string stays a string even when it looks like JSON.
 */
public class JSONObject {

	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public JSONObject() {
	}

	public JSONObject(String text) throws JSONException {
		try {
			net.sf.json.JSONObject parsed = net.sf.json.JSONObject.fromObject(text);
			if (parsed.isNullObject()) {
				throw new JSONException("Not a JSON object: " + text);
			}
			copy(parsed, this);
		} catch (net.sf.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	private static void copy(net.sf.json.JSONObject from, JSONObject to) {
		Iterator<?> keys = from.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			to.map.put(key, wrap(from.get(key)));
		}
	}

	static Object wrap(Object value) {
		if (value instanceof net.sf.json.JSONObject) {
			net.sf.json.JSONObject obj = (net.sf.json.JSONObject) value;
			if (obj.isNullObject()) {
				return null;
			}
			JSONObject wrapped = new JSONObject();
			copy(obj, wrapped);
			return wrapped;
		}
		if (value instanceof net.sf.json.JSONArray) {
			JSONArray wrapped = new JSONArray();
			for (Object item : (net.sf.json.JSONArray) value) {
				wrapped.list.add(wrap(item));
			}
			return wrapped;
		}
		if (value instanceof JSONNull) {
			return null;
		}
		if (value instanceof String) {
			// json-lib keeps the strings "null" and "function(...){...}" in quotes to tell them from
			// null and functions
			String str = (String) value;
			if (str.length() > 1 && str.startsWith("\"") && str.endsWith("\"")) {
				String inner = str.substring(1, str.length() - 1);
				if ("null".equals(inner) || JSONUtils.isFunction(inner)) {
					return inner;
				}
			}
		}
		return value;
	}

	static String valueToString(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof Number || value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) {
			return value.toString();
		}
		return JSONUtils.quote(value.toString());
	}

	public JSONObject put(String key, Object value) throws JSONException {
		map.put(key, value);
		return this;
	}

	public Object get(String key) throws JSONException {
		if (!map.containsKey(key)) {
			throw new JSONException("No value for key " + key);
		}
		return map.get(key);
	}

	public JSONObject getJSONObject(String key) throws JSONException {
		Object value = get(key);
		if (!(value instanceof JSONObject)) {
			throw new JSONException("Not a JSON object: " + key);
		}
		return (JSONObject) value;
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		Object value = get(key);
		if (!(value instanceof JSONArray)) {
			throw new JSONException("Not a JSON array: " + key);
		}
		return (JSONArray) value;
	}

	/**
	 * The value as text, or "" when the key is absent or null.
	 */
	public String optString(String key) {
		Object value = map.get(key);
		return value == null ? "" : value.toString();
	}

	/**
	 * The value as a number, or 0 when the key is absent or not a number.
	 */
	public int optInt(String key) {
		Object value = map.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(JSONUtils.quote(entry.getKey())).append(':').append(valueToString(entry.getValue()));
		}
		return sb.append('}').toString();
	}
}
