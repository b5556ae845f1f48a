/*
 * Routes each request to one of four pages: a pricing JSP when the URL carries a query string,
 * otherwise a static selection form, with Windows CE variants of each chosen from the User-Agent
 * header. init must run first because doGet forwards through the context it stores.
 */
package com.ibm.osg.sample.pizza;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Pizza extends HttpServlet {
	
	ServletContext servletContext;
	RequestDispatcher requestDispatcher;
	
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		boolean pocketpc = false;
		RequestDispatcher requestDispatcher;
		// A missing User-Agent header leaves pocketpc false, so the desktop pages are served.
		String userAgent = req.getHeader("user-agent");
		if((userAgent != null) && (userAgent.indexOf("Windows CE") > 0))
			pocketpc = true;
		String queryString = req.getQueryString();
		// are there any parameters in the URL?  If so, we want to pass this request to get the pizza price
		if(queryString != null && !queryString.equals("")){
			if(pocketpc) requestDispatcher = servletContext.getRequestDispatcher("/PizzaPricingCE.jsp");
			else requestDispatcher = servletContext.getRequestDispatcher("/PizzaPricing.jsp");
		} else {
			if(pocketpc) requestDispatcher = servletContext.getRequestDispatcher("/PizzaSelectionCE.html");
			else requestDispatcher = servletContext.getRequestDispatcher("/PizzaSelection.html");
		}
		requestDispatcher.forward(req, res);
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// POST uses the same routing, which looks only at the URL query string, so a POST whose
		// fields are all in the body goes to the selection page.
		doGet(req, res);
	}
	
	public void init() throws ServletException {
		super.init();
		servletContext = getServletContext();
	}
}
