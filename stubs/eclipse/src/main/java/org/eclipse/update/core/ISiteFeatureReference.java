/*
 * Stand-in for org.eclipse.update.core.ISiteFeatureReference of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.core;

/**
 * A feature as its site lists it.
 */
public interface ISiteFeatureReference extends IFeatureReference {
}
