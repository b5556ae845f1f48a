package com.ibm.osg.smf;

import com.ibm.osg.smf.platform.BundleEntry;
import com.ibm.osg.smf.platform.BundleFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * JarClassLoader
 *
 */
public class JarClassLoader extends BundleClassLoader {
	// jar file for this classloader
	protected BundleFile jarFile;

/**
 * JarClassLoader
 *
 * @param parent
 * @param l
 * @param file
 */
protected JarClassLoader(ClassLoader parent, BundleLoader l, BundleFile file) {
	super(parent, l);
	jarFile = file;
}

/**
 * close
 */
protected void close() {
	// The bundle's own file is closed elsewhere, so only a separate jar is closed here.
	if (jarFile.equals(loader.file) == false)
		jarFile.close();
	jarFile = null;
	super.close();
}

/**
 * getFile
 *
 * @return BundleFile
 */
protected BundleFile getFile() {
	return jarFile;
}

/**
 * findClassImpl
 *
 * @param className
 * @return Class
 * @exception ClassNotFoundException
 */
protected synchronized Class findClassImpl(String className) throws ClassNotFoundException {
	// Get the binary name of the class
	String fileName = className.replace('.', '/') + ".class";
	// Get its file entry in the jar
	BundleEntry entry = findEntry(fileName);
	if (entry == null)
			throw new ClassNotFoundException(className);
	InputStream in;
	try {
		in = entry.getInputStream();
	} catch (IOException ex){
		throw new ClassNotFoundException(className);
	}
	// When the entry size is unknown (zero or less), the stream is read into a buffer that grows
	// by bufferSize.
	int len = (int)entry.getSize();
	byte[] bytes;
	int n = 0;
	int size = 0;
	try {
		if (len > 0) {
			bytes = new byte[len];
			// Stops at len bytes or end of stream; size holds the bytes actually read.
			for (size = 0; size < len && (n = in.read(bytes, size, len - size)) > 0; size += n);
		} else {
			size = loader.bufferSize;
			bytes = new byte[size];
			while (true) {
				// A full buffer grows, e.g. 1024 to 2048 with bufferSize 1024, keeping the n bytes
				// already read.
				if (n >= size) {
					// buffer full, grow it
					byte[] newBytes = bytes;
					size += loader.bufferSize;
					bytes = new byte[size];
					System.arraycopy(newBytes, 0, bytes, 0, n);
					continue;
				}
				len = in.read(bytes, n, size - n);
				if (len <= 0)
					break;
				n += len;
			}
			size = n;
		}
	} catch (IOException ex) {
		throw new ClassNotFoundException(className);
	} finally {
		try {
			in.close();
		} catch (IOException ex1){
		}
	}
	
	try {
		// Only the bytes actually read are defined, not the whole buffer.
		return defineClass(className, bytes, size);
	} catch (Error err) {
		throw err;
	}
}

/**
 * defineClass
 *
 * @param className
 * @param bytes
 * @param length
 * @return Class
 * @exception ClassFormatError
 */
protected Class defineClass(String className, byte[] bytes, int length) throws ClassFormatError {
	return defineClass(className, bytes, 0, length, domain);
}

/**
 * findEntryImpl
 *
 * @param name
 * @return BundleEntry
 */
protected BundleEntry findEntryImpl(String name) {
	try {
		return jarFile.getEntry(name);
	} catch (java.lang.IllegalStateException err){
		// getEntry throws IllegalStateException if the jar file has been closed
		return null;
	} 
}

}
