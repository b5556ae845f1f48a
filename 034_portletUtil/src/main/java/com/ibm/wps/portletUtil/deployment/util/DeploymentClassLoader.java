package com.ibm.wps.portletUtil.deployment.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

/**
 * DeploymentClassLoader loads temporary class definitions from the contents of a deployed
 * war file in order to do the minimum checks needed to verify a portlet.
 */
public class DeploymentClassLoader extends ClassLoader {

    private final static String COPYRIGHT =  "@copyright module";

    /**
     * The parent is also passed to super; this copy is used for delegation in
     * loadClassFromResource.
     */
    private ClassLoader parent = null;
	private HashMap classes = null;
    private HashMap resources = new HashMap();

    public DeploymentClassLoader( HashMap clsMap, 
                      JarInputStream[] jars,
                      ClassLoader inParent ) throws IOException
    {

        super(inParent);
        parent = inParent;
        // The map is copied so the removals in findClass leave the caller's map intact. clsMap and
        // jars must not be null.
        classes = new HashMap();
        this.classes.putAll( clsMap );
        byte buf[]  = new byte[ 4096 ];

        // Each jar is read to its end. A class found in a jar replaces an entry of the same name
        // from clsMap.
        for( int ix = 0; ix < jars.length; ++ix ) {
            ZipEntry entry = null;

            // load the class definitions found in the given jars
            do
            {
                entry = jars[ ix ].getNextJarEntry();
                if ( entry != null && entry.getName().endsWith( ".class" ))
                {
                    int nread = -1;

                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                    while (    (nread = jars[ ix ].read( buf, 0, buf.length )) != -1 )
                        byteStream.write( buf, 0, nread );

                    byte[] bytes = byteStream.toByteArray();

                    // The full entry path becomes the name, so "a/b/C.class" maps to "a.b.C".
                    String className = entry.getName().substring( 0, entry.getName().indexOf( ".class" )).replace( '/', '.' );
                    System.out.println("adding class entry : "+className );
                    classes.put( className, bytes );
                }
            } while ( entry != null );
        }
    }

    /**
     * Returns null for names not held locally. The bytes are removed after a successful
     * defineClass, so a class is defined at most once. If defineClass fails, the error is printed,
     * a ClassNotFoundException is thrown, and the bytes are kept.
     */
    protected synchronized Class findClass( final String className )
                throws ClassNotFoundException
    {
        if ( classes.containsKey( className ))
        {
            Class clazz = null;

            // find class in local store
            byte bytes[] = (byte[])classes.get( className );

            try {
                    clazz = defineClass( className, bytes, 0, bytes.length );
                    classes.remove( className );
            } catch (Exception ex) {
                    System.out.println("Exception occured " + ex.toString());
                    throw new ClassNotFoundException( className, ex );
            }
            return clazz;
        }
        return null;
    }

    public Class loadClassFromResource( final String className )
                throws ClassNotFoundException, NoClassDefFoundError, IOException
    {

        // Checked first because the bytes of an already-defined class are no longer held.
        Class clazz = findLoadedClass( className );
        if ( clazz == null ) {
            try {

                // Local definitions win over the parent; delegation happens only when nothing is
                // held locally.
                clazz = findClass( className );
                if (clazz == null) {
                    // delegate to parent
                    if (parent != null)
                        clazz = parent.loadClass( className );
                    else
                        clazz = findSystemClass( className );
                }

            }
            catch( ClassNotFoundException ex ){

                System.out.println("throw ClassNotFoundException(" + className+ "  "
                               + ex.getMessage() +")");
                throw new ClassNotFoundException( className+" "+ ex.getMessage() );
            }

        }
        return clazz;

    }

    private byte[] loadBytesFromStream( final InputStream inSt ) throws IOException {
        byte[] buf = new byte[ 1024 ];
        int    len = 0;
        ByteArrayOutputStream outBuffStream = new ByteArrayOutputStream();

        while ((len = inSt.read( buf )) >= 0)
            outBuffStream.write( buf, 0, len );

        outBuffStream.close();

        return outBuffStream.toByteArray();
    }

}
