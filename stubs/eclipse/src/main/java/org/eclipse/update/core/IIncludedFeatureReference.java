/*
 * Stand-in for org.eclipse.update.core.IIncludedFeatureReference of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.core;

/**
 * A feature that another one includes.
 */
public interface IIncludedFeatureReference extends IFeatureReference {
}
