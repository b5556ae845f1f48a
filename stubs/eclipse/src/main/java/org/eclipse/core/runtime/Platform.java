/*
 * Stand-in for org.eclipse.core.runtime.Platform of the Eclipse platform (outside code). Only the members that the
 * project's files call.
 */
package org.eclipse.core.runtime;

import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import stubs.eclipse.EclipseActivator;

/**
 * The running platform's bundles, found by their Bundle-SymbolicName among the framework's
 * installed bundles.
 */
public final class Platform {

	private Platform() {
	}

	/**
	 * Returns the bundle of that symbolic name, or null.
	 */
	public static Bundle getBundle(String symbolicName) {
		Bundle[] bundles = getBundles(symbolicName, null);
		return bundles == null ? null : bundles[0];
	}

	/**
	 * Returns the bundles of that symbolic name and, if version is not null, that
	 * Bundle-Version; null if there is none.
	 */
	public static Bundle[] getBundles(String symbolicName, String version) {
		BundleContext context = EclipseActivator.getContext();
		if (context == null) {
			return null;
		}
		Bundle[] all = context.getBundles();
		Vector found = new Vector();
		for (int i = 0; i < all.length; i++) {
			if (symbolicName.equals(all[i].getSymbolicName())
					&& (version == null || version.equals(all[i].getHeaders().get("Bundle-Version")))) {
				found.addElement(all[i]);
			}
		}
		if (found.size() == 0) {
			return null;
		}
		Bundle[] result = new Bundle[found.size()];
		found.copyInto(result);
		return result;
	}
}
