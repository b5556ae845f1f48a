/*
 * Stand-in for an OSGi HttpService implementation (outside code that no folder of the project
 * provides). It hands on to an embedded Jetty server on localhost, at the port of the framework
 * property org.osgi.service.http.port (8080 when unset).
 */
package stubs.http;

import java.util.Hashtable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Starts the server, whose one servlet hands each request to the registration of its alias, and
 * registers the HttpService, as a service factory so that each bundle's registrations go when the
 * bundle lets go of the service. The service carries the port the server listens on.
 */
public class HttpActivator implements BundleActivator, ServiceFactory {

	static final String PORT = "org.osgi.service.http.port";

	private Server server;

	private Registry registry;

	public void start(BundleContext bc) throws Exception {
		String port = bc.getProperty(PORT);
		registry = new Registry(bc);
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(port == null ? 8080 : Integer.parseInt(port.trim()));
		server.addConnector(connector);
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.setContextPath("/");
		handler.addServlet(new ServletHolder(registry), "/*");
		server.setHandler(handler);
		server.start();

		Hashtable properties = new Hashtable();
		properties.put(PORT, new Integer(connector.getLocalPort()));
		bc.registerService("org.osgi.service.http.HttpService", this, properties);
	}

	public void stop(BundleContext bc) throws Exception {
		server.stop();
	}

	public Object getService(Bundle bundle, ServiceRegistration registration) {
		return new HttpServiceImpl(bundle, registry);
	}

	public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
		((HttpServiceImpl) service).unregisterAll();
	}
}
