/*
 * Stand-in for org.eclipse.update.operations.IBatchOperation of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.operations;

/**
 * Runs several install operations in turn.
 */
public interface IBatchOperation extends IOperation {
}
