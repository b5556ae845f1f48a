/*
 * Stand-in for org.eclipse.update.configuration.IConfiguredSite of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.configuration;

import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.ISite;

/**
 * A site that the configuration runs features from.
 */
public interface IConfiguredSite {

	public ISite getSite();

	public IFeatureReference[] getFeatureReferences();
}
