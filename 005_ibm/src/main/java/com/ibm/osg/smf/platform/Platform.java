package com.ibm.osg.smf.platform;

import java.io.File;
import java.io.InputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Hosts the framework: it answers the framework properties and keeps the installed bundles,
 * their persistent status and their data areas.
 */
public abstract class Platform {

    /**
     * Returns the value of a framework property, or null.
     */
    public abstract String getProperty(String key);

    /**
     * Returns the ids of the installed bundles, in ascending order.
     */
    public abstract long[] getBundleIds();

    /**
     * Returns the location the bundle was installed from.
     */
    public abstract String getLocation(long id);

    /**
     * Returns the (unopened) current file of the bundle.
     */
    public abstract BundleFile getBundleFile(long id) throws BundleException;

    /**
     * Returns the time the bundle was last installed or updated.
     */
    public abstract long getLastModified(long id);

    /**
     * Stores a new bundle read from the stream, or from the location when the stream is null.
     *
     * @return the id of the new bundle.
     */
    public abstract long installBundle(String location, InputStream in) throws BundleException;

    /**
     * Stores a new version of the bundle read from the stream, or from its location when the
     * stream is null. The previous file stays readable until the storage is compacted.
     */
    public abstract void updateBundle(long id, InputStream in) throws BundleException;

    /**
     * Removes the bundle. Its files go when the storage is compacted.
     */
    public abstract void uninstallBundle(long id) throws BundleException;

    /**
     * Returns the persistent status bits of the bundle (Constants.BUNDLE_STARTED).
     */
    public abstract int getStatus(Bundle bundle) throws BundleException;

    public abstract void setStatus(Bundle bundle, int status) throws BundleException;

    /**
     * Returns a file in the data area of the bundle.
     */
    public abstract File getDataFile(Bundle bundle, String name);

    /**
     * Returns the absolute path of the named native library of the bundle, or null.
     */
    public abstract String findLibrary(Bundle bundle, String name);

    /**
     * Deletes the files of uninstalled bundles and the replaced files of updated ones.
     */
    public abstract void compactStorage();
}
