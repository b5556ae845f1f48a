package com.ibm.osg.sample.simpledriverlocator;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The DriverLocator is registered only while a tracked SAXParserFactory exists, since the driver
 * table is parsed with it.
 */
public class SimpleDriverLocatorActivator implements BundleActivator, ServiceTrackerCustomizer {
    protected static final String driverLocatorClazz = "org.osgi.service.device.DriverLocator";
    protected static final String saxFactoryClazz = "javax.xml.parsers.SAXParserFactory";
	private ServiceRegistration registration;
    private ServiceTracker parserTracker;
    private BundleContext context;
    private boolean driverLocatorRegistered = false;
    private SAXParserFactory parserFactory;
    private Object lock = new Object();

	public void start(BundleContext bc) throws Exception {
        context = bc;

        parserTracker = new ServiceTracker(bc, saxFactoryClazz, this);
        parserTracker.open();
	}

	public void stop(BundleContext bc) throws Exception {
		parserTracker.close();
	}

    public Object addingService(ServiceReference sr)
    {
        // Returning the factory keeps the service tracked even when it is not the one backing the
        // locator, so it can take over later.
        SAXParserFactory pFactory = (SAXParserFactory)context.getService(sr);
        synchronized (this.lock)
        {
            //only want to register the DriverLocator if the SAXParserFactory is present
            //since the SAXParserFactory exists, we should be ok, but for this
            //sample, make sure that somebody else hasn't already done this.

            if (driverLocatorRegistered == false)
            {
                parserFactory = pFactory;

                registerDriverLocator();
            }
        }

        return pFactory;
    }

    public void modifiedService(ServiceReference sr, Object obj)
    {
    }

    public void removedService(ServiceReference sr, Object obj)
    {
        SAXParserFactory pFactory = (SAXParserFactory)obj;

        //was this service being used for the DriverLocator?
        if ((driverLocatorRegistered == true) && (pFactory == parserFactory))
        {
            synchronized (this.lock)
            {
                //remove the DriverLocator service
                registration.unregister();
                driverLocatorRegistered = false;

                //see if we have a SAXParserFactory available to use for the DriverLocator
                //that we are about to register

                Object[] services = parserTracker.getServices();
                // Any remaining tracked factory takes over; with none, the locator stays
                // unregistered until addingService sees a new factory.
                if ((services != null) && (services.length > 0))
                {
                    parserFactory = (SAXParserFactory)services[0];

                    registerDriverLocator();
                }
            }
        }

        context.ungetService(sr);
    }

    private void registerDriverLocator()
    {
        // Each registration builds a new locator, which re-reads the driver table with the current
        // factory.
        final SimpleDriverLocator driverLocator = new SimpleDriverLocator(parserFactory);

        registration = (ServiceRegistration)AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                return context.registerService(driverLocatorClazz, driverLocator, null);
            }
        });
        // This flag keeps addingService from registering a second locator while one is registered.
        driverLocatorRegistered = true;
    }
}
