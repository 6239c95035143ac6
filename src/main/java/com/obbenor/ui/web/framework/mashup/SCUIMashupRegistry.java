/*
 * Reads each .xml file directly under the mashup folder once, in the constructor, into a map from
 * mashup id to its definition, and creates a mashup's class on request. The map is written only
 * during construction and only read afterwards.
 */
package com.obbenor.ui.web.framework.mashup;

import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.SCUIMashupException;
import com.obbenor.ui.web.framework.extensions.ISCUIMashup;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The mashups of an application, read from /WEB-INF/mashups/*.xml:
 * &lt;mashups&gt;&lt;mashup mashupId=".." mashupClassName=".."&gt;&lt;API Name=".."&gt;...&lt;/API&gt;&lt;/mashup&gt;&lt;/mashups&gt;.
 */
public class SCUIMashupRegistry {

	private static final String MASHUP_FOLDER = "/WEB-INF/mashups/";

	private final Map<String, SCUIMashupMetaData> mashups = new HashMap<String, SCUIMashupMetaData>();

	public SCUIMashupRegistry(ServletContext servletContext) {
		Set<String> paths = servletContext.getResourcePaths(MASHUP_FOLDER);
		// The servlet context gives null when the folder has no resources; the registry then stays
		// empty.
		if (paths == null) {
			return;
		}
		// Sorted so files load in name order; a mashup id seen in a later file replaces the
		// earlier definition. Subfolder entries end in "/" and fail the .xml test.
		for (String path : new TreeSet<String>(paths)) {
			if (path.endsWith(".xml")) {
				load(path, servletContext);
			}
		}
	}

	private void load(String path, ServletContext servletContext) {
		try {
			InputStream in = servletContext.getResourceAsStream(path);
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				// Any mashup element at any depth counts; a missing mashupId attribute gives the
				// key "".
				NodeList list = doc.getDocumentElement().getElementsByTagName("mashup");
				for (int i = 0; i < list.getLength(); i++) {
					Element mashup = (Element) list.item(i);
					SCUIMashupMetaData metaData = new SCUIMashupMetaData();
					metaData.setMashupId(mashup.getAttribute("mashupId"));
					metaData.setMashupClassName(mashup.getAttribute("mashupClassName"));
					metaData.setMashupElement(mashup);
					mashups.put(metaData.getMashupId(), metaData);
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any read or parse error stops the constructor, so no registry is built.
			throw new SCUIException("Unable to read mashup file - " + path, e);
		}
	}

	public SCUIMashupMetaData getMashupMetaData(String mashupId) {
		return mashups.get(mashupId);
	}

	/**
	 * A new instance of the mashup's class on each call.
	 */
	public ISCUIMashup getMashupClassInstance(SCUIMashupMetaData metaData) {
		String className = metaData.getMashupClassName();
		try {
			return (ISCUIMashup) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			// SCUIMashupException takes only a message, so the cause is set with initCause; a
			// class that is not an ISCUIMashup also fails here, at the cast.
			SCUIMashupException exception = new SCUIMashupException("Unable to create mashup class - " + className);
			exception.initCause(e);
			exception.setAttribute("MashupId", metaData.getMashupId());
			throw exception;
		}
	}
}
