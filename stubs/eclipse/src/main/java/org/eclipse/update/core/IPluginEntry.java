/*
 * Stand-in for org.eclipse.update.core.IPluginEntry of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.core;

/**
 * A plug-in that a feature lists.
 */
public interface IPluginEntry {

	public VersionedIdentifier getVersionedIdentifier();
}
