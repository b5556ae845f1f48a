/*
 * Manages class and resource loading for one bundle. The constructor opens the bundle file.
 * createClassLoaders builds an import loader, then either one class loader per manifest class-path
 * entry or a single loader for the whole file. The lookup methods search those loaders in
 * class-path order. Resource lookups need a per-bundle resource permission and return URLs on the
 * bundle protocol. Package wiring runs through a shared Exporters table and the import loader.
 * close releases the loaders and the file and nulls the references, so no lookup may follow it.
 */
package com.ibm.osg.smf;

import com.ibm.osg.security.action.GetProperty;
import com.ibm.osg.smf.platform.BundleEntry;
import com.ibm.osg.smf.platform.BundleFile;
import com.ibm.osg.smf.platform.Platform;
import com.ibm.osg.smf.protocol.bundle.Handler;
import com.ibm.pvc.resman.MemorySpaceReference;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.PackagePermission;

public class BundleLoader {
	/**
	 * Captured once at construction and stamped on every entry this loader hands out, so all of
	 * its entries report the same time.
	 */
	protected long time;
	
	protected Bundle bundle;

	protected BundleFile file;

	protected BundleManifest manifest;

	protected BundleClassLoader bcl;

	protected ImportClassLoader icl;

	protected String bundleid;

	/**
	 * Null when the manifest has no class path; otherwise one slot per class-path entry. A slot is
	 * null when its entry was not found, and every lookup skips null slots.
	 */
	protected BundleClassLoader[] classpath;

	/**
	 * Set by importPackages when any import cannot be satisfied, and cleared when all of them can.
	 */
	protected BundleException resolveException;

	protected int bufferSize = 8192;

	/**
	 * Created lazily by checkResourcePermission and reused afterwards.
	 */
	protected BundleResourcePermission resourcePermission;

	protected BundleLoader(Bundle bundle, BundleFile file,
			BundleManifest manifest) throws BundleException {
		this.bundle = bundle;
		this.file = file;
		this.manifest = manifest;
		time=System.currentTimeMillis();
		bundleid = Long.toString(bundle.id);
		// The property overrides the 8192 default only when it parses as an int; a value such as
		// "abc" is ignored.
		String buffersize = bundle.framework
				.getProperty(Constants.SMF_LOADERBUFFERSIZE_PROPERTY);
		if (buffersize != null){
			try{
				bufferSize = Integer.parseInt(buffersize);
			}catch(NumberFormatException e){
			}
		}
		try {
			// An open failure is rethrown as BundleException, so a constructed loader always holds
			// an opened file; close is what closes it.
			file.open();
		} catch (IOException e) {
			throw new BundleException(Msg.formatter
					.getString("BUNDLE_READ_EXCEPTION"), e);
		}
	}

	/**
	 * The file != null guard makes a second call a no-op. With a class path, each non-null
	 * class-path loader is closed; without one, the single bcl is closed.
	 */
	protected void close() {
		if (file != null) {
			if (classpath != null) {
				int l = classpath.length;
				for (int i = 0; i < l; i++) {
					BundleClassLoader c = classpath[i];
					if (c != null) {
						c.close();
					}
				}
			} else {
				bcl.close();
			}
			icl.close();
			bcl = null;
			icl = null;
			manifest = null;
			// The file is closed only after the loaders built on it or on its entries have been
			// closed.
			file.close();
			file = null;
			bundle = null;
		}
	}

	/**
	 * Requires createClassLoaders to have run, otherwise bcl is null.
	 */
	protected Class loadClass(String className) throws ClassNotFoundException {
		return bcl.loadClass(className);
	}

	protected URL getResource(String name) {
		return bcl.getResource(name);
	}

	/**
	 * Tries each class-path loader in order and returns the first hit, swallowing
	 * ClassNotFoundException so the next entry is tried. With class path [".", "lib/a.jar"] and
	 * the class only in a.jar, index 0 throws and index 1 returns.
	 */
	protected Class findClass(String className) throws ClassNotFoundException {
		if (classpath == null) {
			return bcl.findClass(className);
		}
		int l = classpath.length;
		for (int i = 0; i < l; i++) {
			BundleClassLoader c = classpath[i];
			if (c != null) {
				try {
					return c.findClass(className);
				} catch (ClassNotFoundException e) {
				}
			}
		}
		throw new ClassNotFoundException(className);
	}

