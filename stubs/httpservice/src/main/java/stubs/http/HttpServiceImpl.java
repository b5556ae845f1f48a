/*
 * Stand-in for the HttpService object an OSGi HttpService implementation hands to each bundle.
 */
package stubs.http;

import java.util.Dictionary;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * The HttpService of one bundle: the aliases it has registered.
 */
public class HttpServiceImpl implements HttpService {

	private Bundle bundle;

	private Registry registry;

	private HttpContext defaultContext;

	private Vector aliases = new Vector();

	HttpServiceImpl(Bundle bundle, Registry registry) {
		this.bundle = bundle;
		this.registry = registry;
		defaultContext = createDefaultHttpContext();
	}

	public void registerServlet(String alias, Servlet servlet, Dictionary initparams,
			HttpContext context) throws ServletException, NamespaceException {
		if (servlet == null)
			throw new IllegalArgumentException("servlet is null");
		register(new Registration(alias, servlet, null, initparams, context, defaultContext, registry));
	}

	public void registerResources(String alias, String name, HttpContext context)
			throws NamespaceException {
		if (name == null || (name.length() > 1 && name.endsWith("/")))
			throw new IllegalArgumentException("resource name " + name);
		try {
			register(new Registration(alias, null, name, null, context, defaultContext, registry));
		} catch (ServletException e) {
			// only a servlet's init throws it
		}
	}

	private synchronized void register(Registration registration) throws ServletException,
			NamespaceException {
		registry.register(registration);
		aliases.addElement(registration.alias);
	}

	/**
	 * An alias that this bundle has not registered is passed over.
	 */
	public synchronized void unregister(String alias) {
		if (aliases.removeElement(alias))
			registry.unregister(alias);
	}

	public HttpContext createDefaultHttpContext() {
		return new DefaultHttpContext(bundle);
	}

	synchronized void unregisterAll() {
		while (aliases.size() > 0)
			unregister((String) aliases.lastElement());
	}
}
