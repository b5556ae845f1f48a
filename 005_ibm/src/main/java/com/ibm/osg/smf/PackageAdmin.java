package com.ibm.osg.smf;

import com.ibm.pvc.resman.MemorySpaceAdapter;
import com.ibm.pvc.resman.MemorySpaceReference;
import com.ibm.pvc.resman.ResourceManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;

/**
   Implements <code>org.osgi.service.packageadmin</code> services.

   @see	org.osgi.service.packageadmin
   @see	com.ibm.osg.smf.PackageDescription
*/
public class PackageAdmin implements org.osgi.service.packageadmin.PackageAdmin {

    /**
     * Back pointer to Framework.
     */
    protected Framework framework;

    /**
     * This object is the owner of all the ExportedPackage instances.
     */
    private Exporters exporters;

    /**
     * List of BundleLoader instances that have been
     * stopped/refreshed with their exports still pending.
     */
    private Vector removalPending;

    /**
     * Constructor
     */
    protected PackageAdmin(Framework framework) {
	// The exporters table and the removal-pending list stay null until initialize runs, and
	// cleanup sets them back to null.
	this.framework = framework;
    }

    /**
     * Initialize the package admin.
     * Called during framework startup.
     */
    protected void initialize() {
	// Rebuilds the system bundle's exports in two passes: first from the system packages property,
	// then from the system manifest's Export-Package. A manifest entry that is not compatible with
	// one from the property replaces it, because it is applied second.
	Bundle systemBundle = framework.systemBundle;
	BundleManifest manifest = systemBundle.manifest;
	PackageDescription packageDesg, existingPackageDesg;

	String systemPackageList = framework.getProperty("com.ibm.osg.smf.systempackages");
	try {
	    Vector pkgs = BundleManifest.parsePackageDescription(systemPackageList);
	    if (pkgs != null) {
		if (exporters == null)
		    exporters = new Exporters(this, 37);
		int size = pkgs.size();
		for (int i = 0; i < size; i++) {
		    packageDesg = (PackageDescription) pkgs.elementAt(i);
		    String pkgName = packageDesg.getName();
		    /*
		     * 1. We never export any java code!!!
		     * 2. If the request package is already exported and the
		     *    exported instance is compatible with the new one, it
		     *    is kept; otherwise it is replaced.
		     */
		    if (!pkgName.startsWith("java.")) {
			existingPackageDesg = exporters.getPackage(pkgName);
			if (existingPackageDesg == null ||
			    !existingPackageDesg.isCompatibleWith(packageDesg))
			{
			    exporters.setPackage(pkgName, new ExportedPackage(packageDesg, systemBundle));
			}
		    }
		}
	    }
	} catch (BundleException e) {
	    // A malformed package list is reported as a framework error, and the manifest exports are
	    // still processed.
	    framework.publishFrameworkEvent(FrameworkEvent.ERROR, systemBundle, e);
	}

	Vector exports = manifest.ExportPackage;
	if (exports != null) {
	    if (exporters == null)
		exporters = new Exporters(this, 37);
	    int size = exports.size();
	    for (int i = 0; i < size; i++) {
		packageDesg = (PackageDescription) exports.elementAt(i);
		String pkgName = packageDesg.getName();
		/*
		 * 1. We never export any java code!!!
		 * 2. If the request package is already exported and the
		 *    exported instance is compatible with the new one, it
		 *    is kept; otherwise it is replaced.
		 */
		if (!pkgName.startsWith("java.")) {
		    existingPackageDesg = exporters.getPackage(pkgName);
		    if (existingPackageDesg == null ||
			!existingPackageDesg.isCompatibleWith(packageDesg))
		    {
			exporters.setPackage(pkgName, new ExportedPackage(packageDesg, systemBundle));
		    }
		}
	    }
	}

	// removalPending(BundleLoader) must not be called before this line has run.
	removalPending = new Vector(10, 10);
    }

    /**
     * Cleanup the package admin.
     * Called during framework exit.
     */
    protected void cleanup() {
	if (exporters != null) {
	    // Closes the loader behind every exported package. It must run before the table is
	    // dropped.
	    for (Enumeration e = exporters.elements(); e.hasMoreElements(); ) {
		BundleLoader loader = ((ExportedPackage) e.nextElement()).getLoader();
		if (loader != null)
		    loader.close();
	    }
	    exporters = null;
	}
	removalPending = null;
    }

    /**
     * Signal that a bundle stopped with its exports pending.
     */
    protected void removalPending(BundleLoader loader) {
	// Duplicates are not filtered here; refreshPackages skips repeated bundles when it builds its
	// list.
	removalPending.addElement(loader);
    }

    /**
     * Returns the exporters hash table for internal use only.
     */
    protected Exporters getExporters() {
	return exporters;
    }

