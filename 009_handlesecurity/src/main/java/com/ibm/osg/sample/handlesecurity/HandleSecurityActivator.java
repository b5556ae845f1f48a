package com.ibm.osg.sample.handlesecurity;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * HandleSecurityActivator registers a HandleSecurity service as an
 * HttpContext, so HTTP Service implementations can use it to handle security.
 */
public class HandleSecurityActivator implements BundleActivator {

    /**
     * The class name for the HttpContext specification.
     */
    protected static final String pluginClazz = "org.osgi.service.http.HttpContext";

    /**
     * The property indicating that the HandleSecurity service is used as the
     * default HttpService authentication mechanism.
     */
    protected static final String pluginProperty = "com.ibm.osg.service.http.default.handleSecurity";

    /**
     * The registration of the service.
     */
    protected ServiceRegistration reg;

    /**
     * Register a HandleSecurity service.
     * 
     * @param context the bundle context for this bundle.
     */
    public void start(final BundleContext context) {
        Hashtable properties = new Hashtable(5);
        // The property only needs to be present; its value is empty.
        properties.put(pluginProperty, "");

        // The constructor opens the UserAdmin tracker before the service is registered.
        final HandleSecurity security = new HandleSecurity(context);
        reg = context.registerService(pluginClazz, security, properties);
    }

    /**
     * Unregister the HandleSecurity service.
     * 
     * @param context the bundle context for this bundle.
     */
    public void stop(final BundleContext context) {
        // reg is set only in start, so this relies on start having completed.
        reg.unregister();
    }

}
