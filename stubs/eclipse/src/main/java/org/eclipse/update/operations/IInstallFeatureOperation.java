/*
 * Stand-in for org.eclipse.update.operations.IInstallFeatureOperation of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.operations;

/**
 * Installs a feature into a configured site.
 */
public interface IInstallFeatureOperation extends IOperation {
}
