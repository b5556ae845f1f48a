/*
 * Stand-in for org.eclipse.core.runtime.IProgressMonitor of the Eclipse platform (outside code). Only the members that the
 * project's files call.
 */
package org.eclipse.core.runtime;

/**
 * Watches a long operation. The callers pass null.
 */
public interface IProgressMonitor {
}
