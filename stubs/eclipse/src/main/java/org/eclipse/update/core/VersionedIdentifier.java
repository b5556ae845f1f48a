/*
 * Stand-in for org.eclipse.update.core.VersionedIdentifier of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.core;

import org.eclipse.core.runtime.PluginVersionIdentifier;

/**
 * An identifier and a version.
 */
public class VersionedIdentifier {

	private String id;

	private PluginVersionIdentifier version;

	public VersionedIdentifier(String id, String version) {
		this.id = id;
		this.version = new PluginVersionIdentifier(version);
	}

	public String getIdentifier() {
		return id;
	}

	public PluginVersionIdentifier getVersion() {
		return version;
	}
}
