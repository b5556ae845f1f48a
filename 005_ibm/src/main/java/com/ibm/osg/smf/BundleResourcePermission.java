package com.ibm.osg.smf;

import java.security.BasicPermission;

/**
 * Permission to read the resources of a bundle. The name is the bundle id, or "*" for every
 * bundle.
 */
public final class BundleResourcePermission extends BasicPermission {

    public BundleResourcePermission(String bundleId) {
	super(bundleId);
    }
}
