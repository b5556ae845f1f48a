/*
 * Stand-in for the Eclipse platform's runtime (outside code): the bundle that carries the
 * platform and update manager members that the project's files call.
 */
package stubs.eclipse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Keeps the context through which the platform sees the framework's bundles and installs the
 * plug-ins of the features it installs.
 */
public class EclipseActivator implements BundleActivator {

	private static BundleContext context;

	public static BundleContext getContext() {
		return context;
	}

	public void start(BundleContext bc) {
		context = bc;
	}

	public void stop(BundleContext bc) {
		context = null;
	}
}
