/*
 * Stand-in for an OSGi WireAdmin implementation (outside code that no folder of the project
 * provides). Wires are kept in memory.
 */
package stubs.wireadmin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the WireAdmin service.
 */
public class WireAdminActivator implements BundleActivator {

	public void start(BundleContext bc) {
		bc.registerService("org.osgi.service.wireadmin.WireAdmin", new WireAdminImpl(bc), null);
	}

	public void stop(BundleContext bc) {
	}
}
