/*
 * Stand-in for org.eclipse.update.core.IFeatureReference of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.core;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A reference to a feature of a site.
 */
public interface IFeatureReference {

	public IFeature getFeature(IProgressMonitor monitor);

	public VersionedIdentifier getVersionedIdentifier();
}
