/*
 * Stand-in for an OSGi LogService and LogReaderService implementation (outside code that no
 * folder of the project provides). Entries are kept in memory.
 */
package stubs.log;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the LogService, as a service factory so that each entry knows the bundle that logged
 * it, and the LogReaderService that reads the same entries.
 */
public class LogActivator implements BundleActivator, ServiceFactory {

	private Log log;

	public void start(BundleContext bc) {
		log = new Log();
		bc.registerService("org.osgi.service.log.LogService", this, null);
		bc.registerService("org.osgi.service.log.LogReaderService", log, null);
	}

	public void stop(BundleContext bc) {
		log.close();
	}

	public Object getService(Bundle bundle, ServiceRegistration registration) {
		return new BundleLog(bundle, log);
	}

	public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
	}
}