    // Methods required by PackageAdmin interface

    /**
     * Returns an array of ExportedPackage objects for bundle. If bundle is
     * null, all exported packages are returned.
     */
    public org.osgi.service.packageadmin.ExportedPackage[] getExportedPackages(org.osgi.framework.Bundle bundle) {
	synchronized (framework.bundles) {
	    if (exporters != null) {
		Vector result = new Vector(exporters.size());
		for (Enumeration e = exporters.elements(); e.hasMoreElements(); ) {
		    ExportedPackage pack = (ExportedPackage) e.nextElement();
		    if (bundle == null || bundle.equals(pack.getExportingBundle()))
			result.addElement(pack);
		}
		int size = result.size();
		// When nothing matches, the result is null rather than an empty array.
		if (size > 0) {
		    ExportedPackage[] r = new ExportedPackage[size];
		    result.copyInto(r);
		    return r;
		}
	    }
	    return null;
	}
    }

    /**
     * Returns the exported package with the name indicated from active
     * or pending resolution bundles. If multiple exported packages have the
     * same name, returns one of them. Returns null if no packages with
     * that name are exported.
     */
    public org.osgi.service.packageadmin.ExportedPackage getExportedPackage(String name) {
	synchronized (framework.bundles) {
	    if (exporters != null)
		return exporters.getPackage(name);
	    return null;
	}
    }

    /**
     * Returns a system package if installed
     */
    protected ExportedPackage findSystemPackage(String packageName) {
	if (!packageName.startsWith("java.")) {
	    // Probes the package as a resource directory, for example "org.osgi.framework" becomes
	    // "org/osgi/framework".
	    if (ClassLoader.getSystemResource(packageName.replace('.', '/')) != null)
		return new ExportedPackage(packageName, framework.systemBundle);
	}
	return null;
    }

    /**
     * Forces a recalculation of the wiring of bundles. This call will
     * asynchronously result in the wiring of bundles being recalculated.
     * If bundles is null, then the recalculation will apply to bundles having
     * dependencies on removal pending bundles.
     */
    public void refreshPackages(final org.osgi.framework.Bundle[] bundles) {
	// The permission check runs on the caller's thread, so a failure is thrown to the caller and
	// no thread is started.
	framework.checkAdminPermission();

	// Save memory space
	MemorySpaceAdapter adapter = ResourceManager.getMemorySpaceAdapter();
	MemorySpaceReference memorySpace = adapter.selectMemorySpaceOf(framework);

	// The memory space reference taken above is reinstated in the finally block, whether or not
	// the thread starts.
	try {
	    // Make a defensive copy of the list of bundles, synchronizing
	    // on the given list of bundles.
	    Bundle[] snapshot = null;
	    if (bundles != null) {
		synchronized (bundles) {
		    int length = bundles.length;
		    snapshot = new Bundle[length];
		    // Every element must be a com.ibm.osg.smf.Bundle, or arraycopy throws
		    // ArrayStoreException.
		    System.arraycopy(bundles, 0, snapshot, 0, length);
		}
	    }

	    final Bundle[] finalSnapshot = snapshot;

	    // Spawn refresh operation on a separate thread.
	    framework.createThread(new Runnable() {
		public void run() {
		    // The argument's static type is Bundle[], so this calls the protected overload below,
		    // not this method.
		    refreshPackages(finalSnapshot);
		}
	    }, "Refresh Packages").start();

	} finally {
	    adapter.setCurrentMemorySpace(memorySpace);
	}
    }

