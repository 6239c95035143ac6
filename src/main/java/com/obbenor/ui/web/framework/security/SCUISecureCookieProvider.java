/*
 * Binds a session to a per-session secret cookie on secure connections. setSecureCookie builds the
 * secret, sends it in a Set-Cookie header and stores the same string in the session under
 * "SCUI_COOKIE". A later validateCookie call compares the browser's "SCUI_COOKIE_NAME" cookie, or
 * a "SCUI_COOKIE" request parameter when no cookies arrive, against that stored value. A mismatch
 * invalidates the session. Non-HTTPS requests, requests without a security context and sessions
 * that hold no stored value all pass.
 */
package com.obbenor.ui.web.framework.security;

import com.obbenor.ui.logging.SCUILoggerHelper;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUISecureCookieProvider;
import com.obbenor.ui.web.framework.utils.SCUIUtils;

import java.security.SecureRandom;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionEvent;

import org.slf4j.Logger;

public class SCUISecureCookieProvider implements ISCUISecureCookieProvider {



		public void setSecureCookie(SCUIContext uiContext) {
			
			// With no security context no cookie is issued, matching validateCookie, which passes
			// such requests.
			if(uiContext.getSecurityContext() == null)
			{
				return;
			}
			 HttpServletResponse resp = uiContext.getWebContext().getResponse();
			 // The session id is concatenated with a random long, which may be negative. For
			 // example, id "ABC" and -42 give "ABC-42".
			 String cookieValue = uiContext.getSession().getId() + new SecureRandom().nextLong();
			 String contextPath = uiContext.getRequest().getContextPath();
			 // The header is written by hand so that the Secure and HttpOnly flags and the context
			 // path are set. Because of the Secure flag, browsers only return the cookie over
			 // HTTPS, which is why non-secure requests are not checked.
			 String cookie = "SCUI_COOKIE_NAME=" + cookieValue + "; path=" + contextPath +";Secure; HttpOnly";
			 resp.addHeader("Set-Cookie", cookie);
			 // The session copy is the reference value that validateCookie compares against.
			 uiContext.getSession().setAttribute("SCUI_COOKIE", cookieValue);
		}
		
		@Override
		public boolean validateCookie(SCUIContext uiContext) {
			
			Logger logger=  SCUILoggerHelper.getLogger(SCUISecureCookieProvider.class );
			HttpServletRequest request = uiContext.getRequest();
			
			// Plain HTTP requests and requests without a security context are accepted without any
			// check.
			if(!request.isSecure() || uiContext.getSecurityContext() == null)
			{
				if (logger.isDebugEnabled())
					logger.debug("SCUISecureCookieProvider: Valid Secure Cookie");
				return true;
			}
			
			boolean isValid = false;
			Cookie[] cookies = request.getCookies();
			String value = (String)uiContext.getSession().getAttribute("SCUI_COOKIE");
			
			// If setSecureCookie never ran for this session there is nothing to compare, so the
			// request is accepted.
			if (SCUIUtils.isVoid(value)) {
				if (logger.isDebugEnabled())
				{
					logger.debug("SCUISecureCookieProvider: Valid Secure Cookie");
				}	
				return true;
			}
			
			if(cookies == null || cookies.length == 0){	
				
				// When the request carries no cookies, the secret may instead arrive as a
				// "SCUI_COOKIE" request parameter.
				String scuiCookieFromURL = uiContext.getRequest().getParameter("SCUI_COOKIE");
				if(! SCUIUtils.isVoid(scuiCookieFromURL) && value.equals(scuiCookieFromURL))
				{
					if (logger.isDebugEnabled())
						logger.debug("SCUISecureCookieProvider: Valid Secure Cookie");
					return true;
				}
				else
				{
					isValid = false;			
					uiContext.getSession().invalidate();
					if (logger.isWarnEnabled())
						logger.warn("SCUISecureCookieProvider.: Secure Cookie does not exist in https request. Session invalidated. Exiting.");
					return isValid;
				}				
			}
			for (int i = 0; i < cookies.length; i++) {				
				
				// Cookies with other names are ignored, and a matching name with the wrong value
				// keeps the search going, so any one matching cookie is enough.
				if("SCUI_COOKIE_NAME".equals(cookies[i].getName())){
				
					if(value.equals(cookies[i].getValue())){
						isValid = true;
						if (logger.isDebugEnabled())
							logger.debug("SCUISecureCookieProvider: Valid Secure Cookie");
						return isValid;
					}											
					
				}				
			}	
			
			// No cookie matched, so the session is invalidated and false is returned.
			if(!isValid) {
				uiContext.getSession().invalidate();
				if (logger.isWarnEnabled())
					logger.warn("SCUISecureCookieProvider: Secure Cookie does not exist in https request. Session invalidated. Exiting.");
				return isValid;
			}
			
			if (logger.isDebugEnabled())
				logger.debug("SCUISecureCookieProvider: Valid Secure Cookie");
			return true;
		}
	

		
		public boolean isSecureConnection(SCUIContext uiContext){
			
			return uiContext.getRequest().isSecure();
			
		}

		@Override
		public void init() {
			
		}

		@Override
		public void sessionDestroyed(HttpSessionEvent sessionEvent) {
			
		}
}
