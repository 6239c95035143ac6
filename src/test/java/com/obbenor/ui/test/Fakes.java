/*
 * Builds a servlet context, session, request and response as dynamic proxies whose methods are
 * served from maps, so tests can run without a container. They chain: a context over a web root
 * feeds a session, the session feeds a request, and uiContext pairs a request with a fresh
 * recording response. Every proxy answers hashCode, equals and toString by identity. Methods a
 * handler does not name return null, or false or zero for primitive results.
 */
package com.obbenor.ui.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.utils.SCUIContextHelper;

/**
 * Map-backed servlet objects for the library tests: a servlet context over a web root folder,
 * a session, a request and a response that records what is written to it.
 */
public final class Fakes {

	/**
	 * Relative to the working directory, so tests must run from the project root.
	 */
	public static final File WEBAPP = new File("src/main/webapp");

	private Fakes() {
	}

	/** Copies the project's mashups.xml into webRoot/WEB-INF/mashups and gives that folder. */
	public static File projectMashups(File webRoot) throws IOException {
		File mashups = new File(webRoot, "WEB-INF/mashups");
		mashups.mkdirs();
		// Files.copy without a replace option fails if the target already exists, so this suits
		// only a fresh web root.
		Files.copy(new File(WEBAPP, "WEB-INF/mashups/mashups.xml").toPath(), new File(mashups, "mashups.xml").toPath());
		return mashups;
	}

	/** A servlet context over the web root, with init parameters given as name, value pairs. */
	public static ServletContext servletContext(File webRoot, String... initParams) {
		Map<String, String> params = new LinkedHashMap<>();
		// Pairs are read two at a time; an odd number of arguments throws on the missing value.
		for (int i = 0; i < initParams.length; i += 2) {
			params.put(initParams[i], initParams[i + 1]);
		}
		Map<String, Object> attributes = new HashMap<>();
		return proxy(ServletContext.class, (name, args) -> {
			switch (name) {
			case "getInitParameter": return params.get(args[0]);
			case "getInitParameterNames": return Collections.enumeration(params.keySet());
			case "getAttribute": return attributes.get(args[0]);
			case "setAttribute": attributes.put((String) args[0], args[1]); return null;
			case "removeAttribute": attributes.remove(args[0]); return null;
			case "getContextPath": return "/scui";
			// Joined onto the web root without checking that the file exists.
			case "getRealPath": return new File(webRoot, (String) args[0]).getPath();
			case "getResource": {
				File f = new File(webRoot, (String) args[0]);
				return f.exists() ? f.toURI().toURL() : null;
			}
			case "getResourceAsStream": {
				File f = new File(webRoot, (String) args[0]);
				return f.isFile() ? new FileInputStream(f) : null;
			}
			// Lists one folder level as sorted context paths, with a trailing slash on folders.
			// The dir argument is expected to end in a slash, so /WEB-INF/ gives
			// /WEB-INF/mashups/.
			case "getResourcePaths": {
				String dir = (String) args[0];
				File[] files = new File(webRoot, dir).listFiles();
				// listFiles gives null when the path is not a folder, and that null is passed on.
				if (files == null) {
					return null;
				}
				TreeSet<String> paths = new TreeSet<>();
				for (File f : files) {
					paths.add(dir + f.getName() + (f.isDirectory() ? "/" : ""));
				}
				return paths;
			}
			default: return null;
			}
		});
	}

	public static HttpSession session(ServletContext servletContext) {
		Map<String, Object> attributes = new HashMap<>();
		// A per-session id taken from the clock and prefixed with S.
		String id = "S" + System.nanoTime();
		return proxy(HttpSession.class, (name, args) -> {
			switch (name) {
			case "getAttribute": return attributes.get(args[0]);
			case "setAttribute": attributes.put((String) args[0], args[1]); return null;
			case "removeAttribute": attributes.remove(args[0]); return null;
			// Copies the names first, so callers may change attributes while walking them.
			case "getAttributeNames": return Collections.enumeration(new ArrayList<>(attributes.keySet()));
			case "getServletContext": return servletContext;
			case "getId": return id;
			// Only clears the attributes; the session stays usable afterwards.
			case "invalidate": attributes.clear(); return null;
			default: return null;
			}
		});
	}

