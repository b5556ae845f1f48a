package com.ibm.osg.sample.pizza;

import com.ibm.osg.util.LogTracker;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Export the Pizza servlet
 *
 * This class will export a servlet using a Web Bundle.
 * This Web Bundle implements a BundleActivator.  When its <em>start</em> method is called, it starts the Pizza
 * servlet.
 *
 */
public class PizzaBundle implements BundleActivator, ServiceTrackerCustomizer {

	/**
	 * The BundleContext for this PizzaBundle.
	 */
	protected BundleContext context;

	/**
	 * The tracker for a LogService.
	 *
	 *@see LogTracker
	 */
	protected LogTracker log;

	/**
	 * The ServiceTracker for the HttpService.
	 */
	protected ServiceTracker tracker;

	/**
	 * The HttpContext for the Pizza servlet.
	 */
	protected HttpContext httpContext;

	/**
	 * The URI for the Pizza servlet.
	 */
	protected String servletURI = "/pizza";

	/**
	 * The URI for Pizza servlet images.
	 */
	protected String imagesURI = "/images";

	/**
	 * Called when this bundle is started so the Framework can perform the
	 * bundle-specific activities necessary to start this bundle. This method
	 * is called when a bundle is started.
	 *
	 * This will launch the potential use of the Pizza servlet.  This method will attempt to start the
	 * tracking of the HttpService.
	 *
	 *@param context The execution context of the bundle being started.
	 *@exception Exception If this method throws an exception,
	 *this bundle is marked as stopped and the Framework will remove this
	 *bundle's listeners, unregister all services registered by this bundle, and
	 *release all services used by this bundle.
	 */
	public void start(final BundleContext context) throws Exception {
		this.context = context;

		httpContext = new HttpContext() {
			/**
			 * This method is responsible both for authentication and
			 * authorization. It is called first when a request comes in for
			 * processing. If this method returns <code>true</code> indicating
			 * authentication and authorization, processing for the request will
			 * proceed. If it returns <code>false</code> indicating the request
			 * is not authenticated/authorized controlled by this HttpContext,
			 * an error will be returned to the client. In the case where it
			 * returns <code>false</code> and it has already set the response,
			 * then that will be returned back to the client. This can be used
			 * to provide alternate authentication/authorization schemes such as
			 * redirecting to a login screen.
			 *
			 * This HttpContext implementation will authorize access to all
			 * resources.
			 *
			 *@param request The request to be authenticated.
			 *@param response The response that may have data already set.
			 *@return <code>true</code> if the request has been authenticated
			 *and <code>false</code> if it has not authenticated.
			 */
			public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
				// Every request to the servlet and the images is allowed through.
				return true;
			}

			/**
			 * Get a resource to be returned to the client. The name given will
			 * be relative to the HttpService implementing this HttpContext. If
			 * <code>null</code> is returned, then the request for the resource
			 * will fail. The resource is looked up through
			 * <code>getClass().getResource(name)</code> inside a privileged block.
			 * <p>
			 * For example, if the alias was <code>/images</code> and the
			 * request was <code>/images/main.gif</code>, then the name
			 * passed will be <code>/main.gif</code>.
			 *
			 *@param name The name of the resource being requested.
			 *@return The URL to the named resource or <code>null</code>.
			 */
			public URL getResource(final String name) {
				return (URL) AccessController.doPrivileged(new PrivilegedAction() {
					public Object run() {
						String resourceName = name;
						// A leading '/' makes Class.getResource look from the root of the class
						// path instead of from this class's package.
						if (resourceName.charAt(0) != '/') resourceName = "/".concat(resourceName);
						return getClass().getResource(resourceName);
					}
				});
			}

			/**
			 * Return the MIME type for the named resource.
			 *
			 *@param name The name of the resource being requested.
			 *@return The MIME type of the named resource or <code>null</code>.
			 */
			public String getMimeType(String name) {
				// Returning null leaves it to the HttpService to determine the MIME type.
				return null;
			}
		};

