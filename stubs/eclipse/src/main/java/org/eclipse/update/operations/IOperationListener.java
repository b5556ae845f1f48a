/*
 * Stand-in for org.eclipse.update.operations.IOperationListener of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.operations;

/**
 * Told of an operation's steps. The callers pass null.
 */
public interface IOperationListener {
}
