/*
 * Stand-in for the request dispatch of an OSGi HttpService implementation.
 */
package stubs.http;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.NamespaceException;

/**
 * The registrations of all bundles by alias. As the one servlet of the server it hands each
 * request to the registration whose alias is the longest that the request path starts with,
 * whole segments only: for "/a/b/c" it tries "/a/b/c", "/a/b", "/a", then "/".
 */
public class Registry extends HttpServlet {

	/** Marks the HttpContext service that guards the registrations made without a context. */
	static final String DEFAULT_SECURITY = "com.ibm.osg.service.http.default.handleSecurity";

	BundleContext bc;

	private Hashtable aliases = new Hashtable();

	/** One ServletContext per HttpContext, shared by the servlets registered with it. */
	private Hashtable servletContexts = new Hashtable();

	Registry(BundleContext bc) {
		this.bc = bc;
	}

	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String path = request.getPathInfo();
		if (path == null)
			path = "/";
		String alias = path;
		Registration registration;
		while ((registration = (Registration) aliases.get(alias)) == null && !alias.equals("/")) {
			int slash = alias.lastIndexOf('/');
			alias = slash <= 0 ? "/" : alias.substring(0, slash);
		}
		if (registration == null)
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		else
			registration.handle(request, response, path);
	}

	void register(Registration registration) throws ServletException, NamespaceException {
		String alias = registration.alias;
		if (alias == null || !alias.startsWith("/") || (alias.length() > 1 && alias.endsWith("/")))
			throw new IllegalArgumentException("alias " + alias);
		synchronized (aliases) {
			if (aliases.get(alias) != null)
				throw new NamespaceException("alias " + alias + " is already in use");
			aliases.put(alias, registration);
		}
		try {
			registration.init();
		} catch (ServletException e) {
			aliases.remove(alias);
			throw e;
		} catch (RuntimeException e) {
			aliases.remove(alias);
			throw e;
		}
	}

	void unregister(String alias) {
		Registration registration = (Registration) aliases.remove(alias);
		if (registration != null)
			registration.destroy();
	}

	/**
	 * @return the ServletContext of the servlets registered with this HttpContext: the server's
	 *         own, except that MIME types and resources come from the HttpContext first
	 */
	ServletContext getServletContext(HttpContext context) {
		synchronized (servletContexts) {
			ServletContext servletContext = (ServletContext) servletContexts.get(context);
			if (servletContext == null) {
				servletContext = (ServletContext) Proxy.newProxyInstance(
						ServletContext.class.getClassLoader(), new Class[] {ServletContext.class},
						new ContextHandler(getServletContext(), context));
				servletContexts.put(context, servletContext);
			}
			return servletContext;
		}
	}

	/**
	 * @return the registered HttpContext service carrying the default security property, or null
	 */
	ServiceReference getDefaultSecurity() {
		try {
			ServiceReference[] refs = bc.getServiceReferences("org.osgi.service.http.HttpContext",
					"(" + DEFAULT_SECURITY + "=*)");
			return refs == null ? null : refs[0];
		} catch (InvalidSyntaxException e) {
			return null;
		}
	}
}
