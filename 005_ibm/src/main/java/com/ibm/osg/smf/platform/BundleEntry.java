/*
 * Gives one way to read an entry of a bundle's content, whatever holds its bytes: a zip file on
 * disk, a byte array, or a block of OS memory. Each subclass supplies the stream, the size and the
 * name. toBundleFile reads the entry's stream once into a MemoryBundleFile, so a jar inside a
 * bundle can then be searched like a bundle.
 */
package com.ibm.osg.smf.platform;

import com.ibm.osg.smf.Msg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import org.osgi.framework.BundleException;

/**
 * An entry of a BundleFile.
 */
public abstract class BundleEntry {
    /** The time reported for the entry. */
    protected long time;

    public abstract InputStream getInputStream() throws IOException;

    public abstract long getSize();

    public abstract String getName();

    public void setTime(long time) {
	this.time = time;
    }

    public long getTime() {
	return time;
    }

    /**
     * Returns the entry, a jar, as a BundleFile.
     */
    public BundleFile toBundleFile() throws BundleException {
	try {
	    // The finally closes the stream even when the MemoryBundleFile constructor fails part way,
	    // and an IOException from reading becomes a BundleException.
	    InputStream in = getInputStream();
	    try {
		return new BundleFile.MemoryBundleFile(getName(), in);
	    } finally {
		in.close();
	    }
	} catch (IOException e) {
	    throw new BundleException(Msg.formatter.getString("BUNDLE_READ_EXCEPTION"), e);
	}
    }

    public String toString() {
	return getName();
    }

    /**
     * An entry of a zip file.
     */
    public static class ZipEntry extends BundleEntry {
	protected ZipFile zip;

	protected java.util.zip.ZipEntry entry;

	public ZipEntry(ZipFile zip, java.util.zip.ZipEntry entry) {
	    this.zip = zip;
	    this.entry = entry;
	    // Only zip entries take their time from the archive; the other subclasses report 0 until
	    // setTime is called.
	    time = entry.getTime();
	}

	public InputStream getInputStream() throws IOException {
	    return zip.getInputStream(entry);
	}

	public long getSize() {
	    return entry.getSize();
	}

	public String getName() {
	    return entry.getName();
	}
    }

    /**
     * An entry held in memory.
     */
    public static class MemoryEntry extends BundleEntry {
	protected String name;

	protected byte[] bytes;

	public MemoryEntry(String name, byte[] bytes) {
	    this.name = name;
	    this.bytes = bytes;
	}

	public InputStream getInputStream() throws IOException {
	    return new ByteArrayInputStream(bytes);
	}

	public long getSize() {
	    return bytes.length;
	}

	public String getName() {
	    return name;
	}
    }

    /**
     * An entry held in OS memory, such as a resource of a JXE image.
     */
    public static class OSMemory extends BundleEntry {
	protected com.ibm.ive.osMemory.OSMemory memory;

	protected String name;

	public OSMemory(com.ibm.ive.osMemory.OSMemory memory, String name) {
	    this.memory = memory;
	    this.name = name;
	}

	public InputStream getInputStream() throws IOException {
	    // Each call copies the whole block into a new array, so the returned stream reads from
	    // that copy and not from the OS memory.
	    byte[] bytes = new byte[(int) memory.getSize()];
	    memory.getByteArray(0, bytes, 0, bytes.length);
	    return new ByteArrayInputStream(bytes);
	}

	public long getSize() {
	    return memory.getSize();
	}

	public String getName() {
	    return name;
	}
    }
}
