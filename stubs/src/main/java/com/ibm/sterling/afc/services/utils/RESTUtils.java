// Stand-in for the server's RESTUtils remote call helper (outside code not served by any registry); calls through Apache HttpClient.
package com.ibm.sterling.afc.services.utils;

import com.pelmevel.yfc.util.YFCException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class RESTUtils {

	/**
	 * Sends one HTTP request: params go on the query string, body (if any) is sent as UTF-8.
	 * A 2xx answer gives httpStatuscode, responseString and responseHeaders (first value per
	 * name, names in lower case); any other status throws a YFCException with SIMResponseCode (the status) and
	 * SIMResponseMessage (the body, or the reason phrase when the body is empty).
	 */
	public static JSONObject executeRemoteAPICall(String url, Map<String, String> params, Map<String, String> headers,
			String httpMethod, String body) throws IOException, URISyntaxException, JSONException {
		URIBuilder uri = new URIBuilder(url);
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				uri.addParameter(param.getKey(), param.getValue());
			}
		}
		HttpRequestBase request = newRequest(httpMethod);
		request.setURI(uri.build());
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				request.setHeader(header.getKey(), header.getValue());
			}
		}
		if (body != null && request instanceof HttpEntityEnclosingRequest) {
			((HttpEntityEnclosingRequest) request).setEntity(new StringEntity(body, StandardCharsets.UTF_8));
		}
		CloseableHttpClient client = HttpClients.createSystem();
		try {
			CloseableHttpResponse response = client.execute(request);
			try {
				int status = response.getStatusLine().getStatusCode();
				String responseString = response.getEntity() == null ? ""
						: EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
				if (status < 200 || status >= 300) {
					YFCException e = new YFCException("HTTP Request failed: " + status);
					e.setAttribute("SIMResponseCode", String.valueOf(status));
					e.setAttribute("SIMResponseMessage",
							responseString.length() > 0 ? responseString : response.getStatusLine().getReasonPhrase());
					throw e;
				}
				JSONObject responseHeaders = new JSONObject();
				for (Header header : response.getAllHeaders()) {
					String name = header.getName().toLowerCase();
					if ("".equals(responseHeaders.optString(name))) {
						responseHeaders.put(name, header.getValue());
					}
				}
				JSONObject result = new JSONObject();
				result.put("httpStatuscode", status);
				result.put("responseString", responseString);
				result.put("responseHeaders", responseHeaders);
				return result;
			} finally {
				response.close();
			}
		} finally {
			client.close();
		}
	}

	private static HttpRequestBase newRequest(String httpMethod) {
		String method = httpMethod == null ? "" : httpMethod.toUpperCase();
		if ("GET".equals(method)) {
			return new HttpGet();
		} else if ("POST".equals(method)) {
			return new HttpPost();
		} else if ("PUT".equals(method)) {
			return new HttpPut();
		} else if ("PATCH".equals(method)) {
			return new HttpPatch();
		} else if ("DELETE".equals(method)) {
			return new HttpDelete();
		}
		throw new IllegalArgumentException("Unsupported HTTP method " + httpMethod);
	}
}
