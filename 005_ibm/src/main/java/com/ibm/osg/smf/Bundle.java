package com.ibm.osg.smf;

import com.ibm.osg.smf.platform.BundleEntry;
import com.ibm.osg.smf.platform.BundleFile;
import com.ibm.pvc.resman.BundleResourceManager;
import com.ibm.pvc.resman.MemorySpaceReference;
import com.ibm.pvc.resman.ResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Permission;
import java.security.ProtectionDomain;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;

/**
 * An installed bundle. Its file, manifest and persistent status are kept by the platform; once
 * loaded it has a BundleLoader. Bundles sort by id.
 *
 * <p>start/stop/update/uninstall change the state under the bundle's state change lock. The
 * framework drives the non-persistent part through the hooks: load/unload (class loaders),
 * resolve/export (package wiring), resume/suspend (activator), refresh and reload.
 */
public class Bundle implements org.osgi.framework.Bundle, Comparable {
    protected long id;

    protected Framework framework;

    protected BundleFile file;

    protected BundleManifest manifest;

    protected String location;

    protected BundleLoader loader;

    /** Manages the bundle's resources and runs its activator, once the framework's resource manager took it on. */
    protected BundleResourceManager resources;

    protected int state;

    protected BundleContext context;

    protected ProtectionDomain domain;

    protected long lastModified;

    /** The thread changing the state, and how many times it entered the change. */
    protected Thread stateChanging;

    protected int stateChangeCount;

    /** How long to wait for another thread's state change, in ms. */
    protected static final long STATE_CHANGE_TIMEOUT = 5000;

    /**
     * The third argument is not kept: the system bundle passes null there.
     */
    protected Bundle(long id, BundleFile file, Object data, BundleManifest manifest, String location, Framework framework) {
	this.id = id;
	this.file = file;
	this.manifest = manifest;
	this.location = location;
	this.framework = framework;
	state = INSTALLED;
	lastModified = framework.platform.getLastModified(id);
    }

    // Hooks driven by the framework

    /**
     * Creates the bundle's class loaders. The bundle is then INSTALLED (unresolved).
     */
    protected void load() throws BundleException {
	if (loader != null)
	    return;
	if (System.getSecurityManager() != null)
	    domain = framework.permissionAdmin.createProtectionDomain(this);
	loader = new BundleLoader(this, file, manifest);
	try {
	    loader.createClassLoaders();
	} catch (BundleException e) {
	    loader = null;
	    file.close();
	    throw e;
	}
    }

    /**
     * Closes the class loaders, leaving the manifest.
     *
     * @return true if the bundle was loaded.
     */
    protected boolean unload() {
	if (loader == null)
	    return false;
	loader.close();
	loader = null;
	if (state != UNINSTALLED)
	    state = INSTALLED;
	return true;
    }

    /**
     * Takes over the file and manifest of the new version of this bundle.
     *
     * @return true if the old exports stay until packages are refreshed.
     */
    protected boolean reload(Bundle newBundle) throws BundleException {
	boolean pending = releaseLoader();
	file = newBundle.file;
	manifest = newBundle.manifest;
	lastModified = newBundle.lastModified;
	state = INSTALLED;
	if (framework.isActive())
	    load();
	return pending;
    }

    /**
     * Gives up the loader. Its exports go unless other bundles import them; then they stay,
     * pending removal, until packages are refreshed.
     *
     * @return true if the exports are pending removal.
     */
    protected boolean releaseLoader() {
	BundleLoader l = loader;
	if (l == null)
	    return false;
	loader = null;
	Exporters exporters = framework.packageAdmin.getExporters();
	if (l.unexportPackages(exporters)) {
	    framework.packageAdmin.removalPending(l);
	    return true;
	}
	l.unimportPackages(exporters);
	l.close();
	return false;
    }

    /**
     * Drops the package wiring and class loaders; the bundle is loaded again, unresolved.
     */
    protected void refresh() throws BundleException {
	if (loader != null) {
	    loader.unexportPackages(framework.packageAdmin.getExporters());
	    loader.close();
	    loader = null;
	}
	if (state != UNINSTALLED) {
	    boolean resolved = (state != INSTALLED);
	    state = INSTALLED;
	    if (resolved)
		framework.publishBundleEvent(BundleEvent.UNRESOLVED, this);
	    load();
	}
    }

    /**
     * Releases everything at framework close.
     */
    protected void close() {
	if (context != null) {
	    context.close();
	    context = null;
	}
	if (loader != null) {
	    loader.close();
	    loader = null;
	}
	state = UNINSTALLED;
    }

    protected MemorySpaceReference getMemorySpace() {
	if (resources != null)
	    return resources.getMemorySpace();
	return ResourceManager.getMemorySpaceAdapter().getMemorySpaceFor(this);
    }

    protected boolean isUnresolved() {
	return state == INSTALLED;
    }

