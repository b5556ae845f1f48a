package com.ibm.osg.smf;

import com.ibm.ive.osMemory.OSMemory;
import com.ibm.osg.smf.platform.BundleEntry;
import com.ibm.osg.smf.platform.BundleFile;
import com.ibm.oti.vm.Jxe;
import com.ibm.oti.vm.JxeUtil;
import com.ibm.oti.vm.OSMemoryAccessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.osgi.framework.BundleException;

/**
 * JxeClassLoader
 *
 */
public class JxeClassLoader extends BundleClassLoader {
	// the Jxe that implements the ClassLoader services
	protected Jxe jxe;
	// the file for the Jxe
	protected BundleFile jxeFile;

/**
 * JxeClassLoader
 *
 * @param parent
 * @param l
 * @param file
 * @exception BundleException
 */
protected JxeClassLoader(ClassLoader parent, BundleLoader l, BundleFile file) throws BundleException {
	super(parent, l);
	jxeFile = file;
	
	//
	// Create the JXE then load its rom image into this classloader
	//
	try {
		// Any failure creating the Jxe or loading its rom image becomes a BundleException.
		jxe = file.toJxe();
		JxeUtil.romImageLoad(jxe, this);
	} catch (Throwable err) {
		throw new BundleException(Msg.formatter.getString("BUNDLE_JXE_LOAD_EXCEPTION"), err);
	}			
}

/**
 * close
 */
protected void close() {
	try {
		// Unload errors are swallowed so the file and superclass are still closed.
		if ( JxeUtil.romImageUnload(this.jxe, this, 0) != 1){
			System.err.println(Msg.formatter.getString("BUNDLE_JXE_UNLOAD_EXCEPTION", this.jxe, jxeFile.getName()));
		}
	} catch (Throwable err) {
		// ignore errors
	}
	jxe = null;
	
	// The bundle's own file is closed elsewhere; only a separate Jxe file is closed.
	if (jxeFile.equals(loader.file) == false)
		jxeFile.close();
	jxeFile = null;
	
	super.close();
}

/**
 * getFile
 *
 * @return BundleFile
 */
protected BundleFile getFile() {
	return jxeFile;
}

/**
 * findClassImpl
 *
 * @param className
 * @return Class
 * @exception ClassNotFoundException
 */
protected synchronized Class findClassImpl(String className) throws ClassNotFoundException {
	// A null result from romClassLoad becomes ClassNotFoundException.
	Class clazz = JxeUtil.romClassLoad(this.jxe, this, className, domain);
	if (clazz != null)
		return clazz;
	throw new ClassNotFoundException(className);
}

/**
 * findEntryImpl
 *
 * @param name
 * @return BundleEntry
 */
protected BundleEntry findEntryImpl(String name) {
	OSMemory mem = getResourceAsOSMemory(name);
	if (mem != null)
		return new BundleEntry.OSMemory(mem, name);
	return null;
}

/**
 * getResourceAsOSMemory
 *
 * @param name
 * @return OSMemory
 */
protected OSMemory getResourceAsOSMemory(String name) {
	com.ibm.ive.osMemory.OSMemory mem = null;
	InputStream in = null;
	try {
		in = jxe.getResourceAsStream(name);
		if (in == null)
			return null;
		// A stream backed by existing memory is wrapped by pointer and size without copying.
		if (in instanceof com.ibm.oti.vm.OSMemoryAccessor) {
			com.ibm.oti.vm.OSMemoryAccessor acc = (com.ibm.oti.vm.OSMemoryAccessor)in;
			mem = new OSMemory(acc.getPointer(), acc.getSize());
		} else { // must not be in existing memory so copy it into a byte array
			// Other streams are copied into a byte array in bufferSize chunks.
			int bufSize = loader.bufferSize;
			byte[] buf = new byte[bufSize];
			ByteArrayOutputStream resStream = new ByteArrayOutputStream();
			for (int len=0; (len = in.read(buf, 0, bufSize)) > 0;)
				resStream.write(buf, 0, len);
			byte[] bytes = resStream.toByteArray();				
			mem = new OSMemory(bytes);
		}
	} catch (IOException err) {
		// A read failure yields null, the same as a missing resource.
		mem = null;
	} finally {
		if (in != null) {
			try { in.close(); } catch (IOException err) { }
		}
	}
	return mem;
}

}
