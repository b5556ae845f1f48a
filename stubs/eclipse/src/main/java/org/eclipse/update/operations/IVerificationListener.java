/*
 * Stand-in for org.eclipse.update.operations.IVerificationListener of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.operations;

/**
 * Asked about unsigned content while installing. The callers pass null.
 */
public interface IVerificationListener {
}
