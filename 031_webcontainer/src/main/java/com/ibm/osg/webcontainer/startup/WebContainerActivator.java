/*
 * Starts a WebContainer once a SAX parser factory service appears, and keeps it bound to one
 * factory. Bundle start opens a tracker on SAXParserFactory services with this object as its
 * customizer. The first factory added builds, initializes and starts the container; later
 * factories are only tracked. When the factory in use is removed, the container is stopped and
 * rebuilt on another tracked factory if one remains. The shared lock guards the container and the
 * current factory across tracker callbacks.
 */
package com.ibm.osg.webcontainer.startup;

import com.ibm.osg.webcontainer.logger.SMFLogger;
import com.ibm.osg.webcontainer.realm.UserAdminRealm;

import javax.xml.parsers.SAXParserFactory;

import org.apache.catalina.LifecycleException;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class WebContainerActivator implements BundleActivator, ServiceTrackerCustomizer {
	
    protected static final String saxFactoryClazz = "javax.xml.parsers.SAXParserFactory";
    private ServiceTracker parserTracker;
    private BundleContext context;
    private SAXParserFactory currentParserFactory = null;
    private Object lock = new Object();
    private WebContainer webContainer;

    public WebContainerActivator() {
    }


    public void start(BundleContext bc) throws Exception {
	context  = bc;
	parserTracker = new ServiceTracker(bc, saxFactoryClazz, this);
	parserTracker.open();
    }
    
    public void stop(BundleContext context) throws Exception {
	parserTracker.close();
    }

    public Object addingService(ServiceReference reference) {
	SAXParserFactory parserFactory = 
	    (SAXParserFactory)context.getService(reference);
	synchronized (lock){
	    // Only the first factory starts a container; later ones stay with the tracker as spares
	    // for when the current one is removed.
	    if (webContainer == null){
		currentParserFactory = parserFactory;
		webContainer = new WebContainer(currentParserFactory, context, 
						new SMFLogger(context), 
						new UserAdminRealm(context));
		webContainer.init();
		try{
		    webContainer.start();
		}
		catch (LifecycleException lxe){
		    System.err.println("start: "+lxe.toString());
		    lxe.printStackTrace();
		}
	    }
	}
	// Returning the factory makes the tracker keep it and pass it back to removedService as o.
	return parserFactory;
    }
    
    public void modifiedService(ServiceReference reference, Object o)  {
    }
    
    public void removedService(ServiceReference reference, Object o){
	
	// only care about the service when using it
	if ((SAXParserFactory)o == currentParserFactory){
	    synchronized (lock){
		currentParserFactory = null;
		try{
		    if (webContainer != null){
			webContainer.stop();
			webContainer = null;
		    }
		    // Takes the first remaining tracked factory, if any, to rebuild the container on; a
		    // LifecycleException from stop or start is only printed.
		    Object[] tmpParserFactories = parserTracker.getServices();
		    if (tmpParserFactories != null && tmpParserFactories.length > 0){
			currentParserFactory = (SAXParserFactory)tmpParserFactories[0];
			webContainer = new WebContainer(currentParserFactory, context, 
							new SMFLogger(context), 
							new UserAdminRealm(context));
			webContainer.init();
			webContainer.start();
		    }
		}
		catch (LifecycleException lxe){
		    System.err.println("stop: "+lxe.toString());
		    lxe.printStackTrace();
		}
	    }
	}
	context.ungetService(reference);
    }
}
