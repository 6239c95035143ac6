/*
 * Runs a REST mashup through SCUIMashupHelper and SCUIRestAPIManager against an in-process JDK
 * HttpServer that records every request and answers according to the path. Before each test the
 * server starts on a free port and its URL goes into the system property rest.test.endpoint, which
 * the mashup input names. The test's rest.xml is copied beside the project's mashups, and the
 * session gets the token t1. The tests cover JSON-to-XML mapping, the Authorization header, token
 * refresh and retry on 403, error reporting and empty responses; the After method stops the server
 * and clears both properties.
 */
package com.obbenor.ui.web.platform.mashup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbenor.baseutil.SCXmlUtil;
import com.obbenor.ui.test.Fakes;
import com.obbenor.ui.web.framework.SCUIMashupException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.helpers.SCUIMashupHelper;
import com.obbenor.ui.web.framework.mashup.SCUIMashupMetaData;
import com.pelmevel.yfc.ui.backend.util.APIManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class SCUIRestAPIManagerTest {

	@Rule
	public TemporaryFolder webRoot = new TemporaryFolder();

	private HttpServer server;
	/**
	 * Copy-on-write because the handler appends on the server's thread while the test thread
	 * reads.
	 */
	private final List<String> seen = new CopyOnWriteArrayList<String>();
	private HttpSession session;
	private SCUIContext ctx;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and the actual port is read back for the
		// endpoint property.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api", ex -> {
			String path = ex.getRequestURI().getPath();
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			seen.add(ex.getRequestMethod() + " " + path + " " + auth + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			int status = 200;
			String out = "{\"OrderNo\":\"9\"}";
			// Only the token t1 is refused on secure paths, so any refreshed token gets through.
			if (path.contains("secure") && "Bearer t1".equals(auth)) {
				status = 403;
				out = "denied";
			} else if (path.endsWith("/fail")) {
				status = 500;
				out = "boom";
			} else if (path.endsWith("/empty")) {
				status = 204;
				out = "";
			} else if (path.endsWith("/orders")) {
				ex.getResponseHeaders().add("next_page_token", "n2");
				out = "{\"Order\":[{\"OrderNo\":\"1\"},{\"OrderNo\":\"2\"}]}";
			}
			byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body, which is how the 204 answer goes
			// out.
			ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		});
		server.start();
		System.setProperty("rest.test.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/api");
		// the project's mashups (with its isf.login.getToken) beside the test's REST mashup
		File mashups = Fakes.projectMashups(webRoot.getRoot());
		// The source path is relative, so the test relies on running from the project root.
		Files.copy(new File("src/test/resources/restwebapp/WEB-INF/mashups/rest.xml").toPath(), new File(mashups, "rest.xml").toPath());
		session = Fakes.session(Fakes.servletContext(webRoot.getRoot(), "scui-application-id", "resttest"));
		// The bearer token the manager sends, and replaces when it refreshes.
		session.setAttribute("USER_JWT", "t1");
		ctx = Fakes.uiContext(Fakes.request(session, "POST", "/rest"));
	}

	@After
	public void stop() {
		server.stop(0);
		System.clearProperty("rest.test.endpoint");
		System.clearProperty("rest.test.closed");
	}

	private Element input(String method, String url, String extra, String body) {
		// Adds the test endpoint property unless the extra attributes already name a RestEndPoint
		// setting of their own.
		String xml = "<Input HTTPMethod='" + method + "' RestURL='" + url + "' "
				+ (extra.contains("RestEndPoint") ? "" : "RestEndPointConfigProperty='rest.test.endpoint' ") + extra + ">" + body + "</Input>";
		return SCXmlUtil.createFromStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	private Element call(String method, String url, String extra, String body) {
		return (Element) SCUIMashupHelper.invokeMashup("rest_orders", input(method, url, extra, body), ctx);
	}

	private void assertFails(String method, String url, String extra, String message) {
		try {
			call(method, url, extra, "<Order OrderNo='9'/>");
			fail(method + " " + url);
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void getsJsonAsTemplateRootedXmlWithNextPageToken() {
		Element out = call("GET", "orders", "", "");
		// A GET carries no body, so the record ends with the space after the token.
		assertEquals("GET /api/orders Bearer t1 ", seen.get(0));
		// The root is named OrderList rather than taken from the JSON, and the next_page_token
		// response header becomes the NextPageToken attribute.
		assertEquals("OrderList", out.getNodeName());
		assertEquals("n2", out.getAttribute("NextPageToken"));
		assertEquals(2, SCXmlUtil.getChildren(out, "Order").size());
		assertEquals("2", SCXmlUtil.getChildren(out, "Order").get(1).getAttribute("OrderNo"));
	}

	@Test
	public void refreshesTokenOn403AndRetriesWithSameBody() {
		// The XML body is sent as JSON without its root element. The first request with t1 gets
		// 403, a new token is fetched, and the same body is sent again.
		Element out = call("POST", "secure/order", "", "<Order OrderNo='9'><Line No='1'/></Order>");
		assertEquals("9", out.getAttribute("OrderNo"));
		String token = (String) session.getAttribute("USER_JWT");
		// The refreshed token has two dot-separated parts followed by a final dot with nothing
		// after it.
		assertTrue(token, token.matches("[\\w-]+\\.[\\w-]+\\."));
		String body = "{\"Line\":{\"No\":\"1\"},\"OrderNo\":\"9\"}";
		assertEquals("POST /api/secure/order Bearer t1 " + body, seen.get(0));
		assertEquals("POST /api/secure/order Bearer " + token + " " + body, seen.get(1));

		session.setAttribute("USER_JWT", "t1");
		// With NumberOfRetries 0 the 403 is not retried and surfaces as the failure, so seen grows
		// by just that one request.
		assertFails("PUT", "secure/order", "NumberOfRetries='0'", "HTTP Request failed: 403");
		assertEquals(3, seen.size());
	}

	@Test
	public void sameInstanceRefreshesTokenAgainOnALater403() {
		// Calls the manager directly, twice on one instance with t1 reset each round. Each round
		// sends t1, gets 403, refreshes and retries, which makes four requests in all.
		SCUIRestAPIManager manager = new SCUIRestAPIManager();
		SCUIMashupMetaData metaData = SCUIMashupHelper.getMashupRegistry(ctx).getMashupMetaData("rest_orders");
		for (int i = 0; i < 2; i++) {
			session.setAttribute("USER_JWT", "t1");
			Element out = (Element) manager.execute(input("POST", "secure/order", "NumberOfRetries='1'", "<Order OrderNo='9'/>"), metaData, ctx);
			assertEquals("9", out.getAttribute("OrderNo"));
		}
		assertEquals(4, seen.size());
	}

	@Test
	public void reportsErrorsAndAnswersEmptyBodiesWithApiSuccess() {
		// A 500 answer fails with the response body as ErrorDescription, for POST and GET alike.
		assertFails("POST", "fail", "", "ErrorDescription=\"boom\"");
		assertFails("GET", "fail", "", "ErrorDescription=\"boom\"");
		// HEAD is not among the accepted methods.
		assertFails("HEAD", "orders", "", "HTTPMethod is not a valid value");
		// A property that is not set is named in the error.
		assertFails("GET", "orders", "RestEndPointConfigProperty='no.such.property'", "no.such.property");
		System.setProperty("rest.test.closed", "http://127.0.0.1:1/api");
		// Nothing listens on local port 1 here, so the JDK's connection refused message is passed
		// on.
		assertFails("GET", "orders", "RestEndPointConfigProperty='rest.test.closed'", "Connection refused");

		// The Patch list is sent as a JSON array of objects, and the empty 204 answer comes back
		// as an ApiSuccess element.
		Element out = call("PATCH", "empty", "", "<Patches><Patch op='replace' path='/Status' value='X'/></Patches>");
		assertEquals("ApiSuccess", out.getNodeName());
		assertEquals("PATCH /api/empty Bearer t1 [{\"op\":\"replace\",\"path\":\"/Status\",\"value\":\"X\"}]", seen.get(seen.size() - 1));
	}
}
