package com.obbenor.ui.web.platform.filters;

import com.ibm.sterling.Utils;
import com.obbenor.ui.web.framework.utils.SCUIUtils;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCConfigurator;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Filter that adds no-cache headers to HTTP responses depending on the
 * extension of the requested URI and the caching configuration.
 * 
 */

public class SCUIHttpResponseCacheFilter implements Filter {

	private static YFCLogCategory logger = YFCLogCategory
			.instance(SCUIHttpResponseCacheFilter.class);

	private FilterConfig filterConfig = null;

	/**
	 * Empty defaults apply when the init parameters are absent.
	 */
	private String fileExtensionsToBeIgnoredForDisableCaching = "";
	private String fileExtensionsToBeNotCached = "";

	/**
	 * 
	 * Initialization
	 * 
	 * @param filterConfig
	 *            is the filter config parameters
	 * @throws ServletException
	 * 
	 */
	public void init(FilterConfig filterConfig) throws ServletException {

		this.filterConfig = filterConfig;

		if (filterConfig.getInitParameter(
				"fileExtensionsToBeIgnoredForDisableCaching") != null)
			fileExtensionsToBeIgnoredForDisableCaching = filterConfig
					.getInitParameter(
							"fileExtensionsToBeIgnoredForDisableCaching");
		if (filterConfig.getInitParameter(
				"fileExtensionsToBeNotCached") != null)
			fileExtensionsToBeNotCached = filterConfig
					.getInitParameter("fileExtensionsToBeNotCached");

	}

	/**
	 * 
	 * Actual filter logic, adds no-cache headers to the http response where
	 * configured and continues.
	 * 
	 * @param request
	 * @param response
	 * @param chain
	 * @throws IOException
	 * @throws ServletException
	 * 
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		if (logger.isTimerEnabled()) {
			logger.beginTimer("Http Response Cache Filter: doFilter");
		}

		final HttpServletResponse res = (HttpServletResponse) response;

		boolean excludeExtnPathForCaching = false;

		final String requestURI = ((HttpServletRequest) request)
				.getRequestURI();
		// The entries are not trimmed, so "js, css" keeps " css" with its leading space. An empty
		// entry, as an empty setting gives, matches nothing.
		final String[] extnPaths = fileExtensionsToBeIgnoredForDisableCaching
				.split(",");

		// The property is looked up on every request, not cached at init.
		final String disableCaching = getYfcProperty(
				"yfs.disable.webpages.caching");

		for (int i = 0; i < extnPaths.length; i++) {
			// This is a plain suffix match: an entry "js" also matches "/x/ajs".
			if (extnPaths[i].length() > 0 && requestURI.endsWith(extnPaths[i])) {
				excludeExtnPathForCaching = true;
				break;
			}
		}

		boolean anyExtnPathForNotCaching = false;
		// This guard keeps an empty setting from matching every URI through an empty entry.
		if (!SCUIUtils.isVoid(fileExtensionsToBeNotCached)) {
			final String[] extnPaths_NotCached = fileExtensionsToBeNotCached
					.split(",");
			for (int i = 0; i < extnPaths_NotCached.length; i++) {
				if (requestURI.endsWith(extnPaths_NotCached[i])) {
					anyExtnPathForNotCaching = true;
					break;
				}
			}
		}

		// A not-cached match always adds the headers, even when the extension is also in the
		// ignore list. The headers are set before the chain runs, so they are in place before
		// downstream output can commit the response.
		if ((!excludeExtnPathForCaching && Utils.isTrue(disableCaching))
				|| anyExtnPathForNotCaching) {

			// addHeader appends rather than replaces, so any earlier Cache-Control values remain.
			res.addHeader("Cache-Control", "no-cache,no-store");
			res.addHeader("Pragma", "no-cache");
		}
		try {
			chain.doFilter(request, response);
		} finally {
			if (logger.isTimerEnabled()) {
				logger.endTimer("Http Response Cache Filter:: doFilter");
			}
		}
	}

	/**
	 * Do nothing
	 * 
	 */
	public void destroy() {

	}

	private String getYfcProperty(String prop) {
		return YFCConfigurator.getInstance().getProperty(prop);
	}

}
