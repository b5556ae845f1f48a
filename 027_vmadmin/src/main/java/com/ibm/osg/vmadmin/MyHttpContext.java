package com.ibm.osg.vmadmin;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

/**
 * The context of the /RemoteVmAdmin servlet: every request is served, and there are no
 * resources.
 */
public class MyHttpContext implements HttpContext {

	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	public URL getResource(String name) {
		return null;
	}

	public String getMimeType(String name) {
		return null;
	}
}
