/*
 * Starts and stops the bundle's XML parser support: start registers one shared listener for
 * SAXParserFactory services and one for DocumentBuilderFactory services, each filtered on its
 * service class. Stop detaches and shuts down both.
 */
package com.ibm.osg.xmlparserapis;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public BundleContext context;

	SAXParserFactoryListener spfl;
	DocumentBuilderFactoryListener dbfl;

	public void start(BundleContext context) throws Exception {
		this.context = context;

		this.spfl = SAXParserFactoryListener.getSAXParserFactoryListener(this.context);
		this.context.addServiceListener(this.spfl, "(objectclass="+javax.xml.parsers.SAXParserFactory.class.getName()+")");
		
		this.dbfl = DocumentBuilderFactoryListener.getDocumentBuilderFactoryListener(this.context);
		this.context.addServiceListener(this.dbfl, "(objectclass="+javax.xml.parsers.DocumentBuilderFactory.class.getName()+")");
	}

	public void stop(BundleContext context) throws Exception {
		// Uses the context stored by start, not the argument; each listener is removed before
		// shutdown so no event reaches it while it clears its proxies.
		this.context.removeServiceListener(this.spfl);
		this.spfl.shutdown();
		this.spfl = null;
		
		this.context.removeServiceListener(this.dbfl);
		this.dbfl.shutdown();
		this.dbfl = null;
		
		this.context = null;
	}

}
