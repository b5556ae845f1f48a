/*
 * Keeps the permissions of each bundle location and the default permissions, and saves them to a
 * properties file after every change. The constructor loads that file before any protection domain
 * exists. Each domain gets a BundlePermissions collection that is built lazily from the current
 * settings. Every set call checks admin permission, stores a copy, marks each live collection
 * unresolved so it is rebuilt on its next check, and rewrites the file. Collections are held
 * through weak references, so those of domains no longer in use are dropped on a later sweep.
 */
package com.ibm.osg.smf;

import com.ibm.osg.smf.platform.DefaultPlatform;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * Implements <code>org.osgi.service.permissionadmin</code>: the permissions of each bundle
 * location, and the default permissions of the bundles that have none. They are kept in the
 * system bundle's data area (permissions.properties).
 *
 * <p>When a security manager is installed, each bundle's protection domain grants the
 * permissions set for its location, else the default permissions, else AllPermission.
 */
public class PermissionAdmin implements org.osgi.service.permissionadmin.PermissionAdmin {
    /**
     * load and save use only these two key forms; on load, a key that matches neither is ignored.
     */
    protected static final String DEFAULT_KEY = "default.permissions";

    protected static final String LOCATION_PREFIX = "location.";

    protected Framework framework;

    /** The permissions by location (String to PermissionInfo[]). */
    protected Hashtable permissions;

    protected PermissionInfo[] defaultPermissions;

    /** Weak references to the permission collections of the protection domains handed out. */
    protected Vector collections;

    /**
     * The saved state is read here, so the first domain handed out already sees it.
     */
    protected PermissionAdmin(Framework framework) {
	this.framework = framework;
	permissions = new Hashtable();
	collections = new Vector();
	load();
    }

    public PermissionInfo[] getPermissions(String location) {
	PermissionInfo[] infos = (PermissionInfo[]) permissions.get(location);
	// A copy is returned, so changes to the returned array do not reach the stored one; null means
	// this location has none of its own.
	return (infos == null) ? null : (PermissionInfo[]) infos.clone();
    }

    public void setPermissions(String location, PermissionInfo[] infos) {
	framework.checkAdminPermission();
	// With the entry removed, the location falls back to the default permissions, or to
	// AllPermission if there are none.
	if (infos == null)
	    permissions.remove(location);
	else
	    permissions.put(location, infos.clone());
	changed();
    }

    public String[] getLocations() {
	// Locking the Hashtable keeps size and keys consistent while the array is filled; with no
	// locations the result is null, not an empty array.
	synchronized (permissions) {
	    if (permissions.size() == 0)
		return null;
	    String[] locations = new String[permissions.size()];
	    int i = 0;
	    for (Enumeration e = permissions.keys(); e.hasMoreElements();)
		locations[i++] = (String) e.nextElement();
	    return locations;
	}
    }

    public PermissionInfo[] getDefaultPermissions() {
	PermissionInfo[] infos = defaultPermissions;
	return (infos == null) ? null : (PermissionInfo[]) infos.clone();
    }

    public void setDefaultPermissions(PermissionInfo[] infos) {
	framework.checkAdminPermission();
	// Null clears the defaults, so bundles with no location entry get AllPermission.
	defaultPermissions = (infos == null) ? null : (PermissionInfo[]) infos.clone();
	changed();
    }

    /**
     * Returns a protection domain granting the permissions of the bundle's location.
     */
    protected ProtectionDomain createProtectionDomain(Bundle bundle) {
	// The collection looks up its location's settings only when checked, so later changes reach it
	// through unresolve.
	BundlePermissions collection = new BundlePermissions(bundle.location);
	synchronized (collections) {
	    // Passing false only removes cleared references, so the vector does not keep growing with
	    // each domain created.
	    sweepCollections(false);
	    collections.addElement(new WeakReference(collection));
	}
	return new ProtectionDomain(new CodeSource(null, (Certificate[]) null), collection);
    }

    /**
     * Forgets the permission objects of the domain, so that they are made again (with the
     * classes of the packages now exported) when next checked.
     */
    protected void unresolvePermissions(ProtectionDomain domain) {
	// Only collections made by this class can be unresolved; any other kind is left as it is.
	PermissionCollection collection = domain.getPermissions();
	if (collection instanceof BundlePermissions)
	    ((BundlePermissions) collection).unresolve();
    }

    protected void changed() {
	synchronized (collections) {
	    // Unresolve must reach every live collection before the next check, or a domain would keep
	    // granting the old permissions.
	    sweepCollections(true);
	}
	save();
    }

    private void sweepCollections(boolean unresolve) {
	// The index counts down so that removeElementAt does not shift entries not yet visited.
	for (int i = collections.size() - 1; i >= 0; i--) {
	    BundlePermissions c = (BundlePermissions) ((WeakReference) collections.elementAt(i)).get();
	    if (c == null)
		collections.removeElementAt(i);
	    else if (unresolve)
		c.unresolve();
	}
    }

