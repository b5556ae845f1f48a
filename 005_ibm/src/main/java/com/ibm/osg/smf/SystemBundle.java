package com.ibm.osg.smf;

import com.ibm.osg.smf.platform.BundleFile;
import com.ibm.pvc.resman.MemorySpaceAdapter;
import com.ibm.pvc.resman.MemorySpaceReference;
import com.ibm.pvc.resman.ResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Permission;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;

/**
 * Represents the system bundle. This bundle represents the SMF framework
 * in the service platform. It can be used to shutdown the service platform.
 * This bundle differs from normal bundles in the following ways:
 * <ol>
 * <li> It cannot be installed or uninstalled.
 * <li> Its life-cycle cannot be managed.
 * </ol>
 *
 * @see     com.ibm.osg.smf.Bundle
 */
public class SystemBundle extends Bundle {
    /**
     * The bundle exporting the log service; it is resumed first and
     * suspended last.
     */
    protected Bundle logservice;

    /**
     * Create a new SystemBundle object.
     */
    protected SystemBundle(BundleManifest manifest, Framework framework) {
	// The system bundle always has id 0.
	this(0, new BundleFile(), null, manifest, "System Bundle", framework);
    }

    /**
     * Create a new SystemBundle object.
     */
    private SystemBundle(long bundleid, BundleFile bundlefile, Object location, BundleManifest manifest, String symbolicName, Framework framework) {
	super(bundleid, bundlefile, location, manifest, symbolicName, framework);
	// It starts in STARTING with a live context. resume moves it to ACTIVE, and suspend returns it
	// to STARTING.
	state = STARTING;
	context = createContext();
    }

    // Override methods from Bundle class

    /**
     * Sets the protection domain if a security manager is installed.
     */
    protected void load() throws BundleException {
        // The domain is set only when a security manager is present. Otherwise hasPermission
        // grants everything.
        if (System.getSecurityManager() != null)
            domain = getClass().getProtectionDomain();
    }

    /**
     * Can never be reloaded
     */
    protected boolean reload(Bundle bundle) throws BundleException {
	// not supported!
	return false;
    }

    /**
     * Does nothing
     */
    protected void refresh() throws BundleException {
	// nothing to do
    }

    /**
     * Does nothing
     */
    protected boolean unload() {
	// not supported!
	return false;
    }

    /**
     * Closes this bundle.
     */
    protected void close() {
	context.close();
	context = null;
	state = UNINSTALLED;
    }

    /**
     * Load a class using the most appropriate loading mechanism
     *
     * @param name Class to be loaded.
     */
    public Class loadClass(String name) throws ClassNotFoundException {
	return Class.forName(name);
    }

    /**
     * Returns the memory space in which this bundle belongs.
     */
    protected MemorySpaceReference getMemorySpace() {
	return ResourceManager.getMemorySpaceAdapter().getMemorySpaceFor(framework);
    }

    /**
     * Always returns null; the system bundle has no resources.
     */
    public URL getResource(String name) {
	return null;
    }

    // Methods of Bundle class required to be overridden

    /**
     * Is always resolved
     */
    protected boolean isUnresolved() {
	return false;
    }

    /**
     * The system bundle cannot be started.
     */
    public void start() throws BundleException {
	// Only the permission check runs; no state changes.
	framework.checkAdminPermission();
    }

    /**
     * Starts the framework by loading and resuming all installed bundles.
     */
    protected void resume() throws BundleException {

	// Bring package admin state in sync with current installation
	framework.packageAdmin.initialize();

	// Package admin must be initialized before any bundle is loaded, because suspend's cleanup
	// leaves the exporters null.
	Vector bundles = framework.bundles;
	int size;
	Bundle[] snapshot;
	synchronized (bundles) {
	    size = bundles.size();
	    snapshot = new Bundle[size];
	    bundles.copyInto(snapshot);

	    // sort installed bundles
	    Util.sort(snapshot, 0, snapshot.length);
	}

	// always launch the logservice bundle if one is found.
	logservice = null;

	// Start the installed bundles
	for (int i = 0; i < size; i++) {
	    Bundle bundle = snapshot[i];
	    try {
		bundle.load();

		// check for log service
		if (logservice == null) {
		    String services = bundle.manifest.ExportService;
		    // This is a substring match on the Export-Service header. Only the first matching
		    // bundle whose platform status has bit 1 set is chosen.
		    if (services != null && services.indexOf("org.osgi.service.log.LogService", 0) != -1) {
			try {
			    if ((framework.platform.getStatus(bundle) & 1) != 0)
				logservice = bundle;
			} catch (BundleException e) {
			    framework.publishFrameworkEvent(FrameworkEvent.ERROR, bundle, e);
			}
		    }
		}
	    } catch (BundleException e) {
		framework.publishFrameworkEvent(FrameworkEvent.ERROR, bundle, e);
	    }
	}
	BundleException be = null;
	try {
	    // A failure here is held until every bundle has been resumed, so one bad service does not
	    // block startup.
	    context.start();
	} catch (BundleException e) {
	    be = e;
	}
	// wake up every one else
	if (logservice != null)
	    framework.resumeBundle(logservice);
	for (int i = 0; i < size; i++)
	    framework.resumeBundle(snapshot[i]);

	if (be == null)
	    state = ACTIVE;
	else
	    framework.publishFrameworkEvent(FrameworkEvent.ERROR, this, be);
	// STARTED is published even when the context failed to start, but the state then stays
	// STARTING.
	framework.publishFrameworkEvent(FrameworkEvent.STARTED, this, null);
    }

