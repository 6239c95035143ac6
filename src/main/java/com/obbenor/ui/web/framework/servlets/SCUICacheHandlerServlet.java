/*
 * Serves resources under /cache/ URLs and applies a cache policy chosen from the path. The prefix
 * "/cache/a" means cache for a long time, "/cache/n" means never cache, and anything else is
 * normal. processRequest adds the matching response headers, strips the cache prefix and includes
 * the real resource. getLastModified reports a time that matches the same policy for conditional
 * requests.
 */
package com.obbenor.ui.web.framework.servlets;

import com.obbenor.ui.web.framework.utils.SCUIUtils;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SCUICacheHandlerServlet extends SCUIBaseServlet {

	private static final long serialVersionUID = -8126375171775406009L;

	/**
	 * HEAD requests get an empty response, since the resource is only written in processRequest.
	 */
	@Override
	protected void doHead(HttpServletRequest req, HttpServletResponse resp) {
		// override this so we don't send back the actual file for the head
		// request
	}

	private String getCacheStrategy(HttpServletRequest request) {
		String url = request.getRequestURI();
		// The context path is removed before the prefix test, so "/app/cache/a17/x.js" is tested
		// as "/cache/a17/x.js".
		url = url.replaceFirst(request.getContextPath(), "");
		if (url.startsWith("/cache/a"))
			return "always";
		if (url.startsWith("/cache/n"))
			return "never";
		return "normal";
	}

	@Override
	protected long getLastModified(HttpServletRequest request) {
		String cacheStrategy = getCacheStrategy(request);
		long retVal;
		if ("always".equals(cacheStrategy)) {
			// Cached resources report the server start time, so conditional requests only see a
			// change after a restart.
			retVal = SCUIUtils.getServerStartTime(request.getSession()
					.getServletContext());
		} else if ("never".equals(cacheStrategy)) {
			// Never-cached resources report the current time, so they always count as modified.
			retVal = System.currentTimeMillis();
		} else {
			retVal = super.getLastModified(request);
		}
		return retVal;
	}

	@Override
	public void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String query;
		String contextPath = request.getContextPath();
		query = request.getQueryString();
		String url = request.getRequestURI();
		url = url.replaceFirst(contextPath, "");
		String cacheStrategy = getCacheStrategy(request);
		if ("always".equals(cacheStrategy)) {
			// The fixed far-future Expires date backs up the 315360000-second max-age.
			response.addHeader("Expires", "Tue, 05 Apr 2050 03:30:00 GMT");
			// expiry period is 10 years in sec
			response.addHeader("Cache-Control",
					"max-age=315360000, smax-age=315360000");
		}
		if ("never".equals(cacheStrategy)) {
			response.addHeader("Cache-Control",
					"no-store, no-cache, must-revalidate, proxy-revalidate, max-age=0, smax-age=0");
			// addHeader appends a second Cache-Control header rather than replacing the first one.
			response.addHeader("Cache-Control", "post-check=0, pre-check=0");
			response.addHeader("Pragma", "no-cache");
			response.addHeader("Expires", "Mon, 05 Apr 1982 03:30:00 GMT");
		}
		// Removes the cache segment together with its digits. For example, "/cache/a17/js/x.js"
		// becomes "js/x.js", and the next line makes it "/js/x.js".
		url = url.replaceFirst("^/cache/[a,n][0-9]*/", "");
		url = "/" + url;
		if (!SCUIUtils.isVoid(query)) {
			url = url + "?" + query;
		}
		RequestDispatcher dispatcher = request.getRequestDispatcher(url);
		// include writes the target resource into this response, which keeps the cache headers set
		// above.
		dispatcher.include(request, response);

	}

}