    protected boolean isActive() {
	return state == ACTIVE;
    }

    /**
     * Starts the bundle now: resolves it and calls its activator. A bundle whose start level is
     * above the active start level stays as it is.
     */
    protected void resume() throws BundleException {
	if (state == ACTIVE || state == UNINSTALLED || !framework.startLevel.isLevelActive(this))
	    return;
	load();
	if (isUnresolved())
	    framework.packageAdmin.resolveBundles();
	if (isUnresolved()) {
	    BundleException e = loader.resolveException;
	    throw (e != null) ? e : new BundleException(Msg.formatter.getString("BUNDLE_UNRESOLVED_EXCEPTION"));
	}
	state = STARTING;
	// a bundle states no resource requirements of its own: the manager's defaults apply
	if (resources == null && framework.resourceManager != null)
	    resources = framework.resourceManager.manage(this, new Properties());
	context = createContext();
	try {
	    context.start();
	} catch (BundleException e) {
	    context.close();
	    context = null;
	    state = RESOLVED;
	    throw e;
	}
	state = ACTIVE;
	framework.publishBundleEvent(BundleEvent.STARTED, this);
    }

    /**
     * Stops the bundle now: calls its activator and closes its context.
     */
    protected void suspend() throws BundleException {
	if (state != ACTIVE)
	    return;
	state = STOPPING;
	BundleException error = null;
	try {
	    context.stop();
	} catch (BundleException e) {
	    error = e;
	}
	context.close();
	context = null;
	state = RESOLVED;
	framework.publishBundleEvent(BundleEvent.STOPPED, this);
	if (error != null)
	    throw error;
    }

    protected void unresolvePermissions(Hashtable pkgs) {
	if (domain != null)
	    framework.permissionAdmin.unresolvePermissions(domain);
    }

    protected BundleContext createContext() {
	return new BundleContext(this);
    }

    /**
     * Returns the context while the bundle is started; null otherwise.
     */
    protected BundleContext getContext() {
	return context;
    }

    protected ProtectionDomain getProtectionDomain() {
	return domain;
    }

    protected void export(Exporters exporters) {
	if (loader != null)
	    loader.exportPackages(exporters);
    }

    protected boolean resolve(Exporters exporters, boolean doIt) {
	if (loader == null)
	    return false;
	boolean resolved = loader.importPackages(exporters, doIt);
	if (resolved && doIt && state == INSTALLED) {
	    state = RESOLVED;
	    framework.publishBundleEvent(BundleEvent.RESOLVED, this);
	}
	return resolved;
    }

    /**
     * Waits until no other thread changes the state of this bundle, then holds the change.
     */
    protected synchronized void beginStateChange() throws BundleException {
	Thread current = Thread.currentThread();
	long end = System.currentTimeMillis() + STATE_CHANGE_TIMEOUT;
	while (stateChanging != null && stateChanging != current) {
	    long wait = end - System.currentTimeMillis();
	    if (wait <= 0)
		throw new BundleException(Msg.formatter.getString("BUNDLE_STATE_CHANGE_EXCEPTION"));
	    try {
		wait(wait);
	    } catch (InterruptedException e) {
		throw new BundleException(Msg.formatter.getString("BUNDLE_STATE_CHANGE_EXCEPTION"), e);
	    }
	}
	stateChanging = current;
	stateChangeCount++;
    }

    protected synchronized void completeStateChange() {
	if (stateChanging == Thread.currentThread() && --stateChangeCount == 0) {
	    stateChanging = null;
	    notifyAll();
	}
    }

    protected void checkValid() {
	if (state == UNINSTALLED)
	    throw new IllegalStateException(Msg.formatter.getString("BUNDLE_UNINSTALLED_EXCEPTION"));
    }

    // org.osgi.framework.Bundle

    public int getState() {
	return state;
    }

    public void start() throws BundleException {
	framework.checkAdminPermission();
	checkValid();
	beginStateChange();
	try {
	    framework.platform.setStatus(this, framework.platform.getStatus(this) | Constants.BUNDLE_STARTED);
	    if (framework.isActive())
		resume();
	} finally {
	    completeStateChange();
	}
    }

    public void stop() throws BundleException {
	framework.checkAdminPermission();
	checkValid();
	beginStateChange();
	try {
	    framework.platform.setStatus(this, framework.platform.getStatus(this) & ~Constants.BUNDLE_STARTED);
	    suspend();
	} finally {
	    completeStateChange();
	}
    }

    public void update() throws BundleException {
	update(null);
    }

