package com.ibm.osg.smf;

/**
 * Thrown when the bundle that exports a package does not hold the class asked for. Unlike a plain
 * ClassNotFoundException, it ends the search: the importing bundle's own classpath is not tried.
 */
public class ImportClassNotFoundException extends ClassNotFoundException {

    public ImportClassNotFoundException(String name) {
	super(name);
    }
}
