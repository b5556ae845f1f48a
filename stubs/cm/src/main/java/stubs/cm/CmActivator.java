/*
 * Stand-in for an OSGi ConfigurationAdmin implementation (outside code that no folder of the
 * project provides). Configurations are kept in a data file in this bundle's data area.
 */
package stubs.cm;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the ConfigurationAdmin, as a service factory so that a configuration got with a pid
 * alone is bound to the calling bundle's location, and hands configurations to ManagedService and
 * ManagedServiceFactory services as they are registered.
 */
public class CmActivator implements BundleActivator, ServiceFactory, ServiceListener {

	static final String MANAGED_SERVICE = "org.osgi.service.cm.ManagedService";

	static final String MANAGED_SERVICE_FACTORY = "org.osgi.service.cm.ManagedServiceFactory";

	private ConfigStore store;

	public void start(BundleContext bc) throws Exception {
		store = new ConfigStore(bc);
		bc.addServiceListener(this, "(|(objectClass=" + MANAGED_SERVICE + ")(objectClass="
				+ MANAGED_SERVICE_FACTORY + "))");
		bc.registerService("org.osgi.service.cm.ConfigurationAdmin", this, null);
		configure(bc.getServiceReferences(MANAGED_SERVICE, null));
		configure(bc.getServiceReferences(MANAGED_SERVICE_FACTORY, null));
	}

	public void stop(BundleContext bc) {
		bc.removeServiceListener(this);
	}

	private void configure(ServiceReference[] refs) {
		if (refs != null) {
			for (int i = 0; i < refs.length; i++)
				store.configure(refs[i]);
		}
	}

	public void serviceChanged(ServiceEvent event) {
		if (event.getType() == ServiceEvent.REGISTERED)
			store.configure(event.getServiceReference());
	}

	public Object getService(Bundle bundle, ServiceRegistration registration) {
		return new ConfigurationAdminImpl(bundle.getLocation(), store);
	}

	public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
	}
}
