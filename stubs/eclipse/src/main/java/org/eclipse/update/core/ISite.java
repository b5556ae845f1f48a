/*
 * Stand-in for org.eclipse.update.core.ISite of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.core;

import java.net.URL;

/**
 * A site: a folder holding features/ and plugins/.
 */
public interface ISite {

	public URL getURL();

	public ISiteFeatureReference[] getFeatureReferences();
}
