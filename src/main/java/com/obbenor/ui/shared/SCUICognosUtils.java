package com.obbenor.ui.shared;

import com.ibm.sterling.Utils;
import com.obbenor.woodstock.util.frame.Manager;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.ui.backend.util.Util;
import com.pelmevel.yfc.util.YFCCommon;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

/**
 * Static helpers for Cognos over HTTP: logging on and off, fetching report output, and replaying
 * cookies.
 */
public class SCUICognosUtils {

	public static String getCognosNamespace() {
		return Manager.getProperties("yfs").getProperty("analytics.namespace");
	}

	public static String getCognosURL() {
		return Manager.getProperties("yfs").getProperty("analytics.reportnet.url");

	}

	public static String getDefaultReportPath() {
		return "/*/folder[@name='Sterling%20Analytics%20Package%20(Sterling%20TOC)']";
	}

	/*
	 * Logs on to Cognos and returns the cookies set by the logon response.
	 */
	public static HashMap<String, String> login(HttpSession session, String orgCode, String docType) throws IOException {

		String loginURL;
		loginURL = getCognosURL() + "/rds/auth/logon";

		// Log in with the user's Sterling login id, so the user has to be set
		// up in Cognos the same as in Sterling.
		String user = ((YFCElement) session.getAttribute("CurrentUser")).getAttribute("Loginid");

		/*
		 * The password sent is the user's login token rather than a real
		 * password.
		 */

		String pass = Util.getInstance().getNoUiLoginToken(session);
		String userToken = (String) session.getAttribute("UserToken");
		boolean apiSecurityEnabled = false;

		// If the property is absent, token security stays off and the login token is sent as the
		// password.
		if (Manager.getProperty("yfs", "api.security.token.enabled") != null) {
			apiSecurityEnabled = Utils.isTrue(Manager.getProperty("yfs", "api.security.token.enabled"));
		}

		YFCElement credentials = YFCDocument.createDocument("credentials").getDocumentElement();

		// Append the various credentials we're going to send to Cognos to
		// authenticate, such as Namespace, username, password, and optionally
		// enterprise code and document type.
		appendCredentials(credentials, "CAMNamespace", "Namespace:", getCognosNamespace());
		appendCredentials(credentials, "CAMUsername", "User ID:", user);
		if (apiSecurityEnabled)
			appendCredentials(credentials, "CAMPassword", "Password:", Util.encodeToken(userToken));
		else
			appendCredentials(credentials, "CAMPassword", "Password:", pass);
		// Enterprise code and document type are sent only when they are not void.
		if (!YFCUtils.isVoid(orgCode))
			appendCredentials(credentials, "CAMOrganization", "Enterprise Code:", orgCode);
		if (!YFCUtils.isVoid(docType)) {
			appendCredentials(credentials, "CAMDocumentType", "Document Type:", docType);
		}

		String xmlData = credentials.getString();

		// Encode the xmlData, since it is sent as a form parameter in the
		// HTTP request body.
		xmlData = URLEncoder.encode(xmlData, "UTF-8");

		// The prefix is added after encoding so that this '=' stays a literal separator.
		xmlData = "xmlData=" + xmlData;

		// Send the login request as a POST.
		URL url = new URL(loginURL);
		HttpURLConnection connection = (HttpURLConnection) (url.openConnection());
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.connect();

		// write it to the HTTP request
		OutputStreamWriter ostream = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
		BufferedWriter oWriter = new BufferedWriter(ostream);
		oWriter.write(xmlData);
		oWriter.flush();
		oWriter.close();

		HashMap<String, String> cookieMap = new HashMap<String, String>();
		// Reading the headers sends the request, so the body has to be written and closed before
		// this call. The secure-cookie and header maps are discarded here, so only cookies without
		// "secure" are returned.
		populateCookiesAndHeaders(connection, cookieMap, new HashMap<String, String>(), new HashMap<String, String>());
		return cookieMap;

	}

	private static void appendCredentials(YFCElement credentials, String name, String label, String value) {
		YFCElement child = credentials.createChild("credentialElements");
		child.createChild("name").setNodeValue(name);
		child.createChild("label").setNodeValue(label);
		child.createChild("value").createChild("actualValue").setNodeValue(value);
	}

	public static void logout(HashMap<String, String> cookieMap) throws IOException {
		String logoutUrl = getCognosURL() + "/rds/auth/logoff";

		URL url = new URL(logoutUrl);
		HttpURLConnection connection = (HttpURLConnection) (url.openConnection());
		connection.setRequestMethod("GET");
		setupURLConnection(connection, cookieMap);
		connection.connect();
		connection.getResponseCode();

	}

