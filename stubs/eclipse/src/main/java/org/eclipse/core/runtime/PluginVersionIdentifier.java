/*
 * Stand-in for org.eclipse.core.runtime.PluginVersionIdentifier of the Eclipse platform (outside code). Only the members that the
 * project's files call.
 */
package org.eclipse.core.runtime;

/**
 * A plug-in or feature version, as written, e.g. "1.0.0".
 */
public class PluginVersionIdentifier {

	private String version;

	public PluginVersionIdentifier(String version) {
		this.version = version;
	}

	public String toString() {
		return version;
	}
}
