/*
 * Stand-in for the default HttpContext of an OSGi HttpService implementation.
 */
package stubs.http;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;

/**
 * Lets every request through, finds resources in the registering bundle and leaves MIME types to
 * the server.
 */
public class DefaultHttpContext implements HttpContext {

	private Bundle bundle;

	DefaultHttpContext(Bundle bundle) {
		this.bundle = bundle;
	}

	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	public URL getResource(String name) {
		return bundle.getResource(name);
	}

	public String getMimeType(String name) {
		return null;
	}
}
