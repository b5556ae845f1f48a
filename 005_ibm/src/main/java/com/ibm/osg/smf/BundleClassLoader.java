package com.ibm.osg.smf;

import com.ibm.osg.smf.platform.BundleEntry;
import com.ibm.osg.smf.platform.BundleFile;

import java.io.IOException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

/**
 * The class loader of one Bundle-ClassPath entry. A class is looked up first through the parent,
 * the bundle's ImportClassLoader (system class path, then the exporters of imported packages),
 * then in every classpath entry of the bundle. Subclasses read the entries of their file.
 */
public class BundleClassLoader extends ClassLoader {
    /** The bundle's loader. */
    protected BundleLoader loader;

    /** The domain of the classes defined here; null without a security manager. */
    protected ProtectionDomain domain;

    /** The import class loader. */
    protected ClassLoader importLoader;

    protected BundleClassLoader(ClassLoader parent, BundleLoader loader) {
	super(parent);
	importLoader = parent;
	this.loader = loader;
	domain = loader.bundle.getProtectionDomain();
    }

    /**
     * Releases this loader. The classpath entry's file is closed by the subclass.
     */
    protected void close() {
	importLoader = null;
    }

    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
	Class clazz = findLoadedClass(name);
	if (clazz == null) {
	    ClassLoader parent = importLoader;
	    try {
		if (parent == null)
		    throw new ClassNotFoundException(name);
		clazz = parent.loadClass(name);
	    } catch (ImportClassNotFoundException e) {
		throw e;
	    } catch (ClassNotFoundException e) {
		clazz = loader.findClass(name);
	    }
	}
	if (resolve)
	    resolveClass(clazz);
	return clazz;
    }

    protected synchronized Class findClass(String name) throws ClassNotFoundException {
	Class clazz = findLoadedClass(name);
	if (clazz != null)
	    return clazz;
	return findClassImpl(name);
    }

    /**
     * Defines the named class from this entry's file.
     */
    protected Class findClassImpl(String name) throws ClassNotFoundException {
	throw new ClassNotFoundException(name);
    }

    protected BundleEntry findEntry(String name) {
	return findEntryImpl(name);
    }

    protected BundleEntry findEntryImpl(String name) {
	return null;
    }

    protected BundleFile getFile() {
	return null;
    }

    public URL getResource(String name) {
	try {
	    return super.getResource(name);
	} catch (ImportResourceNotFoundException e) {
	    return null;
	}
    }

    protected URL findResource(String name) {
	return loader.findResource(name);
    }

    protected Enumeration findResources(String name) throws IOException {
	return loader.findResources(name);
    }

    protected String findLibrary(String name) {
	return loader.findLibrary(name);
    }
}
