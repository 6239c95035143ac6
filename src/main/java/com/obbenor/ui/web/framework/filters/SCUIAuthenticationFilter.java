/*
 * Checks each HTTP request for authentication and then lets it through, forwards it or redirects
 * it. Non-HTTP requests, and requests whose yrc-loginid header matches the session user's login
 * ID, go straight down the chain. Any other request gets its context adjusted for clients without
 * cookies and is then passed to SCUIAuthenticationHelper.processAuthentication. A failed check
 * forwards to a login target. A passed check that carries a forward URL redirects or forwards
 * there. A passed check without one continues the chain.
 */
package com.obbenor.ui.web.framework.filters;

import com.ibm.sterling.G11N;
import com.obbenor.ui.logging.SCUILoggerHelper;
import com.obbenor.ui.web.framework.SCUIException;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.context.SCUISecurityContext;
import com.obbenor.ui.web.framework.helpers.SCUIAuthenticationHelper;
import com.obbenor.ui.web.framework.security.SCUISecurityResponse;
import com.obbenor.ui.web.framework.utils.SCUIContextHelper;
import com.obbenor.ui.web.framework.utils.SCUIUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * Authenticates requests and forwards or redirects them according to the security response.
 */
public class SCUIAuthenticationFilter implements Filter {

	public void destroy() {

	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		Logger logger = SCUILoggerHelper.getLogger(SCUIAuthenticationFilter.class);
		
		if (!(request instanceof HttpServletRequest))
		{
			chain.doFilter(request, response);
			return;
		}
		
		// a request carrying the yrc-loginid header passes on only for the user logged in to its session
		SCUISecurityContext sessionUser = SCUIContextHelper.getUIContext((HttpServletRequest)request,(HttpServletResponse)response).getSecurityContext();
		if (sessionUser != null && sessionUser.getLoginId().equals(((HttpServletRequest) request).getHeader("yrc-loginid"))) {
			chain.doFilter(request, response);
			return;
		}

		SCUIContext	uiContext = SCUIContextHelper.getUIContext((HttpServletRequest)request,(HttpServletResponse)response);
		//Handles the situations where user cookies are disabled
		uiContext = SCUIUtils.handleNoCookieSupport(uiContext);
		// From here on, every forward, redirect and chain call uses the request and response taken
		// from the adjusted context, not the objects the filter was given.
		request = uiContext.getRequest();
		response = uiContext.getResponse();
		
		SCUISecurityResponse securityResp = SCUIAuthenticationHelper.processAuthentication(uiContext);
		
		if(!securityResp.getReturnStatus()){
			//requests carrying the YFC-MethodName header are not forwarded to the login page
			if((((HttpServletRequest) request).getHeader("YFC-MethodName") != null)){
				// The filter returns without forwarding or writing anything, so the response is
				// left as the container holds it.
				return;
			}
			// This check runs before the ngSMA branch, so even requests that go to the fixed login
			// page must have a forward URL.
			if(securityResp.getForwardURL() == null){
				if(logger.isErrorEnabled()){
					logger.error(G11N.getString("resources/afc", "SCUIAuthenticationFilter: ForwardURL is mandatory in SCUISecurityResponse when authentication fails."));
				}
				throw new SCUIException("ForwardURL is mandatory in SCUISecurityResponse when authentication fails.");
			}
			// For example, ?ngSMA=TRUE or a URL ending in /sma/nghome.do is sent to the fixed
			// login JSP, and the security response's forward URL is ignored.
			if("true".equalsIgnoreCase( request.getParameter("ngSMA")) || ((HttpServletRequest) request).getRequestURL().indexOf("nghome.do")!= (-1))
			{
				RequestDispatcher dispatcher=request.getRequestDispatcher("/sma/ng/console/login.jsp");
				dispatcher.forward(request,response);
				return;
			}

			// The dispatcher path is used as given, relative to the context, unlike the redirects
			// below, which prefix the context path.
			RequestDispatcher dispatcher=request.getRequestDispatcher(securityResp.getForwardURL());
			dispatcher.forward(request,response);
			return;
		} else {
			if(securityResp!=null && securityResp.getForwardURL()!=null){

				String clientType=uiContext.getRequest().getParameter("scclienttype");
				// These clients are forwarded on the server with UTF-8 encoding instead of being
				// redirected.
				if("iphone".equalsIgnoreCase(clientType)){
					RequestDispatcher dispatcher=request.getRequestDispatcher(securityResp.getForwardURL());
					response.setCharacterEncoding("UTF-8");
					dispatcher.forward((HttpServletRequest)request,(HttpServletResponse)response);
					return;
				}

				if("true".equalsIgnoreCase( request.getParameter("ngSMA")))
				{
					((HttpServletResponse)response).sendRedirect(((HttpServletRequest) request).getContextPath()+"/sma/nghome.do");
					return;
				}

				((HttpServletResponse)response).sendRedirect(((HttpServletRequest) request).getContextPath()+securityResp.getForwardURL());
				return;
			} else {
				// Passed authentication with no forward URL is the only case that lets the request
				// go on down the chain.
				chain.doFilter(request, response);
			}
		}


	}

	public void init(FilterConfig filterConfig) throws ServletException {

	}

}
