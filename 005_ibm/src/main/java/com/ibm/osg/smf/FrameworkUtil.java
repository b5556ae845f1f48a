package com.ibm.osg.smf;

import org.osgi.framework.InvalidSyntaxException;

/**
 * The framework's side of org.osgi.framework.FrameworkUtil, found through the system property
 * org.osgi.vendor.framework (set to this package by the Framework).
 */
public class FrameworkUtil {

    private FrameworkUtil() {
    }

    public static org.osgi.framework.Filter createFilter(String filter) throws InvalidSyntaxException {
	return new Filter(filter);
    }
}