    /**
     * Actual body of package refresh operation.
     */
    protected void refreshPackages(Bundle[] bundles) {
	try {
	    BundleLoader loader;

	    // nothing to refresh (no active exported packages)!
	    if (exporters == null)
		return;

	    // The finally block always publishes PACKAGES_REFRESHED, including on the early returns.
	    Vector bundleList = framework.bundles;
	    Hashtable pkgs = new Hashtable(exporters.size());
	    Bundle bundle;
	    Bundle[] suspended = null;

	    synchronized (bundleList) {
		Vector dependants = new Vector(bundleList.size());

		// collect bundles associated with passed in array
		if (bundles == null) {
		    int size = removalPending.size();
		    for (int i = 0; i < size; i++) {
			bundle = ((BundleLoader) removalPending.elementAt(i)).bundle;
			if (!dependants.contains(bundle))
			    dependants.addElement(bundle);
		    }
		} else {
		    for (int i = 0; i < bundles.length; i++) {
			bundle = bundles[i];
			// cannot refresh system bundle package admin
			if (bundle != framework.systemBundle) {
			    if (!dependants.contains(bundle))
				dependants.addElement(bundle);
			}
		    }
		}

		// no bundles associated with packages to refresh...
		if (dependants.size() == 0)
		    return;

		boolean addedBundle;

		// find the dependant bundles
		ExportedPackage[] packages = (ExportedPackage[]) getExportedPackages((org.osgi.framework.Bundle) null);
		// Expands the dependants list to a fixed point. Importers of packages exported by any
		// dependant are added, and the scan repeats until a pass adds nobody, so the set is closed
		// under transitive imports.
		int numPacks = packages == null? 0 : packages.length;
		do {
		    addedBundle = false;
		    for (int i = 0; i < numPacks; i++) {
			ExportedPackage pack = packages[i];
			if (dependants.contains(pack.getExportingBundle())) {
			    // pkgs collects every package exported by a dependant. It is later used to
			    // unresolve permissions.
			    pkgs.put(pack.getName(), pack);
			    org.osgi.framework.Bundle[] importingBundles = pack.getImportingBundles();
			    for (int j = 0; j < importingBundles.length; j++) {
				org.osgi.framework.Bundle packBundle = importingBundles[j];
				if (!dependants.contains(packBundle)) {
				    dependants.addElement(packBundle);
				    addedBundle = true;
				}
			    }
			}
		    }
		} while (addedBundle == true);

		int size = dependants.size();
		suspended = new Bundle[size];
		dependants.copyInto(suspended);

		try {
		    try {
			// suspend all affected bundles
			for (int i = 0; i < size; i++) {
			    bundle = suspended[i];
			    if (bundle.isActive()) {
				// Active bundles are suspended. Inactive ones only enter a state change, so that
				// no other thread starts them mid-refresh.
				if (!framework.suspendBundle(bundle, true))
				    throw new BundleException(Msg.formatter.getString("BUNDLE_STATE_CHANGE_EXCEPTION"));
			    } else
				bundle.beginStateChange();
			}

			// unimport all packages of all suspended bundles.
			for (int i = 0; i < size; i++) {
			    bundle = suspended[i];
			    loader = bundle.loader;
			    if (loader != null)
				loader.unimportPackages(exporters);
			}

			// unimport the packages of all removal pending bundles
			for (int i = removalPending.size() - 1; i >= 0; i--) {
			    loader = (BundleLoader) removalPending.elementAt(i);
			    if (dependants.contains(loader.bundle)) {
				loader.unimportPackages(exporters);
			    }
			}

			// refresh all suspended bundles
			for (int i = 0; i < size; i++) {
			    bundle = suspended[i];
			    bundle.refresh();
			}

			// remove the export packages of all removal pending bundles
			for (int i = removalPending.size() - 1; i >= 0; i--) {
			    loader = (BundleLoader) removalPending.elementAt(i);
			    if (dependants.contains(loader.bundle)) {
				// A true result is treated as an internal error and aborts the remaining removals.
				if (loader.unexportPackages(exporters))
				    throw new BundleException(Msg.formatter.getString("SMF_INTERNAL_ERROR"));
				loader.close();
				removalPending.removeElementAt(i);
			    }
			}
		    } finally {
			// Allow all affected bundles to re-start
			for (int i = 0; i < size; i++) {
			    bundle = suspended[i];
			    // Runs for every bundle in the snapshot even when an earlier step threw, so no
			    // bundle is left stuck in a state change.
			    bundle.completeStateChange();
			}
		    }

		    // compact the storage
		    framework.platform.compactStorage();
		} catch (BundleException e) {
		    // Refresh failures are published, not thrown. Resolving and resuming below still run.
		    framework.publishFrameworkEvent(FrameworkEvent.ERROR, framework.systemBundle, new BundleException(Msg.formatter.getString("BUNDLE_REFRESH_FAILURE"), e));
		}
	    }

	    // resolve and start all affected bundles.
	    resolveBundles();

	    // unresolve permissions of every bundle to reflect new exports
	    for (int i = 0, size = bundleList.size(); i < size; i++)
		((Bundle) bundleList.elementAt(i)).unresolvePermissions(pkgs);

	    // resume suspended bundles
	    for (int i = 0, len = suspended.length; i < len; i++) {
		framework.resumeBundle(suspended[i]);
	    }
	} finally {
	    framework.publishFrameworkEvent(FrameworkEvent.PACKAGES_REFRESHED, framework.systemBundle, null);
	}
    }

