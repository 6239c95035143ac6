// Stand-in for the backend platform's data store (outside code not served by any registry): the
// records of the classpath file /platform-data.xml, read once.
package com.pelmevel.yfc.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Records by element name (User, Organization, Locale, DataType, AttributeAllowedValue), each
 * record being its attributes in file order. The file holds them in lists under one root:
 * &lt;PlatformData&gt;&lt;Users&gt;&lt;User .../&gt;&lt;/Users&gt;...&lt;/PlatformData&gt;.
 */
public final class YFCPlatformData {

	private static Map<String, List<Map<String, String>>> records;

	private YFCPlatformData() {
	}

	private static synchronized Map<String, List<Map<String, String>>> load() {
		if (records == null) {
			Map<String, List<Map<String, String>>> map = new HashMap<String, List<Map<String, String>>>();
			try (InputStream in = YFCPlatformData.class.getResourceAsStream("/platform-data.xml")) {
				if (in == null) {
					throw new YFCException("platform-data.xml not found on the classpath");
				}
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
				for (Node list = root.getFirstChild(); list != null; list = list.getNextSibling()) {
					for (Node rec = list.getFirstChild(); rec != null; rec = rec.getNextSibling()) {
						if (rec.getNodeType() != Node.ELEMENT_NODE) {
							continue;
						}
						Map<String, String> attrs = new LinkedHashMap<String, String>();
						NamedNodeMap nodeMap = rec.getAttributes();
						for (int i = 0; i < nodeMap.getLength(); i++) {
							attrs.put(nodeMap.item(i).getNodeName(), nodeMap.item(i).getNodeValue());
						}
						map.computeIfAbsent(rec.getNodeName(), k -> new ArrayList<Map<String, String>>())
								.add(Collections.unmodifiableMap(attrs));
					}
				}
			} catch (YFCException e) {
				throw e;
			} catch (Exception e) {
				YFCException ex = new YFCException("platform-data.xml could not be read: " + e);
				ex.initCause(e);
				throw ex;
			}
			records = map;
		}
		return records;
	}

	/**
	 * All records of the kind, in file order; empty when there are none.
	 */
	public static List<Map<String, String>> getRecords(String kind) {
		List<Map<String, String>> list = load().get(kind);
		return list == null ? Collections.<Map<String, String>>emptyList() : Collections.unmodifiableList(list);
	}

	/**
	 * The first record of the kind whose attribute has the value, or null.
	 */
	public static Map<String, String> getRecord(String kind, String attribute, String value) {
		if (value == null) {
			return null;
		}
		for (Map<String, String> rec : getRecords(kind)) {
			if (value.equals(rec.get(attribute))) {
				return rec;
			}
		}
		return null;
	}
}
