package com.obbenor.ui.web.framework.filters;

import com.ibm.sterling.G11N;
import com.obbenor.ui.logging.SCUILoggerHelper;
import com.obbenor.ui.web.framework.context.SCUIContext;
import com.obbenor.ui.web.framework.extensions.ISCUIOIDCAuth;
import com.obbenor.ui.web.framework.utils.SCUIContextHelper;
import com.obbenor.ui.web.framework.utils.SCUIUtils;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * Obtains the unique OIDC ID of the user and stores it in the request attribute OIDCUniqueID.
 */
public class SCUIOIDCFilter implements Filter {

	private static ISCUIOIDCAuth oOidcAuth=null;

	
	public SCUIOIDCFilter(){
		try{
			oOidcAuth = (ISCUIOIDCAuth)Class.forName ("com.obbenor.ui.web.platform.security.SCUIOIDCAuth").newInstance();
			oOidcAuth.init();
		} catch (Exception e) {
			oOidcAuth = null;
			e.printStackTrace();
		}

	}

	
	public void destroy() {
		
	}

	
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		Logger logger = SCUILoggerHelper.getLogger(SCUIAuthenticationFilter.class);
		if (!(request instanceof HttpServletRequest))
		{
			chain.doFilter(request, response);
			return;
		}
		
	if (oOidcAuth!=null)
  	{
			SCUIContext	uiContext;
			// If OIDC Auth is enabled
			//Handles the situations where user cookies are disabled
			uiContext = SCUIContextHelper.getUIContext((HttpServletRequest)request,(HttpServletResponse)response);
			uiContext = SCUIUtils.handleNoCookieSupport(uiContext);
			request = uiContext.getRequest();
			response = uiContext.getResponse();
			HashMap<String,String> oidcUniqueID = null;
			try{
					//Retrieve the unique ID of the user
					oidcUniqueID = oOidcAuth.getUniqueID((HttpServletRequest)request,(HttpServletResponse)response);
			        //Check for a valid ID
					if (oidcUniqueID!=null && oidcUniqueID.get("accessid")!=null && oidcUniqueID.get("uniqueSecurityName")!=null)
			        {
						//Store the unique ID in the request
			        	request.setAttribute("OIDCUniqueID", oidcUniqueID);
			        }
			}
			catch(Exception e)
			{
				logger.error(G11N.getString("resources/afc", "SCUIOIDCFilter: Error while obtaining OIDC Unique ID"), e);
			}
	  	}
		//Finally pass the control to next filter
		chain.doFilter(request, response);
	}

	
	public void init(FilterConfig filterConfig) throws ServletException {
		
	}

}
