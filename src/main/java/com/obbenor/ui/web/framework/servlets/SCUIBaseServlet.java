/*
 * Base servlet that sends GET and POST alike to processRequest, which each subclass implements.
 * The container picks doGet or doPost by HTTP method, and other methods keep HttpServlet's
 * handling.
 */
package com.obbenor.ui.web.framework.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the framework servlets: GET and POST both go to processRequest.
 */
public abstract class SCUIBaseServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Any ServletException or IOException it throws passes to the container unchanged.
	 */
	public abstract void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}
}
