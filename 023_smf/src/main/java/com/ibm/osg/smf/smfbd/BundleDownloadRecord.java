package com.ibm.osg.smf.smfbd;

/**
 * A bundle of a snapshot on the bundle server: the URI it is installed from and the URI of the
 * bundle it replaces ("" if none).
 */
public class BundleDownloadRecord {

    protected String bundleURI;

    protected String replacesURI;

    public BundleDownloadRecord(String bundleURI, String replacesURI) {
        this.bundleURI = bundleURI;
        this.replacesURI = replacesURI;
    }

    public String getBundleURI() {
        return bundleURI;
    }

    public String getReplacesURI() {
        return replacesURI;
    }
}
