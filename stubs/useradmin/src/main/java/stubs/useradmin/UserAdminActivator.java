/*
 * Stand-in for an OSGi UserAdmin implementation (outside code that no folder of the project
 * provides). Roles are kept in memory.
 */
package stubs.useradmin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the UserAdmin service.
 */
public class UserAdminActivator implements BundleActivator {

	public void start(BundleContext bc) {
		UserAdminImpl userAdmin = new UserAdminImpl(bc);
		ServiceRegistration registration = bc.registerService(
				"org.osgi.service.useradmin.UserAdmin", userAdmin, null);
		userAdmin.reference = registration.getReference();
	}

	public void stop(BundleContext bc) {
	}
}
