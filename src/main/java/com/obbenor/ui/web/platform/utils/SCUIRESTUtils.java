/*
 * Sends single JSON REST requests over Apache HttpClient, with one static method per HTTP verb.
 * Each method adds JSON Content-Type and Accept headers and a Bearer Authorization header built
 * from the caller's token. Every method follows the same path: build a fresh client, execute the
 * request, read the status code and the body as a string, log them at debug level, and pack both
 * into a new JSONObject. doGet also copies a next_page_token response header into the result, so a
 * caller can page through results by calling again with the cursor. The only shared state is the
 * static logger, and no call depends on another having run first.
 */
package com.obbenor.ui.web.platform.utils;

import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.pelmevel.yfc.log.YFCLogCategory;

import java.io.IOException;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Thin wrappers over Apache HttpClient for JSON REST calls with a bearer token. Each method
 * returns a JSONObject holding "responseString" and "httpStatuscode". Non-2xx statuses are
 * returned, not thrown, so callers must check the code themselves.
 */
public class SCUIRESTUtils {

	/**
	 * All five methods use this logger. URLs and whole response bodies go to it at debug level, so
	 * turning on debug writes server payloads to the log.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(SCUIRESTUtils.class.getName());

	/**
	 * IOException from execute or from reading the body reaches the caller after the client is
	 * closed. A JSONException is caught instead: its stack trace is printed and the object is
	 * returned with whatever keys were put before the failure.
	 */
	public static JSONObject doGet(final String restAPIurl, final String jwtToken) throws ClientProtocolException, IOException {
		// Each call gets a fresh client that is closed in finally, so no connections are pooled
		// across calls. useSystemProperties makes the JVM proxy and TLS properties apply.
		final CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build();
		String responseString = null; 
		JSONObject responseObject = new JSONObject();
		try {
			String nextpageToken = null;
			final HttpGet request = new HttpGet(restAPIurl);
			// The full URL, including any query string, is written to the log.
			cat.debug("GET call to "+ restAPIurl);
			request.addHeader("Content-Type", "application/json");
			request.addHeader("Accept", "application/json");
			// A null token is concatenated as the text "null", so the header is still sent.
			request.addHeader("Authorization","Bearer "+ jwtToken);
			final CloseableHttpResponse response = client.execute(request);
			final int httpStatuscode = response.getStatusLine().getStatusCode(); 
			// This is the paging cursor for the caller's next request. Only the first
			// next_page_token header is used, and "nextpageToken" is put only when it is
			// non-empty.
			final Header[] next_page_token_header = response.getHeaders("next_page_token");
			// getHeaders returns an empty array when the header is absent, and the length test
			// keeps index 0 in range.
			if(!SCUIUtils.isVoid(next_page_token_header) && next_page_token_header.length > 0) {
				nextpageToken = next_page_token_header[0].getValue();
			}
			if(response != null) {
				// The body is decoded with the charset the response declares, falling back to
				// UTF-8.
				responseString = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
				// This matches "Error", "error" and "ERROR" anywhere in the body. It only decides
				// what gets logged and never changes the result.
				if(responseString.contains("rror") || responseString.contains("ERROR")) {
					cat.debug("Http Response Code:"+ httpStatuscode);
					cat.debug("Error message from server: "+ responseString);
				}
				else if (cat.isDebugEnabled()) {
					cat.debug("Response from server: "+ responseString);
				}
			}
			// On a normal return this key holds a non-null string, because the body read above
			// yields "" when there is no entity.
			responseObject.put("responseString", responseString);
			responseObject.put("httpStatuscode", httpStatuscode);
			if(!SCUIUtils.isVoid(nextpageToken)) {
				responseObject.put("nextpageToken", nextpageToken);
			}
		} catch (JSONException e) {
			// Only doGet catches JSONException here. The other four methods declare it and let it
			// propagate to the caller.
			e.printStackTrace();
		} finally {
			client.close();
		}
		return responseObject;
	}

	/**
	 * Same flow as doGet, except that a body is sent and no paging header is read. JSONException
	 * is not caught, so a failure while building the result propagates.
	 */
	public static JSONObject doPost(final String restAPIurl, final String jwtToken, final String body) throws ClientProtocolException, IOException, JSONException {
		final CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build();
		String responseString = null;
		JSONObject responseObject = new JSONObject();
		try {
			final HttpPost request = new HttpPost(restAPIurl);
			cat.debug("POST call to "+ restAPIurl);
			request.addHeader("Content-Type", "application/json");
			request.addHeader("Accept", "application/json");
			request.addHeader("Authorization","Bearer "+ jwtToken);
			// A null body throws here before any request is sent, and the client is still closed
			// by finally.
			final HttpEntity entity = new ByteArrayEntity(body.getBytes("UTF-8"));
			// The string is sent as its UTF-8 bytes, so a body containing "é" goes out as two
			// bytes. The charset is not named in the Content-Type header.
			request.setEntity(entity);
			final CloseableHttpResponse response = client.execute(request);
			final int httpStatuscode  = response.getStatusLine().getStatusCode();
			if(response != null) {
				responseString = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
				if(responseString.contains("rror") || responseString.contains("ERROR")) {
					cat.debug("Http Response Code:"+ httpStatuscode);
					cat.debug("Error message from server: "+ responseString);
				}
				else if (cat.isDebugEnabled()) {
					// The guard skips building the message when debug is off. The error branch
					// above has no guard, so its strings are built even when debug is disabled.
					cat.debug("Response from server: "+ responseString);
				}
			}
			responseObject.put("responseString", responseString);
			responseObject.put("httpStatuscode", httpStatuscode);
		} finally {
			client.close();
		}
		return responseObject;
	}

