package com.ibm.pvc.resman;

import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Manages the resources of one bundle, and runs its activator within them.
 */
public interface BundleResourceManager {

	public void close();

	public Bundle getBundle();

	public MemorySpaceReference getMemorySpace();

	public Dictionary getResourceRequirements();

	public void startBundleActivator(BundleActivator ba, BundleContext bc) throws Exception;

	public void stopBundleActivator(BundleActivator ba, BundleContext bc) throws Exception;
}
