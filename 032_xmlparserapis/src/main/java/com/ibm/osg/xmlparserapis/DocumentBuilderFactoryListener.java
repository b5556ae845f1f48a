/*
 * Hands out DocumentBuilderFactory proxies backed by the registered service and revokes them when
 * that service goes away. getDocumentBuilderFactory looks up the service, wraps it in a new proxy
 * and records the proxy weakly under its ServiceReference in usedFactories. serviceChanged clears
 * the proxies of a reference on UNREGISTERING, and shutdown clears every recorded proxy and
 * releases each reference. The context and table are static and set by the one instance the
 * factory method creates, so the static getter returns null until that instance exists and after
 * shutdown.
 */
package com.ibm.osg.xmlparserapis;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class DocumentBuilderFactoryListener implements ServiceListener {

	static BundleContext context;
	// An invariant is that there is one and only one element in this table
	// for each ServiceReference ever seen by this, provided that the Enumeration over
	// its keys has not yet returned the one element.

	// Keyed by ServiceReference, contents are WeakLists.
	static Hashtable usedFactories;

	/**
	 * Set to null by shutdown, so a later call to the factory method builds a new instance with a
	 * fresh, empty table.
	 */
	private static DocumentBuilderFactoryListener dbfl;

	private DocumentBuilderFactoryListener(final BundleContext context) {
		DocumentBuilderFactoryListener.context = context;
		usedFactories = new Hashtable();
	}

	public static DocumentBuilderFactoryListener getDocumentBuilderFactoryListener(BundleContext context) {
		if (dbfl == null) {
			dbfl = new DocumentBuilderFactoryListener(context);
		}
		return dbfl;
	}

	public void serviceChanged(ServiceEvent event) {
		int type = event.getType();
		ServiceReference ref = event.getServiceReference();
		switch (type) {
		case ServiceEvent.UNREGISTERING:
			WeakList factories = (WeakList) usedFactories.get(ref);
			if (factories != null) {
				// Walks from the end so that removing a collected slot does not shift the indices
				// still to be visited.
				for(int i = factories.size() - 1; i >= 0; i--) {
					DocumentBuilderFactoryProxy dbf = (DocumentBuilderFactoryProxy) factories.elementAt(i);
					if (dbf != null) {
						dbf.setDocumentBuilderFactory(null);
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
				DocumentBuilderFactoryProxy dbf = (DocumentBuilderFactoryProxy) factoryList.elementAt(i);
				if (dbf != null) {
					dbf.setDocumentBuilderFactory(null);
				}
			}
			// Releases the one use count that getDocumentBuilderFactory keeps for each reference.
			context.ungetService(ref);
		}
		factories = null;

		context = null;
		dbfl = null;
	}

	public static DocumentBuilderFactory getDocumentBuilderFactory() {
		if ((context != null) && (usedFactories != null)) {
			ServiceReference reference = context.getServiceReference(javax.xml.parsers.DocumentBuilderFactory.class.getName());
			if (reference == null) {
				return null;
			}
			// The registry returns null here if the service unregistered after the lookup; the
			// proxy then starts out cleared and throws on every call.
			DocumentBuilderFactory trueDBF = (DocumentBuilderFactory) context.getService(reference);
			DocumentBuilderFactoryProxy newDBfp = new DocumentBuilderFactoryProxy();
			newDBfp.setDocumentBuilderFactory(trueDBF);

			synchronized (usedFactories) {
				WeakList referrers = (WeakList) usedFactories.get(reference);
				if (referrers == null) {
					referrers = new WeakList();
				} else if (trueDBF != null) {
					// The use count is already held once for this reference.
					context.ungetService(reference);
				}
				referrers.addElement(newDBfp);
				usedFactories.put(reference, referrers); // maintains invariant
			}
			return newDBfp;
		}
		return null;
	}
}
