package com.ibm.pvc.resman;

import java.util.Properties;

import org.osgi.framework.Bundle;

/**
 * Manages the resources (memory spaces, threads, sockets, files) used by bundles. The memory
 * space adapter in use is kept here; until a resource manager sets one, a single memory space
 * adapter is used.
 */
public abstract class ResourceManager {

	private static MemorySpaceAdapter memorySpaceAdapter;

	private static final MemorySpaceAdapter defaultMemorySpaceAdapter = new SingleMemorySpaceAdapter();

	public static MemorySpaceAdapter getMemorySpaceAdapter() {
		MemorySpaceAdapter adapter = memorySpaceAdapter;
		return (adapter == null) ? defaultMemorySpaceAdapter : adapter;
	}

	public static void setMemorySpaceAdapter(MemorySpaceAdapter adapter) {
		memorySpaceAdapter = adapter;
	}

	/**
	 * Starts managing the resources of the bundle with the given requirements.
	 *
	 * @return the bundle's resource manager, or null if it cannot be managed.
	 */
	public abstract BundleResourceManager manage(Bundle bundle, Properties properties);

	/**
	 * Stops managing the resources of the bundle.
	 */
	public abstract void unmanage(Bundle bundle);
}