	/**
	 * Identical to doPost apart from the verb. The response handling is duplicated across all five
	 * methods, so a change to it has to be made in each one.
	 */
	public static JSONObject doPut(final String restAPIurl, final String jwtToken, final String body) throws ClientProtocolException, IOException, JSONException {
		final CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build();
		String responseString = null;
		JSONObject responseObject = new JSONObject();
		try {
			final HttpPut request = new HttpPut(restAPIurl);
			cat.debug("PUT call to "+ restAPIurl);
			request.addHeader("Content-Type", "application/json");
			request.addHeader("Accept", "application/json");
			request.addHeader("Authorization","Bearer "+ jwtToken);
			final HttpEntity entity = new ByteArrayEntity(body.getBytes("UTF-8"));
			request.setEntity(entity);
			final CloseableHttpResponse response = client.execute(request);
			final int httpStatuscode = response.getStatusLine().getStatusCode();
			if(response != null) {
				responseString = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
				if(responseString.contains("rror") || responseString.contains("ERROR")) {
					cat.debug("Http Response Code:"+ httpStatuscode);
					cat.debug("Error message from server: "+ responseString);
				}
				else if (cat.isDebugEnabled()) {
					cat.debug("Response from server: "+ responseString);
				}
			}
			responseObject.put("responseString", responseString);
			responseObject.put("httpStatuscode", httpStatuscode);
		} finally {
			client.close();
		}
		return responseObject;
	}

	/**
	 * Identical to doPost apart from the PATCH verb. The body is sent exactly as given, and no
	 * patch document format is imposed here.
	 */
	public static JSONObject doPatch(final String restAPIurl, final String jwtToken, final String body) throws ClientProtocolException, IOException, JSONException {
		final CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build();
		String responseString = null;
		JSONObject responseObject = new JSONObject();
		try {
			final HttpPatch request = new HttpPatch(restAPIurl);
			cat.debug("PATCH call to "+ restAPIurl);
			request.addHeader("Content-Type", "application/json");
			request.addHeader("Accept", "application/json");
			request.addHeader("Authorization","Bearer "+ jwtToken);
			final HttpEntity entity = new ByteArrayEntity(body.getBytes("UTF-8"));
			request.setEntity(entity);
			final CloseableHttpResponse response = client.execute(request);
			final int httpStatuscode = response.getStatusLine().getStatusCode();
			if(response != null) {
				responseString = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
				if(responseString.contains("rror") || responseString.contains("ERROR")) {
					cat.debug("Http Response Code:"+ httpStatuscode);
					cat.debug("Error message from server: "+ responseString);
				}
				else if (cat.isDebugEnabled()) {
					cat.debug("Response from server: "+ responseString);
				}
			}
			responseObject.put("responseString", responseString);
			responseObject.put("httpStatuscode", httpStatuscode);
		} finally {
			client.close();
		}
		return responseObject;
	}

	/**
	 * Sends no entity, yet still adds the JSON Content-Type header like the other methods.
	 */
	public static JSONObject doDelete(final String restAPIurl, final String jwtToken) throws ClientProtocolException, IOException, JSONException {
		final CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build();
		String responseString = null;
		JSONObject responseObject = new JSONObject();
		try {
			final HttpDelete request = new HttpDelete(restAPIurl);
			cat.debug("DELETE call to "+ restAPIurl);
			request.addHeader("Content-Type", "application/json");
			request.addHeader("Accept", "application/json");
			request.addHeader("Authorization","Bearer "+ jwtToken);
			final CloseableHttpResponse response = client.execute(request);
			final int httpStatuscode = response.getStatusLine().getStatusCode();
			if(response != null) {
				// A reply without an entity, such as a 204, yields "" here rather than null, so
				// the result holds responseString "" and httpStatuscode 204.
				responseString = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
				if(responseString.contains("rror") || responseString.contains("ERROR")) {
					cat.debug("Http Response Code:"+ httpStatuscode);
					cat.debug("Error message from server: "+ responseString);
				}
				else if (cat.isDebugEnabled()) {
					cat.debug("Response from server: "+ responseString);
				}
			}
			responseObject.put("responseString", responseString);
			responseObject.put("httpStatuscode", httpStatuscode);
		} finally {
			client.close();
		}
		return responseObject;
	}

}
