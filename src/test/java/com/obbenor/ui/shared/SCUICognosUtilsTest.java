/*
 * Tests the report client against a loopback socket server. The server records each request and
 * answers every one with the same body and two Set-Cookie headers. A background thread serves one
 * connection at a time and appends a summary line to seen, which the tests read in call order:
 * logon, then report, then logoff. Setup also builds a session that holds a current user and a
 * user token.
 */
package com.obbenor.ui.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbenor.ui.test.Fakes;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SCUICognosUtilsTest {

	private ServerSocket server;
	/**
	 * Written by the server thread and read by the test thread, so a thread-safe list is used.
	 */
	private final List<String> seen = new CopyOnWriteArrayList<String>();
	private HttpSession session;

	/*
	 * A bare socket server: the JDK HttpServer answers 400 to the report path's '[' and ']'. Each
	 * request is recorded as "METHOD target cookie=[..] body=(url-decoded body)".
	 */
	@Before
	public void start() throws Exception {
		// Port 0 picks a free port on the loopback address; the port actually bound goes into the
		// report URL property below.
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			// Closing the socket in stop makes accept throw; the catch swallows that, and the loop
			// then ends on isClosed.
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					String head = line(in), cookies = "";
					int length = 0;
					for (String h = line(in); !h.isEmpty(); h = line(in)) {
						if (h.startsWith("Cookie: ")) {
							cookies += h.substring(8);
						} else if (h.startsWith("Content-Length: ")) {
							length = Integer.parseInt(h.substring(16));
						}
					}
					// Reads exactly Content-Length bytes, so a GET without that header records an
					// empty body.
					String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
					// Cutting at the last space drops the HTTP version, so "GET /x HTTP/1.1" is
					// recorded as "GET /x".
					seen.add(head.substring(0, head.lastIndexOf(' ')) + " cookie=[" + cookies + "] body=" + URLDecoder.decode(body, "UTF-8"));
					byte[] out = "<report>\u00e9</report>".getBytes(StandardCharsets.UTF_8);
					// One plain and one secure cookie let the tests see which cookies the client
					// keeps; Connection: close ends each exchange.
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: cam_passport=abc; Path=/\r\nSet-Cookie: sec=1; secure\r\n"
							+ "Connection: close\r\nContent-Length: " + out.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					s.getOutputStream().write(out);
				} catch (IOException e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
		System.setProperty("analytics.reportnet.url", "http://127.0.0.1:" + server.getLocalPort() + "/cognos");
		System.setProperty("analytics.namespace", "NS1");
		session = Fakes.session(Fakes.servletContext(Fakes.WEBAPP));
		YFCElement user = YFCDocument.createDocument("User").getDocumentElement();
		user.setAttribute("Loginid", "admin");
		session.setAttribute("CurrentUser", user);
		session.setAttribute("UserToken", "tok");
	}

	/**
	 * Reads up to a line feed and drops carriage returns. At end of stream it returns what it has,
	 * so an empty string also ends the header loop.
	 */
	private static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	@After
	public void stop() throws IOException {
		server.close();
		System.clearProperty("analytics.reportnet.url");
		System.clearProperty("analytics.namespace");
		System.clearProperty("api.security.token.enabled");
	}

	@Test
	public void logsOnFetchesReportAndLogsOff() throws Exception {
		HashMap<String, String> cookies = SCUICognosUtils.login(session, "DEFAULT", null);
		String logon = seen.get(0);
		assertTrue(logon, logon.startsWith("POST /cognos/rds/auth/logon cookie=[] body=xmlData=<credentials>"));
		assertTrue(logon, logon.contains("<name>CAMNamespace</name><label>Namespace:</label><value><actualValue>NS1</actualValue>"));
		assertTrue(logon, logon.contains("<actualValue>admin</actualValue>"));
		// The password value is whatever login stored in the session under NoUiLoginToken, read
		// back after the call.
		assertTrue(logon, logon.contains("<actualValue>" + session.getAttribute("NoUiLoginToken") + "</actualValue>"));
		assertTrue(logon, logon.contains("<actualValue>DEFAULT</actualValue>"));
		assertFalse(logon, logon.contains("CAMDocumentType"));
		// secure cookies are dropped
		assertEquals("{cam_passport=cam_passport=abc; Path=/}", cookies.toString());

		// The path Sales/Daily Orders becomes folder and report segments, with spaces as %20, and
		// the parameter XML is form-encoded into xmlData. The é in the reply checks that the body
		// is decoded as UTF-8.
		assertEquals("<report>\u00e9</report>", SCUICognosUtils.getCognosReport("Sales/Daily Orders", "<p a='1'/>", cookies));
		assertEquals("GET /cognos/rds/output/searchPath/content/*/folder[@name='Sterling%20Analytics%20Package%20(Sterling%20TOC)']"
				+ "/folder[@name='Sales']/report[@name='Daily%20Orders']?xmlData=%3Cp+a%3D%271%27%2F%3E&async=AUTO&fmt=Simple&versiontype=LATEST"
				+ " cookie=[cam_passport=abc; Path=/] body=", seen.get(1));

		SCUICognosUtils.logout(cookies);
		assertEquals("GET /cognos/rds/auth/logoff cookie=[cam_passport=abc; Path=/] body=", seen.get(2));
	}

	@Test
	public void tokenSecuritySendsEncodedUserTokenAndDocumentType() throws Exception {
		System.setProperty("api.security.token.enabled", "Y");
		// With token security on, the user token is sent Base64-encoded and the document type as
		// CAMDocumentType; a null organization sends no CAMOrganization.
		SCUICognosUtils.login(session, null, "0001");
		String logon = seen.get(0);
		assertTrue(logon, logon.contains("<actualValue>" + Base64.getEncoder().encodeToString("tok".getBytes()) + "</actualValue>"));
		assertTrue(logon, logon.contains("<name>CAMDocumentType</name><label>Document Type:</label><value><actualValue>0001</actualValue>"));
		assertFalse(logon, logon.contains("CAMOrganization"));
	}
}