    protected File getFile() {
	return framework.platform.getDataFile(framework.systemBundle, "permissions.properties");
    }

    protected void load() {
	Properties props = new Properties();
	// If the file cannot be loaded, nothing is set, so every bundle is granted AllPermission.
	if (!DefaultPlatform.load(props, getFile()))
	    return;
	for (Enumeration e = props.keys(); e.hasMoreElements();) {
	    String key = (String) e.nextElement();
	    PermissionInfo[] infos = decode(props.getProperty(key));
	    if (key.equals(DEFAULT_KEY))
		defaultPermissions = infos;
	    else if (key.startsWith(LOCATION_PREFIX))
		permissions.put(key.substring(LOCATION_PREFIX.length()), infos);
	}
    }

    protected void save() {
	Properties props = new Properties();
	// Null defaults are left out, so loading the file restores them as null.
	if (defaultPermissions != null)
	    props.put(DEFAULT_KEY, encode(defaultPermissions));
	for (Enumeration e = permissions.keys(); e.hasMoreElements();) {
	    String location = (String) e.nextElement();
	    props.put(LOCATION_PREFIX + location, encode((PermissionInfo[]) permissions.get(location)));
	}
	try {
	    DefaultPlatform.store(props, getFile());
	} catch (IOException e) {
	    // A failed write is published as an ERROR framework event from the system bundle; the
	    // settings in memory are kept.
	    framework.publishFrameworkEvent(org.osgi.framework.FrameworkEvent.ERROR, framework.systemBundle, e);
	}
    }

    /**
     * Each encoded info is followed by a newline, so two infos give "A\nB\n".
     */
    protected static String encode(PermissionInfo[] infos) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < infos.length; i++)
	    sb.append(infos[i].getEncoded()).append('\n');
	return sb.toString();
    }

    protected static PermissionInfo[] decode(String s) {
	Vector infos = new Vector();
	// StringTokenizer skips empty tokens, so blank lines and the final newline add nothing; an
	// empty value decodes to a zero-length array, which grants nothing rather than falling back to
	// the defaults.
	StringTokenizer st = new StringTokenizer(s, "\n");
	while (st.hasMoreTokens()) {
	    try {
		infos.addElement(new PermissionInfo(st.nextToken()));
	    } catch (IllegalArgumentException e) {
		// skip a damaged entry
	    }
	}
	PermissionInfo[] result = new PermissionInfo[infos.size()];
	infos.copyInto(result);
	return result;
    }

    /**
     * The permissions of one bundle location, made from its PermissionInfos when first checked.
     * A permission whose class cannot be loaded yet is left out until unresolve is called.
     */
    protected class BundlePermissions extends PermissionCollection {
	protected String location;

	protected Permissions resolved;

	protected BundlePermissions(String location) {
	    this.location = location;
	}

	protected synchronized void unresolve() {
	    resolved = null;
	}

	/**
	 * Synchronized, so concurrent checks build the set once. Order: the location's infos, else the
	 * defaults, else AllPermission. An empty array for the location grants nothing, while a
	 * missing entry lets the defaults apply.
	 */
	protected synchronized Permissions getResolved() {
	    if (resolved == null) {
		Permissions result = new Permissions();
		PermissionInfo[] infos = (PermissionInfo[]) permissions.get(location);
		if (infos == null)
		    infos = defaultPermissions;
		if (infos == null) {
		    result.add(new AllPermission());
		} else {
		    for (int i = 0; i < infos.length; i++) {
			Permission permission = createPermission(infos[i]);
			if (permission != null)
			    result.add(permission);
		    }
		}
		resolved = result;
	    }
	    return resolved;
	}

	protected Permission createPermission(PermissionInfo info) {
	    try {
		// The type is loaded through the package admin, so classes from packages exported by
		// bundles can be found. Any failure, such as no such class, no (String, String)
		// constructor or a throwing constructor, gives null, and the permission is left out until
		// the next unresolve.
		Class clazz = framework.packageAdmin.loadClass(info.getType());
		Constructor constructor = clazz.getConstructor(new Class[] { String.class, String.class });
		return (Permission) constructor.newInstance(new Object[] { info.getName(), info.getActions() });
	    } catch (Exception e) {
		return null;
	    }
	}

	public void add(Permission permission) {
	    // Permissions change only through the admin's set methods, never through the collection.
	    throw new SecurityException();
	}

	public boolean implies(Permission permission) {
	    // implies and elements both go through getResolved, so the first use after unresolve
	    // rebuilds the set.
	    return getResolved().implies(permission);
	}

	public Enumeration elements() {
	    return getResolved().elements();
	}
    }
}
