/*
 * Stand-in for org.eclipse.update.configuration.IInstallConfiguration of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.configuration;

/**
 * A configuration of the installation: the sites it runs features from.
 */
public interface IInstallConfiguration {

	public IConfiguredSite[] getConfiguredSites();
}