	/**
	 * Invokes the report and returns the response as a String.
	 * 
	 * @param report
	 * @param reportParams
	 * @param cookieMap
	 * @return String
	 * @throws IOException
	 */
	public static String getCognosReport(String report, String reportParams, HashMap<String, String> cookieMap) throws IOException {
		// Only spaces are escaped in the report path, while the query parameters below are fully
		// URL-encoded.
		String cUrl = getCognosURL() + "/rds/output/searchPath/content" + getDefaultReportPath() + formatReportName(report);

		// Additional parameters to pass to Cognos. All values have to be
		// encoded.
		cUrl = cUrl + "?" + URLEncoder.encode("xmlData", "UTF-8") + "=" + URLEncoder.encode(reportParams, "UTF-8");
		/*
		 * This value says to use asynchronous mode if the content status is not
		 * yet ready.
		 */

		cUrl = cUrl + "&" + URLEncoder.encode("async", "UTF-8") + "=" + URLEncoder.encode("AUTO", "UTF-8");

		// This value sets the output report format.
		cUrl = cUrl + "&" + URLEncoder.encode("fmt", "UTF-8") + "=" + URLEncoder.encode("Simple", "UTF-8");

		// This value says to always retrieve the latest instance of the report.
		cUrl = cUrl + "&" + URLEncoder.encode("versiontype", "UTF-8") + "=" + URLEncoder.encode("LATEST", "UTF-8");

		URL reportUrl = new URL(cUrl);
		HttpURLConnection reportConnection = (HttpURLConnection) (reportUrl.openConnection());
		// With a "GET" report request, the parameters come on the URI.

		reportConnection.setRequestMethod("GET");
		setupURLConnection(reportConnection, cookieMap);
		reportConnection.setDoOutput(true);

		reportConnection.connect();

		return getQueryResponse(reportConnection.getInputStream());

	}

	private static String formatReportName(String report) {
		StringBuffer formattedPath = new StringBuffer();
		report = report.replace(" ", "%20");
		if (report.charAt(0) != '/')
			report = "/" + report;
		// The leading slash makes split return an empty first element, which is why the loop
		// starts at 1. Split also drops trailing empty segments, so "a/b/" still ends with report
		// "b".
		String[] path = report.split("/");
		for (int i = 1; i < path.length; i++) {
			if (i < path.length - 1) {
				formattedPath.append("/folder[@name='").append(path[i]).append("']");
			} else {
				formattedPath.append("/report[@name='").append(path[i]).append("']");
			}

		}
		return formattedPath.toString();
	}

	/**
	 * Populate cookies and headers
	 */
	public static void populateCookiesAndHeaders(URLConnection connection, HashMap<String, String> cookieMap, HashMap<String, String> secureCookiesMap,
			HashMap<String, String> headerFieldsMap) {
		// Index 0 is the status line, whose key is null, so starting there would end the loop at
		// once. The scan stops at the first null key.
		int j = 1;

		String headerFieldKey = connection.getHeaderFieldKey(j);

		while (headerFieldKey != null) {

			String headerField = connection.getHeaderField(j);

			if (YFCCommon.equalsIgnoreCase("set-cookie", headerFieldKey)) {
				// Headers without '=' are skipped. The cookie name is the text before the first
				// '='. The map keeps the whole header, so a later cookie with the same name
				// replaces the earlier one.
				int separatorIndex = headerField.indexOf("=");

				if (separatorIndex != -1) {
					String cookieName = headerField.substring(0, separatorIndex);
					String cookieValue = headerField.substring(separatorIndex);
					// This is a case-sensitive match anywhere from the '=' onward, covering both
					// the value and the attributes.
					if ((secureCookiesMap != null) && (cookieValue != null) && (cookieValue.contains("secure"))) {
						secureCookiesMap.put(cookieName, headerField);
					} else {
						cookieMap.put(cookieName, headerField);
					}
				}
			} else {
				if (headerFieldsMap != null) {
					headerFieldsMap.put(headerFieldKey, headerField);
				}
			}
			j++;
			headerFieldKey = connection.getHeaderFieldKey(j);
		}
	}

	/**
	 * Setup connection with cookies
	 */
	public static void setupURLConnection(URLConnection connection, HashMap<String, String> cookieMap) {
		Iterator<String> cookieItr = cookieMap.keySet().iterator();
		int i = 0;
		while (cookieItr.hasNext()) {
			String cookieString = cookieMap.get(cookieItr.next());
			// Each stored value is the full Set-Cookie header, sent back as its own Cookie header.
			connection.addRequestProperty("Cookie", cookieString);
			i++;
		}
	}

	/**
	 * Retrieve response from inputStream of a Simple report
	 */
	public static String getQueryResponse(InputStream stream) throws IOException {
		// A read error is logged and thrown, after the stream is closed.
		String queryResponse = "";
		byte[] buff = new byte[4096];
		try {
			BufferedInputStream in = new BufferedInputStream(stream);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			boolean done = false;
			int iRead = 0;
			while (!done) {
				iRead = in.read(buff, 0, 4096);
				if (iRead == -1) {
					done = true;
					break;
				} else {
					out.write(buff, 0, iRead);
				}
			}
			// The whole body is buffered in memory before it is decoded as UTF-8.
			queryResponse = out.toString("UTF-8");

			out.close();
			in.close();
			return queryResponse;
		} catch (IOException ee) {
			YFCLogCategory.instance(SCUICognosUtils.class).error("IOException in the execution of getQueryResponse method of SCUICognosUtils");
			stream.close();
			throw ee;
		}

	}

}
