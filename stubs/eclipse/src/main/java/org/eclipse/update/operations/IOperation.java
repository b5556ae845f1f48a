/*
 * Stand-in for org.eclipse.update.operations.IOperation of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.operations;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An operation on the installation.
 */
public interface IOperation {

	/**
	 * Runs the operation; returns whether the platform must restart to take it up.
	 */
	public boolean execute(IProgressMonitor monitor, IOperationListener listener) throws Exception;
}
