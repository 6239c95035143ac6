/*
 * Tests SCUIRESTUtils against a real HTTP server that runs in the same process on a loopback port.
 * Before each test, a new server is started, and it is stopped after each test. Each call's JSON
 * result is read through the keys httpStatuscode, responseString and nextpageToken. The server
 * echoes what it receives, so each assertion checks the verb, the bearer header and the body that
 * reached the wire.
 */
package com.obbenor.ui.web.platform.utils;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SCUIRESTUtilsTest {

	private HttpServer server;
	private String url;

	@Before
	public void start() throws Exception {
		// Port 0 lets the operating system pick a free port, so parallel runs do not clash;
		// backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// echoes method, token and body; /missing answers 404, /gone 204 with no body, GETs carry a paging cursor
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The echo format is method|Authorization|body, so a null token shows up as "Bearer
			// null" in the error test.
			byte[] out = (ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("Authorization") + "|" + body)
					.getBytes(StandardCharsets.UTF_8);
			// The paging header is skipped for /missing, which is why the 404 GET expects an empty
			// nextpageToken.
			if ("GET".equals(ex.getRequestMethod()) && !ex.getRequestURI().getPath().contains("missing")) {
				ex.getResponseHeaders().add("next_page_token", "p2");
			}
			if (ex.getRequestURI().getPath().contains("gone")) {
				// A length of -1 sends 204 with no body; close and return skip writing the echo,
				// so every verb gets an empty responseString.
				ex.sendResponseHeaders(204, -1);
				ex.close();
				return;
			}
			ex.sendResponseHeaders(ex.getRequestURI().getPath().contains("missing") ? 404 : 200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		// The URL can only be built after start, because the real port is known only once the
		// server is bound.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/orders";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void callsEachVerbWithBearerTokenAndBody() throws Exception {
		JSONObject get = SCUIRESTUtils.doGet(url, "t1");
		assertEquals(200, get.optInt("httpStatuscode"));
		assertEquals("GET|Bearer t1|", get.optString("responseString"));
		// The response header next_page_token must surface as nextpageToken on GET results.
		assertEquals("p2", get.optString("nextpageToken"));
		assertEquals("POST|Bearer t1|{\"a\":1}", SCUIRESTUtils.doPost(url, "t1", "{\"a\":1}").optString("responseString"));
		// The é checks that the PUT body goes out and comes back as UTF-8 without corruption.
		assertEquals("PUT|Bearer t1|{\"b\":\"\u00e9\"}", SCUIRESTUtils.doPut(url, "t1", "{\"b\":\"\u00e9\"}").optString("responseString"));
		assertEquals("PATCH|Bearer t1|[1]", SCUIRESTUtils.doPatch(url, "t1", "[1]").optString("responseString"));
		assertEquals("DELETE|Bearer t1|", SCUIRESTUtils.doDelete(url, "t1").optString("responseString"));
	}

	@Test
	public void errorStatusIsReturnedNotThrown() throws Exception {
		JSONObject get = SCUIRESTUtils.doGet(url + "/missing", null);
		assertEquals(404, get.optInt("httpStatuscode"));
		assertEquals("GET|Bearer null|", get.optString("responseString"));
		assertEquals("", get.optString("nextpageToken"));
		assertEquals(404, SCUIRESTUtils.doPost(url + "/missing", "t", "{}").optInt("httpStatuscode"));
		JSONObject deleted = SCUIRESTUtils.doDelete(url + "/gone", "t");
		assertEquals(204, deleted.optInt("httpStatuscode"));
		assertEquals("", deleted.optString("responseString"));
		// Every verb that sends a body is also checked against a 204 with no content, not just
		// DELETE.
		for (JSONObject empty : new JSONObject[] { SCUIRESTUtils.doGet(url + "/gone", "t"), SCUIRESTUtils.doPost(url + "/gone", "t", "{}"),
				SCUIRESTUtils.doPut(url + "/gone", "t", "{}"), SCUIRESTUtils.doPatch(url + "/gone", "t", "[]") }) {
			assertEquals(204, empty.optInt("httpStatuscode"));
			assertEquals("", empty.optString("responseString"));
		}
	}
}
