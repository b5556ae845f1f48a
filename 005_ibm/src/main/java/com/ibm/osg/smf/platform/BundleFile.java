package com.ibm.osg.smf.platform;

import com.ibm.oti.vm.Jxe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The content of a bundle, or of a jar inside a bundle. This base class is empty: it is the
 * file of the system bundle.
 */
public class BundleFile {

    public BundleFile() {
    }

    public void open() throws IOException {
    }

    public void close() {
    }

    /**
     * Returns the named entry (no leading slash), or null.
     *
     * @throws IllegalStateException if the file is closed.
     */
    public BundleEntry getEntry(String name) {
	return null;
    }

    /**
     * Returns the names of the entries directly below the path, or null.
     */
    public Enumeration getEntryPaths(String path) {
	return null;
    }

    public String getName() {
	return "";
    }

    /**
     * Returns the file as a JXE image.
     */
    public Jxe toJxe() throws IOException {
	throw new IOException(getName());
    }

    public String toString() {
	return getName();
    }

    /**
     * Collects the names directly below path (which ends with "/" or is empty) from the names.
     */
    protected static Enumeration entryPaths(Enumeration names, String path) {
	if (path.length() > 0 && path.charAt(0) == '/')
	    path = path.substring(1);
	if (path.length() > 0 && !path.endsWith("/"))
	    path = path + "/";
	Vector result = new Vector();
	while (names.hasMoreElements()) {
	    String name = (String) names.nextElement();
	    if (name.length() > path.length() && name.startsWith(path)) {
		int slash = name.indexOf('/', path.length());
		String child = (slash == -1) ? name : name.substring(0, slash + 1);
		if (!result.contains(child))
		    result.addElement(child);
	    }
	}
	return result.size() == 0 ? null : result.elements();
    }

    /**
     * A bundle stored as a zip (jar) file.
     */
    public static class ZipBundleFile extends BundleFile {
	protected File file;

	protected ZipFile zip;

	public ZipBundleFile(File file) {
	    this.file = file;
	}

	public synchronized void open() throws IOException {
	    if (zip == null)
		zip = new ZipFile(file);
	}

	public synchronized void close() {
	    if (zip != null) {
		try {
		    zip.close();
		} catch (IOException e) {
		    // ignore
		}
		zip = null;
	    }
	}

	public BundleEntry getEntry(String name) {
	    ZipFile z = zip;
	    if (z == null)
		throw new IllegalStateException(file.getPath());
	    java.util.zip.ZipEntry entry = z.getEntry(name);
	    return (entry == null) ? null : new BundleEntry.ZipEntry(z, entry);
	}

	public Enumeration getEntryPaths(String path) {
	    ZipFile z = zip;
	    if (z == null)
		throw new IllegalStateException(file.getPath());
	    Vector names = new Vector();
	    for (Enumeration e = z.entries(); e.hasMoreElements();)
		names.addElement(((java.util.zip.ZipEntry) e.nextElement()).getName());
	    return entryPaths(names.elements(), path);
	}

	public String getName() {
	    return file.getPath();
	}

	public Jxe toJxe() throws IOException {
	    return new Jxe(file);
	}
    }

    /**
     * A jar held in memory, such as a jar inside a bundle. It is open from the start.
     */
    public static class MemoryBundleFile extends BundleFile {
	protected String name;

	protected Hashtable entries;

	public MemoryBundleFile(String name, InputStream in) throws IOException {
	    this.name = name;
	    entries = new Hashtable();
	    ZipInputStream zin = new ZipInputStream(in);
	    byte[] buf = new byte[4096];
	    java.util.zip.ZipEntry entry;
	    while ((entry = zin.getNextEntry()) != null) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int n; (n = zin.read(buf)) > 0;)
		    out.write(buf, 0, n);
		entries.put(entry.getName(), out.toByteArray());
	    }
	    zin.close();
	}

	public void close() {
	    entries = null;
	}

	public BundleEntry getEntry(String entryName) {
	    Hashtable e = entries;
	    if (e == null)
		throw new IllegalStateException(name);
	    byte[] bytes = (byte[]) e.get(entryName);
	    return (bytes == null) ? null : new BundleEntry.MemoryEntry(entryName, bytes);
	}

	public Enumeration getEntryPaths(String path) {
	    Hashtable e = entries;
	    if (e == null)
		throw new IllegalStateException(name);
	    return entryPaths(e.keys(), path);
	}

	public String getName() {
	    return name;
	}
    }
}
