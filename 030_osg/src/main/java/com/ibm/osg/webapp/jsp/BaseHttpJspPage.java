package com.ibm.osg.webapp.jsp;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * Base class of the translated JSP pages of a web application bundle. The page supplies
 * _jspService; init, service and destroy hand on to the page's jspInit, _jspService and jspDestroy.
 */
public abstract class BaseHttpJspPage extends HttpServlet implements HttpJspPage {

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		jspInit();
	}

	public void jspInit() {
	}

	public void jspDestroy() {
	}

	public void destroy() {
		jspDestroy();
	}

	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		_jspService(request, response);
	}

	public abstract void _jspService(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;
}
