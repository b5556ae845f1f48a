/*
 * Stand-in for org.eclipse.update.core.IFeature of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.core;

/**
 * A feature: its plug-ins and the features it includes.
 */
public interface IFeature {

	public IPluginEntry[] getPluginEntries();

	public IIncludedFeatureReference[] getIncludedFeatureReferences();
}
