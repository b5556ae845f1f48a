/*
 * Stand-in for org.eclipse.update.operations.OperationsManager of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.operations;

import stubs.eclipse.Operation;

/**
 * Hands out the operation factory.
 */
public class OperationsManager {

	private static IOperationFactory factory = new Operation.Factory();

	private OperationsManager() {
	}

	public static IOperationFactory getOperationFactory() {
		return factory;
	}
}