    /**
     * Resolve/export layout of bundles after packages have been unimported.
     */
    protected void resolveBundles() {
	Vector bundleList = framework.bundles;
	synchronized (bundleList) {
	    int size, i, j, count;
	    Exporters exporters;

	    size = bundleList.size();
	    boolean[] hasLoader = new boolean[size];
	    Bundle[] bundles = new Bundle[size];
	    for (i = 0, count = 0; i < size; i++) {
		Bundle bundle = (Bundle) bundleList.elementAt(i);
		if (bundle.isUnresolved()) {
		    bundles[count] = bundle;
		    hasLoader[count++] = (bundle.loader != null);
		}
	    }
	    // loop until we reach a state where no bundles are resolved or unable to be resolved
	    if (count == 0)
		return;
	    boolean changed;
	    do {
		// Each pass exports into a fresh copy of the committed table and tries every remaining
		// candidate. A bundle that fails to resolve is dropped, and the pass restarts without its
		// exports. Every repeat drops at least one bundle, so there are at most count + 1 passes.
		exporters = this.exporters == null? new Exporters(this, 37) : new Exporters(this.exporters);
		for (i = 0; i < count; i++)
		    if (hasLoader[i])
			bundles[i].export(exporters);
		// resolve all unresolved bundles
		changed = true;
		for (i = 0; i < count; i++) {
		    if (hasLoader[i] && !bundles[i].resolve(exporters, false)) {
			changed = false;
			hasLoader[i] = false;// no need to try to resolve it again...
		    }
		}
	    } while (changed == false);

	    // Only the table from the last, fully successful pass is committed, and only then are the
	    // bundles resolved for real.
	    this.exporters = exporters;
	    for (i = 0; i < count; i++)
		if (hasLoader[i])
		    bundles[i].resolve(this.exporters, true);
	}
    }

    /**
     * Returns the exported packages of the given name, or null.
     */
    public org.osgi.service.packageadmin.ExportedPackage[] getExportedPackages(String name) {
	org.osgi.service.packageadmin.ExportedPackage pack = getExportedPackage(name);
	return (pack == null) ? null : new org.osgi.service.packageadmin.ExportedPackage[] { pack };
    }

    /**
     * Resolves the unresolved bundles; returns true if the given ones (all if null) are resolved.
     */
    public boolean resolveBundles(org.osgi.framework.Bundle[] bundles) {
	framework.checkAdminPermission();
	resolveBundles();
	if (bundles == null)
	    bundles = framework.getBundles();
	for (int i = 0; i < bundles.length; i++)
	    if (((Bundle) bundles[i]).isUnresolved())
		return false;
	return true;
    }

    /**
     * Require-Bundle is not supported: no bundle is required.
     */
    public org.osgi.service.packageadmin.RequiredBundle[] getRequiredBundles(String symbolicName) {
	return null;
    }

    /**
     * Returns the bundles with the symbolic name, or null. The version range is not checked.
     */
    public org.osgi.framework.Bundle[] getBundles(String symbolicName, String versionRange) {
	org.osgi.framework.Bundle[] bundles = framework.getBundles();
	Vector result = new Vector();
	for (int i = 0; i < bundles.length; i++)
	    if (symbolicName.equals(bundles[i].getSymbolicName()))
		result.addElement(bundles[i]);
	if (result.size() == 0)
	    return null;
	org.osgi.framework.Bundle[] r = new org.osgi.framework.Bundle[result.size()];
	result.copyInto(r);
	return r;
    }

    /**
     * Fragments are not supported.
     */
    public org.osgi.framework.Bundle[] getFragments(org.osgi.framework.Bundle bundle) {
	return null;
    }

    /**
     * Fragments are not supported.
     */
    public org.osgi.framework.Bundle[] getHosts(org.osgi.framework.Bundle bundle) {
	return null;
    }

    /**
     * Returns the bundle whose class loader defined the class, or null.
     */
    public org.osgi.framework.Bundle getBundle(Class clazz) {
	ClassLoader loader = clazz.getClassLoader();
	if (loader instanceof BundleClassLoader) {
	    BundleLoader bundleLoader = ((BundleClassLoader) loader).loader;
	    return (bundleLoader == null) ? null : bundleLoader.bundle;
	}
	return null;
    }

    public int getBundleType(org.osgi.framework.Bundle bundle) {
	return 0;
    }

    // Methods required by ClassLoading interface

    /**
     * Called to load a system class
     *
     * @param name Class name to load
     */
    protected Class loadClass(String name) throws ClassNotFoundException {
	try {
	    // The system class path is tried first. Exported bundle packages are a fallback.
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    return findClass(name);
	}
    }

    /**
     * Called to find a class
     *
     * @param name Class name to find
     */
    protected Class findClass(String name) throws ClassNotFoundException {
	int index = name.lastIndexOf('.');
	// Names with no dot, or with only a leading dot, have no package and go straight to
	// ClassNotFoundException.
	if (index > 0) {
	    String packageName = name.substring(0, index);
	    // For example, "a.b.C" looks up package "a.b".
	    Exporters current = exporters;
	    ExportedPackage pack = current == null ? null : current.getPackage(packageName);
	    if (pack != null) {
		BundleLoader loader = pack.getLoader();
		if (loader != null)
		    return loader.findClass(name);
	    }
	}
	throw new ClassNotFoundException(name);
    }
}
