/*
 * Stand-in for org.eclipse.update.configuration.ILocalSite of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.configuration;

/**
 * The installation's sites.
 */
public interface ILocalSite {

	public IInstallConfiguration getCurrentConfiguration();
}
