package com.ibm.osg.smf;

import java.util.Vector;

/**
 * A package exported by a bundle (or by the system bundle, which has no loader), with the loaders
 * of the bundles that import it.
 */
public class ExportedPackage extends PackageDescription implements org.osgi.service.packageadmin.ExportedPackage {
    protected Bundle bundle;

    /** The exporter's loader at the time of export; null for the system bundle. */
    protected BundleLoader loader;

    /** The loaders bound to this package, other than the exporter's own. */
    protected Vector importers;

    public ExportedPackage(PackageDescription pkg, Bundle bundle) {
	super(pkg.name, pkg.version);
	this.bundle = bundle;
	this.loader = bundle.loader;
	importers = new Vector(5);
    }

    public ExportedPackage(String name, Bundle bundle) {
	this(new PackageDescription(name, null), bundle);
    }

    protected BundleLoader getLoader() {
	return loader;
    }

    protected void bind(BundleLoader importer) {
	synchronized (importers) {
	    if (importer != loader && !importers.contains(importer))
		importers.addElement(importer);
	}
    }

    protected void unbind(BundleLoader importer) {
	importers.removeElement(importer);
    }

    protected boolean isBound() {
	return importers.size() > 0;
    }

    public org.osgi.framework.Bundle getExportingBundle() {
	return bundle;
    }

    public org.osgi.framework.Bundle[] getImportingBundles() {
	Vector result = new Vector();
	synchronized (importers) {
	    for (int i = 0; i < importers.size(); i++) {
		Bundle b = ((BundleLoader) importers.elementAt(i)).bundle;
		if (b != null && !result.contains(b))
		    result.addElement(b);
	    }
	}
	org.osgi.framework.Bundle[] bundles = new org.osgi.framework.Bundle[result.size()];
	result.copyInto(bundles);
	return bundles;
    }

    /**
     * True once the exporter was updated or uninstalled and this package waits for a refresh.
     */
    public boolean isRemovalPending() {
	return bundle.loader != loader || bundle.state == Bundle.UNINSTALLED;
    }
}
