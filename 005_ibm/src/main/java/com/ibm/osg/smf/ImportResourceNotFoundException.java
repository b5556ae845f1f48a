package com.ibm.osg.smf;

/**
 * Thrown when the bundle that exports a package does not hold the resource asked for. It ends the
 * search: the importing bundle's own classpath is not tried.
 */
public class ImportResourceNotFoundException extends RuntimeException {

    public ImportResourceNotFoundException(String name) {
	super(name);
    }
}