    /**
     * shutdown this framework.
     */
    public void stop() throws BundleException {
	framework.checkAdminPermission();
	// Stopping applies only from ACTIVE. The call returns before shutdown has happened.
	if (state == ACTIVE) {
	    // Save memory space
	    MemorySpaceAdapter memoryAdapter = ResourceManager.getMemorySpaceAdapter();
	    MemorySpaceReference memorySpace = memoryAdapter.selectMemorySpaceOf(framework);

	    try {
		// Execute shutdown on another thread and return immediately.
		framework.createThread(new Runnable() {
		    public void run() {
			framework.shutdown();
			// a stopped system bundle ends the framework, as the console's close does
			framework.close();
		    }
		}, "SMF Shutdown").start();

	    } finally {
		// Restore memory space
		memoryAdapter.setCurrentMemorySpace(memorySpace);
	    }
	}
    }

    /**
     * Suspends all installed bundles and cleans up the package admin.
     */
    protected void suspend() throws BundleException {
	state = Bundle.STOPPING;

	Vector bundles = framework.bundles;
	boolean suspended;
	// Each pass takes a new snapshot and stops bundles in reverse sorted order. Passes repeat
	// until one suspends nothing, which also catches bundles that appeared meanwhile.
	do {
	    int size, i;
	    Bundle[] snapshot;
	    suspended = false;
	    synchronized (bundles) {
		size = bundles.size();
		snapshot = new Bundle[size];
		bundles.copyInto(snapshot);
		// Stop bundles in reverse order
		Util.sort(snapshot, 0, snapshot.length);
		i = size - 1;
	    }
	    for (; i >= 0; i--) {
		Bundle bundle = snapshot[i];
		if (bundle != logservice && framework.suspendBundle(bundle, false))
		    suspended = true;
	    }
	} while (suspended != false);

	// The log service is suspended last, so it stays available while the others stop.
	if (logservice != null)
	    framework.suspendBundle(logservice, false);

	try {
	    context.stop();
	} catch (BundleException e) {
	    /*
	      There was a problem stopping any of the registered services.
	      */
	    framework.publishFrameworkEvent(FrameworkEvent.ERROR, this, e);
	}
	// Back to STARTING, the same state as after construction, so resume can run again.
	state = Bundle.STARTING;

	// unload all bundles leaving the manifests in memory.
	synchronized (bundles) {
	    for (int i = 0, size = bundles.size(); i < size; i++)
		((Bundle) bundles.elementAt(i)).unload();
	}

	// This runs after every bundle has been unloaded. It closes the loaders still held by exported
	// packages.
	framework.packageAdmin.cleanup();
    }

    /**
     * Shutdown a framework instance and launch it again on another
     * thread. This method is asynchronous.
     */

    public void update() throws BundleException {
	framework.checkAdminPermission();
	if (state == ACTIVE) {
	    // save memory space
	    MemorySpaceAdapter memoryAdapter = ResourceManager.getMemorySpaceAdapter();
	    MemorySpaceReference memorySpace = memoryAdapter.selectMemorySpaceOf(framework);

	    try {
		// Execute update on another thread and return immediately.
		framework.createThread(new Runnable() {
		    public void run() {
			// Shutdown and relaunch run in order on this one thread, so launch never overlaps
			// shutdown.
			framework.shutdown();
			framework.launch();
		    }
		}, "SMF Update").start();
	    } finally {
		// Restore memory space
		memoryAdapter.setCurrentMemorySpace(memorySpace);
	    }
	}
    }

    /**
     * Shutdown a framework instance and launch it again on another
     * thread. This method is asynchronous.
     * If the optional InputStream is not null, the stream is closed.
     */
    public void update(InputStream in) throws BundleException {
	// The stream is never read. It is closed whether or not a restart was scheduled.
	update();

	// close the input stream
	if (in != null) {
	    try {
		in.close();
	    } catch (IOException e) {
		// ignore
	    }
	}
    }

    /**
     * The system bundle cannot be uninstalled.
     */
    public void uninstall() throws BundleException {
	framework.checkAdminPermission();
	// The permission check comes first, so a caller without admin permission fails there rather
	// than with this exception.
	throw new BundleException(Msg.formatter.getString("BUNDLE_SYSTEMBUNDLE_UNINSTALL_EXCEPTION"));
    }

    /**
     * Return true if the system bundle has the given permission
     *
     * @param permission  the permission to check
     */
    public boolean hasPermission(Object permission) {
	if (domain != null) {
	    // When a domain exists, objects that are not a Permission are always refused.
	    if (permission instanceof Permission)
		return domain.implies((Permission) permission);
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * Nothing to unresolve
     */
    protected void unresolvePermissions(Hashtable pkgs) {
	// nothing to do
    }
}