	/** A GET or POST request to the given context-relative path; parameters as name, value pairs. */
	public static HttpServletRequest request(HttpSession session, String method, String path, String... parameters) {
		Map<String, String> params = new LinkedHashMap<>();
		for (int i = 0; i < parameters.length; i += 2) {
			params.put(parameters[i], parameters[i + 1]);
		}
		Map<String, Object> attributes = new HashMap<>();
		Map<String, String> headers = new HashMap<>();
		return proxy(HttpServletRequest.class, (name, args) -> {
			switch (name) {
			case "getParameter": return params.get(args[0]);
			case "getParameterMap": return params;
			case "getParameterNames": return Collections.enumeration(params.keySet());
			case "getAttribute": return attributes.get(args[0]);
			case "setAttribute": attributes.put((String) args[0], args[1]); return null;
			case "removeAttribute": attributes.remove(args[0]); return null;
			case "getAttributeNames": return Collections.enumeration(new ArrayList<>(attributes.keySet()));
			case "getHeader": return headers.get(args[0]);
			case "addHeader": headers.put((String) args[0], (String) args[1]); return null;
			case "getSession": return session;
			case "getServletContext": return session.getServletContext();
			case "getMethod": return method;
			case "getContextPath": return "/scui";
			case "getServletPath": return path;
			case "getRequestURI": return "/scui" + path;
			case "getRequestURL": return new StringBuffer("http://localhost/scui" + path);
			// No cookies are ever sent with these requests.
			case "getCookies": return null;
			case "getLocale": return java.util.Locale.US;
			default: return null;
			}
		});
	}

	/** A response whose status, headers, cookies and body can be read back through {@link Recorded}. */
	public static HttpServletResponse response() {
		Recorded recorded = new Recorded();
		PrintWriter writer = new PrintWriter(recorded.body, true);
		// Passing Recorded.class adds the Recorder interface, and its recorded method is answered
		// here.
		return proxy(HttpServletResponse.class, Recorded.class, (name, args) -> {
			switch (name) {
			case "recorded": return recorded;
			case "getWriter": return writer;
			case "setStatus":
			// Both store the code as the status; the message given to sendError is not kept.
			case "sendError": recorded.status = (Integer) args[0]; return null;
			case "setHeader":
			case "addHeader": recorded.headers.put((String) args[0], (String) args[1]); return null;
			case "setDateHeader":
			case "addDateHeader": recorded.headers.put((String) args[0], String.valueOf(args[1])); return null;
			case "setContentType": recorded.headers.put("Content-Type", (String) args[0]); return null;
			case "addCookie": recorded.cookies.add((Cookie) args[0]); return null;
			// A redirect shows up as a Location header with status 302.
			case "sendRedirect": recorded.headers.put("Location", (String) args[0]); recorded.status = 302; return null;
			case "encodeURL":
			// URLs are returned unchanged, so no session id is added to them.
			case "encodeRedirectURL": return args[0];
			default: return null;
			}
		});
	}

	public static Recorded recorded(HttpServletResponse response) {
		// Works only on responses made by response(); any other object fails the cast.
		return ((Recorder) response).recorded();
	}

	/** The framework context of a fresh request, as the filters build it. */
	public static SCUIContext uiContext(HttpServletRequest request) {
		// Each call builds a new response, so its recorded output cannot be reached from here.
		return SCUIContextHelper.getUIContext(request, response());
	}

	public interface Recorder {
		Recorded recorded();
	}

	public static final class Recorded {
		/**
		 * Stays 200 unless a status, an error or a redirect is set.
		 */
		public int status = 200;
		public final Map<String, String> headers = new HashMap<>();
		public final List<Cookie> cookies = new ArrayList<>();
		public final StringWriter body = new StringWriter();
	}

	interface Handler {
		Object handle(String method, Object[] args) throws Exception;
	}

	private static <T> T proxy(Class<T> type, Handler handler) {
		return proxy(type, null, handler);
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Class<?> extra, Handler handler) {
		// Any non-null extra adds Recorder, whatever class is passed.
		Class<?>[] types = extra == null ? new Class<?>[] { type } : new Class<?>[] { type, Recorder.class };
		return (T) Proxy.newProxyInstance(Fakes.class.getClassLoader(), types, (p, m, args) -> {
			// Methods with no arguments get null for args, so an empty array is used and handlers
			// never see null.
			Object[] a = args == null ? new Object[0] : args;
			switch (m.getName()) {
			// Identity semantics let the proxies serve as map keys and attribute values without
			// reaching the handler.
			case "hashCode": return System.identityHashCode(p);
			case "equals": return p == a[0];
			case "toString": return type.getSimpleName() + "@" + System.identityHashCode(p);
			default:
				Object result = handler.handle(m.getName(), a);
				// A null for a primitive return would fail to unbox, so boolean gets false, long
				// gets 0 and other primitives get an Integer 0. Void methods keep null.
				if (result == null && m.getReturnType().isPrimitive() && m.getReturnType() != void.class) {
					return m.getReturnType() == boolean.class ? Boolean.FALSE
							: m.getReturnType() == long.class ? Long.valueOf(0) : Integer.valueOf(0);
				}
				return result;
			}
		});
	}
}
