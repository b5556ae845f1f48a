package com.ibm.oti.vm;

/**
 * Stand-in for the J9 VM's com.ibm.oti.vm.MemorySpaceException: a memory space can't be created
 * or removed.
 */
public class MemorySpaceException extends Exception {

	public MemorySpaceException(String message) {
		super(message);
	}
}
