/*
 * Stand-in for org.eclipse.ui.plugin.AbstractUIPlugin of the Eclipse platform (outside code). Only the members that the
 * project's files call.
 */
package org.eclipse.ui.plugin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The base of a UI plug-in's class, its bundle's activator. Outside a workbench there is no
 * preference store or image registry to set up, so start and stop have nothing to do.
 */
public abstract class AbstractUIPlugin implements BundleActivator {

	public AbstractUIPlugin() {
	}

	public void start(BundleContext context) throws Exception {
	}

	public void stop(BundleContext context) throws Exception {
	}
}