    /**
     * Installs the new version from the stream (or from the location when null). A started
     * bundle is stopped and started again; if the new version can't be installed, the original
     * stays.
     */
    public void update(InputStream in) throws BundleException {
	framework.checkAdminPermission();
	checkValid();
	beginStateChange();
	try {
	    boolean wasActive = isActive();
	    if (wasActive) {
		try {
		    suspend();
		} catch (BundleException e) {
		    framework.publishFrameworkEvent(FrameworkEvent.ERROR, this, e);
		}
	    }
	    try {
		framework.platform.updateBundle(id, in);
		reload(framework.createBundle(id, location));
		framework.publishBundleEvent(BundleEvent.UPDATED, this);
	    } finally {
		// also when the update failed: the original version is started again
		if (wasActive && framework.isActive())
		    resume();
	    }
	} finally {
	    completeStateChange();
	}
    }

    public void uninstall() throws BundleException {
	framework.checkAdminPermission();
	checkValid();
	beginStateChange();
	try {
	    if (isActive()) {
		try {
		    suspend();
		} catch (BundleException e) {
		    framework.publishFrameworkEvent(FrameworkEvent.ERROR, this, e);
		}
	    }
	    if (resources != null) {
		resources.close();
		resources = null;
	    }
	    releaseLoader();
	    framework.bundles.removeElement(this);
	    state = UNINSTALLED;
	    framework.platform.uninstallBundle(id);
	    framework.publishBundleEvent(BundleEvent.UNINSTALLED, this);
	} finally {
	    completeStateChange();
	}
    }

    public Dictionary getHeaders() {
	framework.checkAdminPermission();
	return manifest.getHeaders();
    }

    public Dictionary getHeaders(String localeString) {
	return getHeaders();
    }

    public long getBundleId() {
	return id;
    }

    public String getLocation() {
	framework.checkAdminPermission();
	return location;
    }

    public String getSymbolicName() {
	return manifest.getHeaderValue(Constants.BUNDLE_SYMBOLICNAME);
    }

    public org.osgi.framework.ServiceReference[] getRegisteredServices() {
	checkValid();
	return framework.getRegisteredServices(this);
    }

    public org.osgi.framework.ServiceReference[] getServicesInUse() {
	checkValid();
	return framework.getServicesInUse(this);
    }

    public boolean hasPermission(Object permission) {
	checkValid();
	if (domain == null)
	    return true;
	return (permission instanceof Permission) && domain.implies((Permission) permission);
    }

    public URL getResource(String name) {
	checkValid();
	BundleLoader l = loader;
	return (l == null) ? null : l.getResource(name);
    }

    public Class loadClass(String name) throws ClassNotFoundException {
	checkValid();
	if (isUnresolved())
	    framework.packageAdmin.resolveBundles();
	BundleLoader l = loader;
	if (l == null)
	    throw new ClassNotFoundException(name);
	return l.loadClass(name);
    }

    public Enumeration getResources(String name) throws IOException {
	checkValid();
	BundleLoader l = loader;
	return (l == null) ? null : l.getResources(name);
    }

    public Enumeration getEntryPaths(String path) {
	checkValid();
	return (loader == null) ? null : file.getEntryPaths(path);
    }

    public URL getEntry(String name) {
	checkValid();
	BundleLoader l = loader;
	if (l == null)
	    return null;
	String entryName = (name.length() > 1 && name.charAt(0) == '/') ? name.substring(1) : name;
	BundleEntry entry = file.getEntry(entryName);
	return (entry == null) ? null : l.createResourceURL(entry, -1, entryName);
    }

    public long getLastModified() {
	return lastModified;
    }

    /**
     * Returns the entries below path whose names match the pattern ("*" stands for any text).
     */
    public Enumeration findEntries(String path, String pattern, boolean recurse) {
	Vector result = new Vector();
	findEntries(path, pattern == null ? "*" : pattern, recurse, result);
	return (result.size() == 0) ? null : result.elements();
    }

    protected void findEntries(String path, String pattern, boolean recurse, Vector result) {
	Enumeration paths = getEntryPaths(path);
	while (paths != null && paths.hasMoreElements()) {
	    String entry = (String) paths.nextElement();
	    if (entry.endsWith("/")) {
		if (recurse)
		    findEntries(entry, pattern, recurse, result);
		continue;
	    }
	    String name = entry.substring(entry.lastIndexOf('/') + 1);
	    if (matches(name, pattern)) {
		URL url = getEntry(entry);
		if (url != null)
		    result.addElement(url);
	    }
	}
    }

    protected static boolean matches(String name, String pattern) {
	int star = pattern.indexOf('*');
	if (star == -1)
	    return name.equals(pattern);
	String head = pattern.substring(0, star);
	if (!name.startsWith(head))
	    return false;
	String rest = pattern.substring(star + 1);
	for (int i = head.length(); i <= name.length(); i++)
	    if (matches(name.substring(i), rest))
		return true;
	return false;
    }

    public int compareTo(Object o) {
	long other = ((Bundle) o).id;
	return (id < other) ? -1 : ((id == other) ? 0 : 1);
    }

    public String toString() {
	return location + " [" + id + "]";
    }
}
