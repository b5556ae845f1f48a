/*
 * Stand-in for one servlet or resource registration of an OSGi HttpService implementation.
 */
package stubs.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;

/**
 * A servlet, or the resources under a name, at one alias. Each request first passes the
 * HttpContext's handleSecurity. A registration made without an HttpContext is guarded by the
 * registered HttpContext service that carries the default security property, if there is one,
 * and takes its resources from the registering bundle. The registration is also the servlet's
 * ServletConfig.
 */
public class Registration implements ServletConfig {

	String alias;

	private Servlet servlet;

	private String name;

	private Dictionary initparams;

	/** The HttpContext given at registration; null for none. */
	private HttpContext context;

	/** The HttpContext that resources and MIME types come from. */
	private HttpContext resources;

	private Registry registry;

	Registration(String alias, Servlet servlet, String name, Dictionary initparams,
			HttpContext context, HttpContext defaultContext, Registry registry) {
		this.alias = alias;
		this.servlet = servlet;
		this.name = name;
		this.initparams = initparams;
		this.context = context;
		this.resources = context == null ? defaultContext : context;
		this.registry = registry;
	}

	void init() throws ServletException {
		if (servlet != null)
			servlet.init(this);
	}

	void destroy() {
		if (servlet != null)
			servlet.destroy();
	}

	/**
	 * @param path the request path, which starts with the alias
	 */
	void handle(HttpServletRequest req, HttpServletResponse response, String path)
			throws ServletException, IOException {
		final String servletPath = alias.equals("/") ? "" : alias;
		final String pathInfo = path.length() > servletPath.length() ? path.substring(servletPath.length()) : null;
		HttpServletRequest request = new HttpServletRequestWrapper(req) {
			public String getServletPath() {
				return servletPath;
			}

			public String getPathInfo() {
				return pathInfo;
			}

			public String getPathTranslated() {
				return null;
			}
		};
		if (!handleSecurity(request, response))
			return;
		if (servlet == null)
			sendResource(request, response, pathInfo);
		else if (servlet instanceof SingleThreadModel) {
			synchronized (servlet) {
				servlet.service(request, response);
			}
		} else
			servlet.service(request, response);
	}

	private boolean handleSecurity(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		if (context != null)
			return context.handleSecurity(request, response);
		ServiceReference ref = registry.getDefaultSecurity();
		if (ref == null)
			return true;
		HttpContext security = (HttpContext) registry.bc.getService(ref);
		if (security == null)
			return true;
		try {
			return security.handleSecurity(request, response);
		} finally {
			registry.bc.ungetService(ref);
		}
	}

	/**
	 * Sends the resource that the path below the alias names below the registered name.
	 */
	private void sendResource(HttpServletRequest request, HttpServletResponse response,
			String pathInfo) throws IOException {
		String resource = name.equals("/") ? "" : name;
		if (pathInfo != null)
			resource += pathInfo;
		if (resource.length() == 0)
			resource = "/";
		URL url = resources.getResource(resource);
		if (url == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		URLConnection connection = url.openConnection();
		InputStream in = connection.getInputStream();
		try {
			String type = getServletContext().getMimeType(resource);
			if (type != null)
				response.setContentType(type);
			int length = connection.getContentLength();
			if (length >= 0)
				response.setContentLength(length);
			OutputStream out = response.getOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			in.close();
		}
	}

	public String getServletName() {
		return servlet == null ? alias : servlet.getClass().getName();
	}

	public ServletContext getServletContext() {
		return registry.getServletContext(resources);
	}

	public String getInitParameter(String key) {
		return initparams == null ? null : (String) initparams.get(key);
	}

	public Enumeration getInitParameterNames() {
		return (initparams == null ? new Hashtable() : initparams).keys();
	}
}
