package com.ibm.osg.webapp;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Abstract helper class for the activation of OSGi bundles for Web Applications.
 * This class takes care of registration and unregistration of the Web Application Service.
 * 
 * Subclasses supply the service through getWebApplicationService().
 * The service properties are loaded from the bundle resource WEB-INF/wab.properties, e.g.
 *
 * webapp.context=/your/context
 * webapp.exclude.defaults=true
 * webapp.api.version=1.0.0
 */
public abstract class AbstractWebApplicationActivator implements BundleActivator {
	protected BundleContext context;	
	protected ServiceRegistration registration;
	
	public void start(BundleContext context) throws Exception {
		// Stored before registering, because registration and property loading both read the
		// context.
		this.context = context;
		registration = registerWebApplicationService();
	}
	
	public void stop(BundleContext context) throws Exception {
		unregisterWebApplicationService();			
		this.context = null;
	}	
	
	/**
	 * Registered under the same name as WebApplicationService.WEBAPP_SERVICE. Any exception from
	 * the subclass or from reading the properties propagates out of start.
	 */
	protected ServiceRegistration registerWebApplicationService() throws Exception {		
		return context.registerService("com.ibm.osg.webapp.WebApplicationService",
				getWebApplicationService(),
				getWebApplicationProperties());		
	}

	protected void unregisterWebApplicationService() {
		registration.unregister();		
	}
	
	protected abstract WebApplicationService getWebApplicationService();
	
	protected Dictionary getWebApplicationProperties() throws Exception {
		InputStream in = null;
		Properties props = new Properties();
		try {
			URL resource = context.getBundle().getResource("/WEB-INF/wab.properties");
			// Without this resource the service is registered with an empty dictionary.
			if (resource != null) {
				in = new BufferedInputStream(resource.openStream());	
				props.load(in);
			}
		} finally {
			// A close failure is ignored so it cannot replace the load result or the load
			// exception.
			try {
			    if (in != null) in.close();
			} catch (IOException e) {}
		}

		return props;
	}

}
