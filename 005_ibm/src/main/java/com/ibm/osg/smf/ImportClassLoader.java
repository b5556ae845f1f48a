/*
 * Resolves the classes and resources a bundle imports from other bundles' loaders. loadClass and
 * getResource ask the parent loader first, or the system loader when there is none, and only then
 * fall back to findClass or findResource. Those turn a class or resource name into a package name
 * and ask getExporter for the exporting BundleLoader. getExporter checks the imports table filled
 * by addImport, then the dynamic import patterns parsed in the constructor, which make the owning
 * BundleLoader import the package on demand. close drops the loader, parent and table references.
 */
package com.ibm.osg.smf;

import com.ibm.osg.smf.platform.BundleEntry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ImportClassLoader
 *
 */
public class ImportClassLoader extends ClassLoader {
	// back pointer to the BundleLoader
	protected BundleLoader loader;
	// imported BundleLoaders, keys are Strings (packageNames), values are BundleLoaders
	protected Hashtable imports = null;
	// our parent classloader (only valid for pre defined/builtin classloaders)
	protected ClassLoader parent;

	// imported packages
	protected boolean dynamicImportPackageAll;
	protected String[] dynamicImportPackageStems;
	protected String[] dynamicImportPackages;
	
/**
 * ImportClassLoader
 *
 * @param l
 */
protected ImportClassLoader(BundleLoader l) {
	super();
	loader = l;
	// Runs after loader is set, because it reads the manifest through it; isDynamicallyImported
	// relies on the fields it fills.
	initDynamicImportPackage(loader.manifest.DynamicImportPackage);
	try {
		// If getParent throws NoSuchMethodError, parent stays null, and class and resource lookups
		// then go to the system loader.
		parent = getParent();
	} catch (NoSuchMethodError err) {
		// getParent doesn't exist
		parent = null;
	}
}

/**
 * close
 */
protected void close() {
	parent = null;
	loader = null;
	imports = null;
}

/**
 * addImport
 *
 * @param packageName
 * @param loader
 */
protected void addImport(String packageName, BundleLoader loader) {
	// The table is created lazily under a lock, sized at twice the number of static ImportPackage
	// entries (10 entries give 20) or 37 when there are none.
	if (imports == null) {
		synchronized (this) {
			if (imports == null) {
				Vector ImportPackage = this.loader.manifest.ImportPackage;
				int size = ImportPackage == null ? 37 : ImportPackage.size() << 1;
				imports = new Hashtable(size);
			}
		}
	}
	synchronized (imports) {
		// The first exporter registered for a package wins; later calls for the same package are
		// ignored.
		if (imports.containsKey(packageName) == false)
			imports.put(packageName, loader);
	}
}

/**
 * getImportedPackages
 *
 * @return String[]
 */
protected String[] getImportedPackages() {
	if (imports != null) {
		synchronized (imports) {
			int size = imports.size();
			// An empty or missing table yields null, not an empty array.
			if (size > 0) {
				String[] importedPackages = new String[size];
				Enumeration iter = imports.keys();
				// Keys are read while the table's lock is held, so the enumeration matches the
				// size taken above.
				for (int i=0;i<size;i++)
					importedPackages[i] = (String)iter.nextElement();
				return importedPackages;
			}
		}
	}
	return null;
}

/**
 * releaseImports
 */
protected void releaseImports() {
	// The table object is kept, so later addImport calls reuse it.
	if (imports != null) 
		imports.clear();
}

/**
 * getExporter
 *
 * @param packageName
 * @return BundleLoader
 */
protected BundleLoader getExporter(String packageName) {
	if (imports != null) {
		BundleLoader l = (BundleLoader)imports.get(packageName);
		if (l != null)
			return l;
	}
	
	// Only reached for packages with no static import; importPackage's result, possibly null, is
	// returned as is.
	if (isDynamicallyImported(packageName)) {
		return loader.importPackage(packageName);
	}
	
	return null;
}

/**
 * isDynamicallyImported
 * 
 * @param packageName
 * @return boolean
 */
protected boolean isDynamicallyImported(String packageName) {
	if (dynamicImportPackageAll)
		return true;
	
	// Every java.* package counts as dynamically imported, whatever the manifest says.
	if (packageName.startsWith("java."))
		return true;
	
	String[] importPackages = dynamicImportPackages;
	if (importPackages != null) {
		int size = importPackages.length;
		for (int i=0;i<size;i++) {
			if (packageName.equals(importPackages[i]))
				return true;
		}
	}
	
	importPackages = dynamicImportPackageStems;
	if (importPackages != null) {
		int size = importPackages.length;
		for (int i=0;i<size;i++) {
			// Stems keep their trailing dot, so "com.foo." matches "com.foo.bar" but not
			// "com.foobar" or "com.foo" itself.
			if (packageName.startsWith(importPackages[i]))
				return true;
		}
	
		return false;
	}

	return false;
}

/**
 * loadClass
 *
 * @param name
 * @return Class
 * @exception ClassNotFoundException
 */
public Class loadClass(String name) throws ClassNotFoundException {
	Class result;
	try {
		// Parent-first delegation: only a ClassNotFoundException from the parent leads to the
		// import lookup.
		result = parent != null ? parent.loadClass(name) : findSystemClass(name);
	} catch (ClassNotFoundException ex) {
		result = findClass(name);
	}
	return result;
}

/**
 * findClass
 *
 * @param name
 * @return Class
 * @exception ClassNotFoundException
 */
protected Class findClass(String name) throws ClassNotFoundException {
	String packageName = getPackageName(name);
	if (packageName != null) {
		BundleLoader l = getExporter(packageName);
		if (l != null) {
			try {
				return l.findClass(name);
			} catch (ClassNotFoundException ex ) {
				// Once an exporter is found, its failure is reported as
				// ImportClassNotFoundException; names with no package or no exporter get a plain
				// ClassNotFoundException.
				throw new ImportClassNotFoundException(name);
			}
		}
	}

	throw new ClassNotFoundException(name);
}

/**
 * getResource
 *
 * @param name
 * @return URL
 */
public URL getResource(String name) {
	URL result = parent != null ? parent.getResource(name) : (ClassLoader.getSystemResource(name));
	if (result != null)
		return result;
		              
	return findResource(name);
}

/**
 * getResourceAsStream
 *
 * @param name
 * @return InputStream
 */
public InputStream getResourceAsStream(String name) {
	InputStream result = parent != null ? parent.getResourceAsStream(name) : (ClassLoader.getSystemResourceAsStream(name));
	if (result != null)
		return result;
	
	// findEntry can throw ImportResourceNotFoundException when the exporter lacks the entry; an
	// IOException while opening gives null.
	BundleEntry entry = findEntry(name);
	if (entry != null) {
		try {
			return entry.getInputStream();
		} catch (IOException err) {
			// ignore
		}
	}
	
	return null;
}

/**
 * findResource
 *
 * @param resName
 * @return URL
 */
protected URL findResource(String resName) {
	String packageName = getResourcePackageName(resName);
	if (packageName != null) {
		BundleLoader l = getExporter(packageName);
		if (l != null) {
			// An exporter without the resource throws ImportResourceNotFoundException instead of
			// returning null; since getResource declares nothing, it must be unchecked and reaches
			// getResource's caller.
			URL url = l.findResource(resName);
			if (url != null)
				return url;
			else
				throw new ImportResourceNotFoundException(resName);
		}
	}

	return null;
}

/**
 * findResources
 *
 * @param resName
 * @return Enumeration
 * @exception IOException
 */
protected Enumeration findResources(String resName) throws IOException {
	String packageName = getResourcePackageName(resName);
	if (packageName != null) {
		BundleLoader l = getExporter(packageName);
		if (l != null)
			return l.findResources(resName);
	}
	return null;
}

/**
 * findEntry
 *
 * @param resName
 * @return BundleEntry
 */
protected BundleEntry findEntry(String resName) {
	String packageName = getResourcePackageName(resName);
	if (packageName != null) {
		BundleLoader l = getExporter(packageName);
		if (l != null) {
			BundleEntry entry = l.findEntry(resName);
			if (entry != null)
				return entry;
			else
				throw new ImportResourceNotFoundException(resName);
		}
	}
	return null;
}

/**
 * getPackageName
 *
 * @param name
 * @return String
 */
protected static String getPackageName(String name) {
	if (name != null) {
		// Requiring dot > 0 makes "C" and ".C" give null; "a.b.C" gives "a.b".
		int dot = name.lastIndexOf('.');
		if (dot > 0)
			return name.substring(0, dot);
	}
	return null;
}

/**
 * getResourcePackageName
 *
 * @param name
 * @return String
 */
protected static String getResourcePackageName(String name) {
	if (name != null) {
		int offset = 0;		
		// One leading slash is skipped: "/com/foo/x.txt" gives offset 1 and lastSlash 8, so
		// "com/foo" becomes "com.foo"; "x.txt" and "/x.txt" give null.
		if ((name.length() > 1) && (name.charAt(0) == '/'))
			offset = 1;
			
		int lastSlash = name.lastIndexOf('/');
		if (lastSlash > offset)
			return name.substring(offset, lastSlash).replace('/', '.');
	}
	return null;
}

/**
 * initDynamicImportPackage
 *
 * @param pkgs
 */
protected void initDynamicImportPackage(String[] pkgs) {
	if (pkgs == null)
		return;
		
	int count = pkgs.length;
	Vector stems = new Vector(count, 10);
	Vector names = new Vector(count, 10);
	
	for (int i=0;i<count;i++) {
		String pkg = pkgs[i];
		// A "*" ends parsing at once; stems and names gathered so far are discarded.
		if (pkg.equals("*")) {
			// import all packages - thats all we need to know
			dynamicImportPackageAll = true;
			return;
		} else if (pkg.endsWith(".*")) {
			// a stem
			// chop off the * so we match as startsWith(packageName)
			stems.addElement(pkg.substring(0, pkg.length() - 1));
		} else {
			names.addElement(pkg);
		}
	}
	
	//
	// Now store the results
	//
	count = stems.size();
	// Arrays stay null when empty, which isDynamicallyImported checks before looping.
	if (count > 0) {
		String[] stemsArray = new String[count];
		stems.copyInto(stemsArray);
		dynamicImportPackageStems = stemsArray;
	}
	
	count = names.size();
	if (count > 0) {
		String[] namesArray = new String[count];
		names.copyInto(namesArray);
		dynamicImportPackages = namesArray;
	}
}

}
