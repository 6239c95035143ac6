/*
 * Loads .jsb files into two maps keyed by application id and then target name, both guarded by the
 * lock on builtFiles. One holds a target's built file (null when it names none) and the other its
 * included files. loadJSLibraryXml must run for a file before getTargetFiles can return its
 * targets; loading a target name again for the same application replaces it.
 */
package com.obbenor.ui.web.framework.helpers;

import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.utils.SCUIUtils;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads .jsb library files: &lt;project&gt;&lt;target name=".." file=".."&gt;&lt;include
 * name=".."/&gt;...&lt;/target&gt;&lt;/project&gt;. Paths are relative to the .jsb file's folder.
 * A target gives its included files in dev mode and its built file otherwise (its included
 * files when it names none).
 */
public class SCUIJSLibraryHelper {

	private static final Map<String, Map<String, String>> builtFiles = new HashMap<String, Map<String, String>>();
	private static final Map<String, Map<String, ArrayList<String>>> includedFiles = new HashMap<String, Map<String, ArrayList<String>>>();

	public static void loadJSLibraryXml(String path, ServletContext servletContext) {
		Document doc;
		try {
			InputStream in = servletContext.getResourceAsStream(path);
			if (in == null) {
				throw new SCUIException("JS library file not found - " + path);
			}
			try {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} catch (SCUIException e) {
			// Rethrown as is, so the not-found error is not wrapped in a second message.
			throw e;
		} catch (Exception e) {
			throw new SCUIException("Unable to read JS library file - " + path, e);
		}
		// The folder keeps its trailing slash, e.g. "/js/lib/app.jsb" gives "/js/lib/"; a path
		// with no slash gives "".
		String folder = path.substring(0, path.lastIndexOf('/') + 1);
		String applicationId = SCUIUtils.getApplicationId(servletContext);
		// Matches target elements at any depth below the root, not only direct children.
		NodeList targets = doc.getDocumentElement().getElementsByTagName("target");
		synchronized (builtFiles) {
			for (int i = 0; i < targets.getLength(); i++) {
				Element target = (Element) targets.item(i);
				ArrayList<String> files = new ArrayList<String>();
				NodeList includes = target.getElementsByTagName("include");
				for (int j = 0; j < includes.getLength(); j++) {
					files.add(resolve(folder, ((Element) includes.item(j)).getAttribute("name")));
				}
				String file = target.getAttribute("file");
				// A missing file attribute reads as "" and is stored as null, so getTargetFiles
				// falls back to the included files.
				file = file.length() == 0 ? null : resolve(folder, file);
				forApplication(builtFiles, applicationId).put(target.getAttribute("name"), file);
				forApplication(includedFiles, applicationId).put(target.getAttribute("name"), files);
			}
		}
	}

	/**
	 * The files of a target, context relative; empty for an unknown target.
	 */
	public static ArrayList<String> getTargetFiles(String targetName, ServletContext servletContext, boolean devMode) {
		String applicationId = SCUIUtils.getApplicationId(servletContext);
		synchronized (builtFiles) {
			ArrayList<String> files = forApplication(includedFiles, applicationId).get(targetName);
			if (files == null) {
				return new ArrayList<String>();
			}
			String file = forApplication(builtFiles, applicationId).get(targetName);
			if (devMode || file == null) {
				// A copy, so callers cannot change the stored list.
				return new ArrayList<String>(files);
			}
			ArrayList<String> built = new ArrayList<String>();
			built.add(file);
			return built;
		}
	}

	/**
	 * Creates and stores the application's inner map on first use; callers must hold the
	 * builtFiles lock.
	 */
	private static <T> Map<String, T> forApplication(Map<String, Map<String, T>> map, String applicationId) {
		Map<String, T> appMap = map.get(applicationId);
		if (appMap == null) {
			appMap = new HashMap<String, T>();
			map.put(applicationId, appMap);
		}
		return appMap;
	}

	/**
	 * Backslashes become slashes, a leading slash keeps the name context relative, and normalize
	 * drops dot segments: folder "/js/lib/" with "..\core\a.js" gives "/js/core/a.js".
	 */
	private static String resolve(String folder, String name) {
		name = name.replace('\\', '/');
		return URI.create(name.startsWith("/") ? name : folder + name).normalize().getPath();
	}
}