	protected URL findResource(String name) {
		// Strips one leading slash so "/a/b.txt" and "a/b.txt" find the same entry; a lone "/" is
		// kept because of the length check.
		if (name.length() > 1 && name.charAt(0) == '/') {
			name = name.substring(1);
		}
		// Falls back to admin permission: null is returned only when both the resource check and
		// the admin check fail.
		try {
			checkResourcePermission();
		} catch (SecurityException e) {
			try {
				bundle.framework.checkAdminPermission();
			} catch (SecurityException ee) {
				return null;
			}
		}
		if (classpath != null) {
			int l = classpath.length;
			BundleEntry entry;
			for (int i = 0; i < l; i++) {
				BundleClassLoader c = classpath[i];
				if (c == null) {
					continue;
				}
				entry = c.findEntry(name);
				if (entry != null) {
					// The first matching entry wins, and its class-path index i becomes the URL
					// port.
					return createResourceURL(entry, i, name);
				}
			}
		} else {
			BundleEntry entry = bcl.findEntry(name);
			if (entry != null) {
				return createResourceURL(entry, 0, name);
			}
		}
		return null;
	}

	protected URL createResourceURL(final BundleEntry entry, final int index,
			final String name) {
		if (entry != null) {
			entry.setTime(time);
			return (URL) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					try{
						return new URL(Constants.SMF_URL_PROTOCOL , bundleid , index , "/" + name , new Handler(entry));
					}catch(MalformedURLException e){
					}
					return null;
				}
			});
		}
		return null;
	}

	/**
	 * Imported resources take precedence: the bundle's own class path is searched only when the
	 * import loader returns null, so the two result sets are never merged.
	 */
	protected Enumeration getResources(String name) throws IOException {
		Enumeration e = icl.findResources(name);
		if (e == null) {
			e = findResources(name);
		}
		return e;
	}

	protected Enumeration findResources(String name) throws IOException {
		if (name.length() > 1 && name.charAt(0) == '/') {
			name = name.substring(1);
		}
		int l = (classpath == null) ? 1 : classpath.length;
		// Initial capacity is one slot per class-path entry.
		Vector result = new Vector(l, 10);
		// Unlike findResource, there is no admin-permission fallback, and a denied check returns
		// null rather than an empty enumeration.
		try {
			checkResourcePermission();
		} catch (SecurityException e) {
			return null;
		}
		URL url;
		BundleEntry entry;
		if (classpath != null) {
			// Collects a match from every class-path entry, not only the first; createResourceURL
			// returns null for entries lacking the name, so those are dropped.
			for (int i = 0; i < l; i++) {
				BundleClassLoader c = classpath[i];
				if (c == null) {
					continue;
				}
				entry = c.findEntry(name);
				url = createResourceURL(entry, i, name);
				if (url != null) {
					result.addElement(url);
				}
			}
		} else {
			url = createResourceURL(bcl.findEntry(name), 0, name);
			if (url != null) {
				result.addElement(url);
			}
		}
		return result.elements();
	}

	/**
	 * Performs the same slash stripping, permission check and first-match search as findResource,
	 * but returns the raw entry stamped with this loader's time.
	 */
	protected BundleEntry findEntry(String name) {
		if (name.length() > 1 && name.charAt(0) == '/') {
			name = name.substring(1);
		}
		try {
			checkResourcePermission();
		} catch (SecurityException e) {
			return null;
		}
		BundleEntry entry = null;
		if (classpath != null) {
			int l = classpath.length;
			for (int i = 0; i < l; i++) {
				BundleClassLoader c = classpath[i];
				if (c == null) {
					continue;
				}
				entry = c.findEntry(name);
				if (entry != null) {
					break;
				}
			}
		} else {
			entry = bcl.findEntry(name);
		}
		if (entry != null){ 
			entry.setTime(time);
		}
		return entry;
	}

	protected String findLibrary(String name) {
		final Platform platform = bundle.framework.platform;
		final String n = name;
		// The platform lookup runs privileged on behalf of this bundle.
		String path = (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return platform.findLibrary(bundle, n);
			}
		});
		// A missing library publishes an ERROR framework event unless the system property is set
		// to something other than "true" (the default). Null is returned either way.
		if (path == null) {
			if ("true".equalsIgnoreCase((String) AccessController
					.doPrivileged(new GetProperty(
							"com.ibm.osg.smf.publishFindLibraryErrors",
							"true")))) {
				BundleException e = new BundleException(Msg.formatter
						.getString(
								"BUNDLE_LIBRARY_NOT_FOUND_EXCEPTION", name));
				bundle.framework.publishFrameworkEvent(FrameworkEvent.ERROR,
						bundle, e);
			}
		}
		return path;
	}

	protected Bundle getBundle() {
		return bundle;
	}

	protected MemorySpaceReference getMemorySpace() {
		// Returns null once close has cleared bundle.
		return (bundle == null) ? null : bundle.getMemorySpace();
	}

	/**
	 * Must run before any lookup. The import loader is created first because every bundle class
	 * loader takes it as parent.
	 */
	protected void createClassLoaders() throws BundleException {
		icl = createImportClassLoader();
		String[] bcp = manifest.BundleClassPath;
		if (bcp != null) {
			int len = bcp.length;
			classpath = new BundleClassLoader[len];
			for (int j = 0; j < len; j++) {
				String file = bcp[j];
				BundleEntry entry;
				// "." stands for the bundle file itself rather than a nested entry.
				if (file.equals(".")) {
					classpath[j] = createBundleClassLoader(icl, this.file);
					continue;
				}
				if (file.length() > 1 && file.charAt(0) == '/') {
					file = file.substring(1);
				}
				// Any other entry is looked up inside the bundle file and opened as a nested
				// bundle file.
				entry = this.file.getEntry(file);
				if (entry != null) {
					classpath[j] = createBundleClassLoader(icl, entry
							.toBundleFile());
				} else {
					// A missing entry leaves a null slot and may publish an ERROR event, but
					// class-loader creation continues with the remaining entries.
					classpath[j] = null;
					if ("true".equalsIgnoreCase((String) AccessController
							.doPrivileged(new GetProperty(
									"com.ibm.osg.smf.publishBundleClassPathErrors",
									"true")))) {
						BundleException e = new BundleException(Msg.formatter
								.getString(
										"BUNDLE_CLASSPATH_ENTRY_NOT_FOUND_EXCEPTION",
										file));
						bundle.framework.publishFrameworkEvent(
								FrameworkEvent.ERROR, bundle, e);
					}
				}
			}
			// bcl becomes the first non-null slot: for [missing.jar, "."] it is classpath[1]. If
			// every slot is null, bcl is a fallback loader held outside the array.
			for (int j = 0; j < len; j++) {
				bcl = classpath[j];
				if (bcl != null) {
					break;
				}
			}
			if (bcl == null) {
				bcl = new BundleClassLoader(icl, this);
			}
		} else {
			// With no class path, classpath stays null, which sends every lookup down its bcl-only
			// branch.
			bcl = createBundleClassLoader(icl, file);
		}
	}

	/**
	 * Creates a JXE class loader if the bundle file contains the JXE marker
	 * entry, otherwise a jar class loader.
	 */
	protected BundleClassLoader createBundleClassLoader(ClassLoader parent,
			BundleFile file) throws BundleException {
	
		if (file.getEntry(Constants.SMF_JXEBUNDLE_MARKER) != null) {
			try {
				return createJxeClassLoader(parent, file);
			} catch (BundleException be) {
				throw be;
			} catch (Throwable t) {
				throw new BundleException(Msg.formatter
						.getString("BUNDLE_JXE_UNSUPPORTED_EXCEPTION"), t);
			}

		}
		return createJarClassLoader(parent, file);

	}

	protected ImportClassLoader createImportClassLoader() {
		return new ImportClassLoader(this);
	}

	protected BundleClassLoader createJarClassLoader(ClassLoader parent,
			BundleFile file) throws BundleException {
		return new JarClassLoader(parent, this, file);
	}

	protected BundleClassLoader createJxeClassLoader(ClassLoader parent,
			BundleFile file) throws BundleException {

		return new JxeClassLoader(parent, this, file);
	}

	/**
	 * Succeeds only when the package is exported, this bundle may import it and the exporter still
	 * has a loader. It then binds this loader to the export, routes the package through the import
	 * loader and returns the exporter's loader; otherwise it returns null.
	 */
	protected BundleLoader importPackage(String name) {
		ExportedPackage entry = (ExportedPackage) bundle.framework.packageAdmin
				.getExportedPackage(name);
		if (entry != null && hasImportPackagePermission(name)) {
			BundleLoader loader = entry.getLoader();
			if (loader != null) {
				entry.bind(this);
				icl.addImport(name, loader);
				return loader;
			}
		}
		return null;
	}

	protected void exportPackages(Exporters exporters) {
		Vector exportPackages = manifest.ExportPackage;
		if (exportPackages == null) {
			return;
		}
		int size = exportPackages.size();
		PackageDescription pkg;
		ExportedPackage entry;
		for (int i = 0; i < size; i++) {
			pkg = (PackageDescription) exportPackages.elementAt(i);
			String name = pkg.getName();
			// An existing entry is kept when it is bound or compatible with this description. It
			// is replaced only when it is absent, or unbound and incompatible, and this bundle
			// holds export permission.
			entry = exporters.getPackage(name);
			if (entry != null) {
				if (entry.isBound()) {
					continue;
				}
				if (entry.isCompatibleWith(pkg)) {
					continue;
				}
			}

			if (!hasExportPackagePermission(name)) {
			    continue;
			}
			exporters.setPackage(name, new ExportedPackage(pkg, bundle));
		}
	}

	/**
	 * Works in two passes. The first only checks every import, collecting all failures into one
	 * comma-separated message. Binding happens in the second pass, and only when every import
	 * passed and executeAnt is true, so a failure leaves no partial wiring. A manifest without
	 * imports returns true.
	 */
	protected boolean importPackages(Exporters exporters, boolean executeAnt) {
		Vector importPackages = manifest.ImportPackage;
		if (importPackages != null) {
			StringBuffer errors = null;
			boolean result = true;
			int size = importPackages.size();
			PackageDescription pkg;
			for (int i = 0; i < size; i++) {
				pkg = (PackageDescription) importPackages.elementAt(i);
				String name = pkg.getName();
				PackageDescription exported = exporters.getPackage(name);

				if ((exported == null) || (!exported.isCompatibleWith(pkg))||(! hasImportPackagePermission(name))) {
					result = false;
					if (errors == null) {
						errors = new StringBuffer(256);
					} else {
						errors.append(", ");
					}
					errors.append(pkg);
				}
			}
			if (result) {
				resolveException = null;
				if (executeAnt) {
					for (int i = 0; i < size; i++) {
						pkg = (PackageDescription) importPackages
								.elementAt(i);
						String name = pkg.getName();
						ExportedPackage ep = exporters.getPackage(name);
						// ep is non-null here because the first pass already confirmed that each
						// name is present in exporters.
						BundleLoader loader = ep.getLoader();
						if (loader != null) {
							ep.bind(this);
							icl.addImport(name, loader);
						}
					}
					return true;
				}
				return true;
			}
			resolveException = new BundleException(Msg.formatter
					.getString("BUNDLE_UNRESOLVED_PACKAGES_EXCEPTION",
							errors));
			return false;
		}
		return true;
	}

	/**
	 * Returns true and removes nothing while any export owned by this loader is bound. Otherwise
	 * it removes only the entries whose loader is this one, so same-named exports from other
	 * bundles stay, and returns false.
	 */
	protected boolean unexportPackages(Exporters exporters) {
		if (exporters != null) {
			Vector exportPackages = manifest.ExportPackage;
			if (exportPackages != null) {
				ExportedPackage entry;
				int size = exportPackages.size();
				for (int i = 0; i < size; i++) {
					entry = exporters
							.getPackage(((PackageDescription) exportPackages
									.elementAt(i)).getName());
					if (entry != null && entry.getLoader() == this) {
						if (entry.isBound()) {
							return true;
						}
					}
				}
				String pkg;
				for (int i = 0; i < size; i++) {
					pkg = ((PackageDescription) exportPackages.elementAt(i))
							.getName();
					entry = exporters.getPackage(pkg);
					if (entry != null && entry.getLoader() == this) {
						exporters.removePackage(pkg);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Unbinds this loader from each exporter of its imported packages, then drops the import
	 * loader's imports. A null exporters argument does nothing at all.
	 */
	protected void unimportPackages(Exporters exporters) {
		if (exporters != null) {
			String[] imports = icl.getImportedPackages();
			if (imports != null) {
				for (int i = 0; i < imports.length; i++) {
					ExportedPackage ep = exporters
							.getPackage(imports[i]);
					if (ep != null) {
						ep.unbind(this);
					}
				}
			}
			icl.releaseImports();
		}
	}

	/**
	 * Without a protection domain the permission is treated as granted; the same holds for imports
	 * below.
	 */
	protected boolean hasExportPackagePermission(String name) {
		ProtectionDomain domain = bundle.getProtectionDomain();
		if (domain != null) {
			return domain
					.implies(new PackagePermission(name, PackagePermission.EXPORT));
		}
		return true;
	}

	protected boolean hasImportPackagePermission(String name) {
		ProtectionDomain domain = bundle.getProtectionDomain();
		if (domain != null) {
			return domain
					.implies(new PackagePermission(name, PackagePermission.IMPORT));
		}
		return true;
	}

	public String toString() {
		return file.toString();
	}

	/**
	 * Checks only when a security manager is installed. The cached permission is named by bundle
	 * id, and any SecurityException propagates to callers, which catch it.
	 */
	protected void checkResourcePermission() {
		// Check the bundle resource permission when a security manager is installed
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			if (resourcePermission == null) {
			    resourcePermission= new BundleResourcePermission(bundleid);
			}
			security.checkPermission(resourcePermission);
		}
	}
}
