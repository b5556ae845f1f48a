package com.ibm.wps.portletUtil.deployment.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

/**
 * Defines classes from bytes held in memory, keyed by dotted class name.
 */
public class WarFileClassLoader extends ClassLoader {
	
	private static final String COPYRIGHT = "@copyright module";
	
	private ClassLoader parent = null;

	private HashMap classes = new HashMap();
	private HashMap resources = new HashMap();

	/** 
	 * The constructor takes the given classes and reads all class entries
	 * of the given jar streams into the class map.
	 */
	public WarFileClassLoader( HashMap homeclasses, JarInputStream jis[], ClassLoader parent ) throws IOException {
		super(parent);
		this.parent = parent;
		System.out.println( "init WarFileClassLoader");
		// Caller entries go in first, so a jar entry with the same name replaces them.
		classes.putAll(homeclasses);
		int len = 0;
		byte buffer[] = null;
		buffer = new byte[4096];
		for (int c=0; c<jis.length; ++c) {
			ZipEntry ze = null;
		    do {
				ze = jis[c].getNextJarEntry( );
				if (ze!=null && ze.getName().endsWith(".class")) {
					
					// read class into class map
					ByteArrayOutputStream ba = new ByteArrayOutputStream();
					// The read returns -1 at the end of the current jar entry, so this copies one
					// class file.
					while( (len=jis[c].read(buffer,0,4096))!= -1 ) {
						ba.write(buffer,0,len);
					}
					byte r[] = ba.toByteArray();
					// For example "com/x/A.class" becomes the key "com.x.A".
					String cn = ze.getName().substring(0,ze.getName().indexOf(".class")).replace('/','.');
					System.out.println( "adding class entry : "+cn);
					classes.put( cn , r );
				}
			} while ( ze!=null );
		}
		System.out.println( "exit WarFileClassLoader");
	}
	
	/* (non-Javadoc)
	 * @see java.lang.ClassLoader#findClass(java.lang.String)
	 */
	protected synchronized Class findClass(String name) throws ClassNotFoundException {
		System.out.println( "findClass "+name);
		if (classes.containsKey( name )){
			byte[] r = null;
			r = (byte[]) classes.get( name );
			Class c = defineClass(name,r,0,r.length);
			// Bytes are dropped once defined, so a later findClass for the same name throws
			// ClassNotFoundException.
			classes.remove( name );
			System.out.println( "findClass succeeded");
			return c;
		}
		System.out.println( "exit findClass");
		throw new ClassNotFoundException( name );
	}
	
	/** 
	 * This method loads the specified class from the given archive stream,
	 * falling back to the parent class loader (or the system class loader)
	 * if the class is not contained in the archive.
	 */
	public Class loadClassFromWar( InputStream jar, String name ) throws ClassNotFoundException, NoClassDefFoundError {
		System.out.println( "loadClassFromWar("+name+")");
		System.out.println( "loadClassFromWar: parent = "+parent );
		
		// check cache
		Class c = findLoadedClass( name );
		byte[] ba = null;
		if (c == null) {
			try {
				// 1. try to get class from jar file
				System.out.println( "before loadClassFromJarFile("+name+")");
				// The stream is consumed and closed here, so it cannot serve another lookup.
				ba = loadClassFromJarFile(jar,name, true);
				System.out.println( "after loadClassFromJarFile("+name+")");
				System.out.println( "before defineClass("+name+")");
				Class r = defineClass(name,ba,0,ba.length);
				System.out.println( "after defineClass("+name+")");
				return r;
			} catch (IOException e) {
				try {
					if( parent != null) {
						System.out.println( "before loadClass("+name+")");
						c = parent.loadClass(name);
						System.out.println( "after loadClass("+name+")");
					} else {
						System.out.println( "before loadClass("+name+")");
						c = findSystemClass(name);
						System.out.println( "after loadClass("+name+")");
					}
				} catch (ClassNotFoundException ex) {
					System.out.println( "throw ClassNotFoundException("+name+"  "+e.getMessage()+")");
					throw new ClassNotFoundException(name+" "+e.getMessage()); // cant solve issue
				}
			} catch (NoClassDefFoundError e) {
				System.out.println( "NoClassDefFoundError("+name+"  "+e.getMessage()+")");
				throw new NoClassDefFoundError(name+" "+e.getMessage()); // cant solve issue
			}
		} //end if 
			
		return c;
	}
	
	/** 
	 * This method loads the BYTES of the specified class.
	 * Input stream is automatically closed after reading if close=true;
	 */
	private byte[] loadClassFromJarFile( InputStream jar, String name, boolean close ) throws IOException {
		String qualifiedName = name;
		// For example "com.x.A" becomes "com/x/A.class", matching that entry path or the same path under WEB-INF/classes.
		qualifiedName = qualifiedName.replace('.','/');
		qualifiedName+=".class";
		JarInputStream jis = new JarInputStream(jar);
		try {
			ZipEntry ze;
			while ( (ze=jis.getNextJarEntry() ) != null ) {
				System.out.println( "---s "+ze.getName());
				// class file is in nested jar or zip archive
				if ( ze.getName().startsWith("WEB-INF/lib") && 
					 (ze.getName().endsWith(".jar") || ze.getName().endsWith(".zip") ) ) {
					System.out.println( "---t1");
					// try to retrieve class from this nested archive
					try {
						// Reads the nested archive from the current entry; close=false keeps the
						// outer stream open so scanning continues if the class is absent.
						return loadClassFromJarFile(jis,name, false);	
					} catch (IOException e) {
						// otherwise retry until we have processed all entries
						System.out.println( "---t1 XXX "+e);
					}
				} 
				else { // class file is not in nested archive
					System.out.println( "---t2");
					if (ze.getName().equals( qualifiedName ) || ze.getName().equals( "WEB-INF/classes/" + qualifiedName )) {
						System.out.println( "---u");
						return loadBytesFromStream(jis);
					}
				}
			}				
		} finally {
			// Only the top-level call closes; nested calls share the outer stream.
			if (close) jis.close();
		}
		throw new IOException("not found: "+name);
	}
	
	/** 
	 * This method reads all remaining BYTES of the given stream.
	 */
	private byte[] loadBytesFromStream(InputStream from) throws IOException {
		byte[] buffer = new byte[1024];
		int read = 0;

		// Read the entire resource into a local byte buffer.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((read=from.read(buffer))>=0) {
			bos.write(buffer,0,read);
		}
		bos.close();
		System.out.println( "---v");
		return bos.toByteArray();
	}
}
