package com.ibm.pvc.resman;

/**
 * Thrown when a bundle exceeds the resources granted to it.
 */
public class ResourceException extends RuntimeException {

	public ResourceException(String message) {
		super(message);
	}
}
