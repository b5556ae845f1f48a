package com.ibm.osg.xmlparserapis;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Hands out SAXParserFactory proxies backed by the registered service, and detaches them when that
 * service unregisters or the bundle stops.
 */
public class SAXParserFactoryListener implements ServiceListener {

	static BundleContext context;
	// An invariant is that there is one and only one element in this table
	// for each ServiceReference ever seen by this, provided that the Enumeration over
	// its keys has not yet returned the one element.

	// Keyed by ServiceReference, contents are WeakLists.
	static Hashtable usedFactories;

	private static SAXParserFactoryListener spfl;

	private SAXParserFactoryListener(final BundleContext context) {
		// The context and the table are static, so creating the singleton rebinds both for every
		// later getSaxParserFactory call.
		SAXParserFactoryListener.context = context;
		usedFactories = new Hashtable();
	}

	public static SAXParserFactoryListener getSAXParserFactoryListener(BundleContext context) {
		if (spfl == null) {
			spfl = new SAXParserFactoryListener(context);
		}
		return spfl;
	}

	public void serviceChanged(ServiceEvent event) {
		int type = event.getType();
		ServiceReference ref = event.getServiceReference();
		switch (type) {
		// Only unregistration is acted on; all other event types are ignored.
		case ServiceEvent.UNREGISTERING:
			WeakList factories = (WeakList) usedFactories.get(ref);
			if (factories != null) {
				// Walks backwards so that removing a collected slot does not shift slots not yet
				// visited.
				for(int i = factories.size() - 1; i >= 0; i--) {
					SAXParserFactoryProxy sfp = (SAXParserFactoryProxy) factories.elementAt(i);
					if (sfp != null) {
						sfp.setSaxParserFactory(null);
					} else {
						factories.removeElementAt(i);
					}
				}
			}
			break;
		}
	}

	public void shutdown() {
		Enumeration factories = usedFactories.keys();
		while(factories.hasMoreElements()) {
			ServiceReference ref = (ServiceReference) factories.nextElement();
			WeakList factoryList = (WeakList) usedFactories.get(ref);
			for(int i = factoryList.size() - 1; i >= 0; i--) {
				SAXParserFactoryProxy sfp = (SAXParserFactoryProxy) factoryList.elementAt(i);
				if (sfp != null) {
					sfp.setSaxParserFactory(null);
				}
			}
			context.ungetService(ref);
		}
		factories = null;

		// With the context cleared, getSaxParserFactory returns null until a new listener is
		// created.
		context = null;
		spfl = null;
	}

	public static SAXParserFactory getSaxParserFactory() {
		if ((context != null) && (usedFactories != null)) {
			ServiceReference reference = context.getServiceReference(javax.xml.parsers.SAXParserFactory.class.getName());
			if (reference == null) {
				return null;
			}
			// If the service unregisters between these two calls, getService yields null and the
			// proxy fails on every method.
			SAXParserFactory trueSPF = (SAXParserFactory) context.getService(reference);
			SAXParserFactoryProxy newSpfp = new SAXParserFactoryProxy();
			newSpfp.setSaxParserFactory(trueSPF);

			synchronized (usedFactories) {
				WeakList referrers = (WeakList) usedFactories.get(reference);
				if (referrers == null) {
					referrers = new WeakList();
				} else if (trueSPF != null) {
					// The service is already held once for this reference; keep a single use count.
					context.ungetService(reference);
				}
				referrers.addElement(newSpfp);
				usedFactories.put(reference, referrers); // maintains invariant
			}
			return newSpfp;
		}
		return null;
	}
}