		// initialize the LogTracker to use System.err
		log = new LogTracker(context, System.err);
		// now retrieve the instance of the HttpService object
		tracker = new ServiceTracker(context, HttpService.class.getName(), this);
		// open() can call addingService at once for an HttpService already registered, which uses
		// log and httpContext, so both are set up before it.
		tracker.open();
	}

	/**
	 * called when this bundle is stopped so the Framework can perform the
	 * bundle-specific activities necessary to stop the bundle. In general, this
	 * method should undo the work that the <code>BundleActivator.start</code>
	 * method started. There should be no active threads that were started by
	 * this bundle when this bundle returns. A stopped bundle must not call any
	 * Framework objects. This method must complete and return to its caller in
	 * a timely manner.
	 *
	 *<p>
	 * This will stop the launching of the Pizza servlet and the shut down of the
	 * tracker.
	 *
	 *@param context The execution context of the bundle being stopped.
	 *@exception Exception If this method throws an exception, the
	 *bundle is still marked as stopped, and the Framework will remove the
	 *bundle's listeners, unregister all services registered by the bundle, and
	 *release all services used by the bundle.
	 */
	public void stop(BundleContext context) throws Exception {
		// shutdown the trackers
		tracker.close();
		// The HttpService tracker is closed first so that removedService can still log through
		// log.
		log.close();
	}

	/**
	 * Part of the ServiceTrackerCustomizer interface. An instance of this class
	 * should be on the tracker specified to indicate a new <code>HttpService</code>
	 * is available. An instance of that object should then be able to be
	 * launched.
	 *
	 *@param sr The service we're interested in.
	 *@return The <code>HttpService</code> instance that we found after
	 *registering the Pizza servlet.
	 */
	public Object addingService(ServiceReference sr) {
		// get the service and register the Servlet

		HttpService httpService = (HttpService) context.getService(sr);
		if (httpService != null) {
			// The message is taken from the catalog for the JVM default locale.
			Msg catalog = new Msg();
			try {
				// register our servlet on the passed in URI
				httpService.registerServlet(servletURI, new Pizza(), null, httpContext);
				// Alias "/pizza/images" maps to the internal name "/images". A request for
				// /pizza/images/pizza.png loads /images/pizza.png, matching the image link the
				// servlet prints.
				httpService.registerResources(servletURI + imagesURI, imagesURI, httpContext);

				log.log(LogService.LOG_INFO, catalog.getString("Pizza_Servlet_registered_4"));
			} catch (ServletException se) {
				// This is an example of how to interpret the ServletException
				// If the ServletException has a root cause, print the exception stack
				// trace of the root cause; otherwise print the exception stack trace
				Throwable exception = se.getRootCause();
				// Without a root cause, the ServletException itself is logged.
				if (exception == null)
					exception = se;
				log.log(LogService.LOG_ERROR, "registerServlet ServletException", exception);
				// Returning null keeps the tracker from tracking this service, so removedService
				// is never called for it and the service is released here.
				context.ungetService(sr);
				httpService = null;
			} catch (NamespaceException nse) {
				// This is an example of how to interpret the NamespaceException
				// If the NamespaceException has a cause, then print the exception stack
				// trace of the cause; otherwise print the exception stack trace
				Throwable exception = nse.getException();
				if (exception == null)
					exception = nse;
				log.log(LogService.LOG_ERROR, "registerServlet NamespaceException", exception);
				context.ungetService(sr);
				httpService = null;
			}
		}
		// A non-null return makes the tracker keep this service and pass it to removedService
		// later.
		return httpService;
	}

	/**
	 * This is not used.
	 */
	public void modifiedService(ServiceReference sr, Object service) {}

	/**
	 * Part of the ServiceTrackerCustomizer interface. Remove the Pizza
	 * servlet registration when the <code>HttpService</code> goes away.
	 *@param sr The reference to the service being removed.
	 *@param service The HttpService instance that we are to remove.
	 */
	public void removedService(ServiceReference sr, Object service) {
		// get the service and unregister ourself from our URI
		HttpService httpService = (HttpService) service;
		// Both aliases registered in addingService are removed, and the service obtained there is
		// released.
		httpService.unregister(servletURI);
		httpService.unregister(servletURI + imagesURI);
		context.ungetService(sr);

		Msg catalog = new Msg();
		log.log(LogService.LOG_INFO, catalog.getString("Pizza_Servlet_unregistered_7"));
	}
}
