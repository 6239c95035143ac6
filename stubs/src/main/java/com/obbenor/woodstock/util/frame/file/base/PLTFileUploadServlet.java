// Stand-in for the application server framework's PLTFileUploadServlet (outside code not served by any registry).
package com.obbenor.woodstock.util.frame.file.base;

import com.obbenor.woodstock.util.frame.file.impl.PLTFileUploadProviderImpl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands each POST to the provider named by the init parameter provider-class (a subclass of
 * PLTFileUploadProviderImpl).
 */
public class PLTFileUploadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private PLTFileUploadProviderImpl provider;

	@Override
	public void init() throws ServletException {
		String className = getInitParameter("provider-class");
		try {
			provider = (PLTFileUploadProviderImpl) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ServletException("Cannot create upload provider " + className, e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		provider.processRequest(request, response);
	}
}
