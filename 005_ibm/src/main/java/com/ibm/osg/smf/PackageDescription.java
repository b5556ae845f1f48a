package com.ibm.osg.smf;

import org.osgi.framework.Version;

/**
 * A package named in an Import-Package or Export-Package header, with its specification version.
 */
public class PackageDescription {
    protected String name;

    /** The specification version as written, or null. */
    protected String version;

    public PackageDescription(String name, String version) {
	this.name = name;
	this.version = version;
    }

    public String getName() {
	return name;
    }

    public String getSpecificationVersion() {
	return version;
    }

    /**
     * Returns the version; for a version range, its lower bound.
     */
    public Version getVersion() {
	String v = version;
	if (v == null)
	    return Version.emptyVersion;
	if (v.startsWith("[") || v.startsWith("(")) {
	    int comma = v.indexOf(',');
	    v = v.substring(1, comma == -1 ? v.length() - 1 : comma);
	}
	try {
	    return Version.parseVersion(v);
	} catch (IllegalArgumentException e) {
	    return Version.emptyVersion;
	}
    }

    /**
     * Returns true if this version is equal to or higher than the other's.
     */
    public boolean isCompatibleWith(PackageDescription other) {
	return getVersion().compareTo(other.getVersion()) >= 0;
    }

    public String toString() {
	if (version == null)
	    return name;
	return name + "; " + org.osgi.framework.Constants.PACKAGE_SPECIFICATION_VERSION + "=" + version;
    }
}
