/*
 * Test harness that starts the web application in an embedded Jetty server and drives it over real
 * HTTP. The constructor builds the server, registers JSP support and an override descriptor of
 * context parameters, starts it and records the base URL. Tests then take Browser objects from
 * browser() and call get, post or login, each returning a Page. A Browser keeps cookies between
 * its own calls, so a session lasts across requests from the same Browser. close() stops the
 * server and removes the temporary descriptor, so callers should use the class in
 * try-with-resources.
 */
package com.obbenor.ui.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

import com.obbenor.ui.test.Fakes;

/**
 * The web application of src/main/webapp (its web.xml and JSPs, the compiled classes through a
 * parent-first class loader) in an embedded Jetty on a free 127.0.0.1 port at /scui. Extra
 * context parameters come in an override descriptor, so they win over web.xml. The connector
 * honours X-Forwarded-Proto, so a test can make a request count as HTTPS.
 */
final class WebApp implements AutoCloseable {

	final String base;
	private final Server server = new Server();
	/**
	 * Temporary override descriptor; it is kept so close() can delete it.
	 */
	private final File overrides;

	/**
	 * contextParams are name, value pairs, so ("a", "1", "b", "2") gives two context-param
	 * elements; with an odd count the loop reads past the end of the array and throws.
	 */
	WebApp(String... contextParams) throws Exception {
		HttpConfiguration http = new HttpConfiguration();
		// Lets a request carrying X-Forwarded-Proto: https be treated as secure by the
		// application.
		http.addCustomizer(new ForwardedRequestCustomizer());
		ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(http));
		// Binding to loopback with no port set makes Jetty choose a free port when it starts.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext app = new WebAppContext(Fakes.WEBAPP.getPath(), "/scui");
		// Classes resolve from the test class path first, so the webapp runs against the same
		// compiled classes and fakes as the tests.
		app.setParentLoaderPriority(true);
		// A failing servlet or listener then fails server.start() instead of leaving a
		// half-started context.
		app.setThrowUnavailableOnStartupException(true);
		// Jasper looks up an InstanceManager under this attribute name when it creates JSP
		// servlets.
		app.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		// Runs the Jasper initializer when the context starts, so JSP pages compile and run.
		app.addBean(new ServletContextHandler.Initializer(app, new JettyJasperInitializer()), true);
		StringBuilder xml = new StringBuilder("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">");
		for (int i = 0; i < contextParams.length; i += 2) {
			xml.append("<context-param><param-name>").append(contextParams[i]).append("</param-name><param-value>")
					.append(contextParams[i + 1]).append("</param-value></context-param>");
		}
		// The override file must exist on disk because addOverrideDescriptor takes a path.
		overrides = File.createTempFile("scui-override-web", ".xml");
		Files.write(overrides.toPath(), xml.append("</web-app>").toString().getBytes(StandardCharsets.UTF_8));
		app.addOverrideDescriptor(overrides.getPath());
		server.setHandler(app);
		// If start fails, close() stops the server and deletes the temp file before the exception
		// is rethrown.
		try {
			server.start();
		} catch (Exception e) {
			close();
			throw e;
		}
		// getLocalPort is read after start, because the port is chosen only then.
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/scui";
	}

	@Override
	public void close() throws Exception {
		// Stops the server before deleting the descriptor it was started with.
		server.stop();
		overrides.delete();
	}

	/** One user agent: keeps the cookies the application sets, follows no redirects. */
	Browser browser() {
		return new Browser();
	}

	/**
	 * Result of one request: status code, body decoded as UTF-8, and the raw response header map.
	 */
	static final class Page {
		int status;
		String body;
		Map<String, List<String>> headers;

		/**
		 * Matches the header name case-insensitively and joins repeated values with " | "; it
		 * returns null when the header is absent.
		 */
		String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (name.equalsIgnoreCase(e.getKey())) {
					return String.join(" | ", e.getValue());
				}
			}
			return null;
		}
	}

	final class Browser {
		/**
		 * Cookie name to value, in first-seen order; a later Set-Cookie with the same name
		 * replaces the value but keeps its position.
		 */
		final Map<String, String> cookies = new LinkedHashMap<>();

		/**
		 * Extra request headers come as name, value pairs.
		 */
		Page get(String path, String... headers) throws Exception {
			return send("GET", path, null, null, headers);
		}

		/** A form POST of name, value pairs. */
		Page post(String path, String... form) throws Exception {
			// Names are added as given and only values are URL-encoded, so ("q", "a b") gives
			// "q=a+b".
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				body.append(body.length() > 0 ? "&" : "").append(form[i]).append('=')
						.append(java.net.URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			return send("POST", path, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
		}

		Page send(String method, String path, String contentType, byte[] body, String... headers) throws Exception {
			// Each request opens a new connection against the server's base URL.
			HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
			// Redirects are returned as they are, so a test can read the 3xx status and Location
			// header.
			c.setInstanceFollowRedirects(false);
			c.setRequestMethod(method);
			StringBuilder cookie = new StringBuilder();
			// Builds one Cookie header such as "A=1; B=2" from every stored cookie.
			cookies.forEach((n, v) -> cookie.append(cookie.length() > 0 ? "; " : "").append(n).append('=').append(v));
			if (cookie.length() > 0) {
				c.setRequestProperty("Cookie", cookie.toString());
			}
			// Caller headers are set after the Cookie header, so a "Cookie" pair passed here
			// replaces the stored cookies for this request.
			for (int i = 0; i < headers.length; i += 2) {
				c.setRequestProperty(headers[i], headers[i + 1]);
			}
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			Page page = new Page();
			// Reading the response code sends the request and waits for the response.
			page.status = c.getResponseCode();
			page.headers = c.getHeaderFields();
			List<String> setCookies = page.headers.get("Set-Cookie");
			for (int i = 0; setCookies != null && i < setCookies.size(); i++) {
				// Keeps only the name=value part before the first ';', so "JSESSIONID=abc;
				// Path=/scui" stores JSESSIONID as abc; attributes such as Path or expiry are not
				// kept.
				String nv = setCookies.get(i).split(";", 2)[0];
				cookies.put(nv.substring(0, nv.indexOf('=')).trim(), nv.substring(nv.indexOf('=') + 1).trim());
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Status 400 and above has its body on the error stream, which can be null, so the
			// null check leaves the body empty.
			try (InputStream in = page.status >= 400 ? c.getErrorStream() : c.getInputStream()) {
				if (in != null) {
					in.transferTo(bytes);
				}
			}
			page.body = bytes.toString("UTF-8");
			return page;
		}

		/** Logs in through the login form and returns the answer (a redirect when it worked). */
		Page login(String user, String password, String... more) throws Exception {
			// Prepends the UserId and Password fields to any extra form pairs the caller gives.
			String[] form = new String[4 + more.length];
			form[0] = "UserId";
			form[1] = user;
			form[2] = "Password";
			form[3] = password;
			System.arraycopy(more, 0, form, 4, more.length);
			return post("/console/login.jsp", form);
		}
	}
}
