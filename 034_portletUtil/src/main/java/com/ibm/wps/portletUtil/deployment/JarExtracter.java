package com.ibm.wps.portletUtil.deployment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

/**
 * JarExtracter is a singleton used to extract war files to jsp/html and classes directories
 * of the respective portlet instance. In addition class definition and resources are extracted
 * out of the war file to be used to create local PoertletClassLoader
 */
public class JarExtracter {

  private final static String COPYRIGHT =  "@copyright module";

  /**
   * Holds the single instance; it is created on the first call to getInstance and reused after
   * that.
   */
  private static JarExtracter jarExtInstance = null;
  /**
   * private constuctor to prevent instantiation
   */
  private JarExtracter(){
  }

  /**
   * the getInstance method is used to get a reference to the class's only instance
   * @return a reference to the single instance of the JarExtracter
   */
  public static JarExtracter getInstance(){
    // Lazy creation: the instance only exists once some caller has asked for it.
    if ( jarExtInstance == null )
      jarExtInstance = new JarExtracter();

      return jarExtInstance;
   }

   /**
    * method extract used to extract war files.<br>
    * INPUT: Input Stream of .war file</p>
    * OUTPUT: res directory created</p>
    * RESULT: NULL or Exception occurred</>
    * @param  InputStream inStream the input war or zip or jar stream file
    * @param File baseDir base directory where (html, jsp and res ) directories located
    * @param File clsDir class directory located
    */
   public void extract (InputStream inStream, File baseDir, File clsDir)
          throws IOException , DeploymentManagerException{

      // InputStream resource
      System.out.println ( " begin to extract jar file to: " +
                           "\"" + baseDir.getAbsolutePath() + "\"  and  " +
                           "\""  + clsDir.getAbsolutePath() + "\"" );
       byte[] buf = null;
       JarInputStream jarIn = null;
       ZipEntry entry = null;
       FileOutputStream out = null;
       // Entries are read one after another. For each entry, reads from jarIn return only that
       // entry's data, and a read returns -1 at the end of the entry.
       jarIn = new JarInputStream(inStream);
       File dir = null;
       while ( (entry = jarIn.getNextJarEntry() ) != null ){

           System.out.println ( " file \"" + entry.getName()  + "\" found in extraction loop "  );
           File filTem = null;
           // The test matches "WEB-INF" anywhere in the name, not just as a prefix. The full entry
           // path is kept under the chosen directory, so "WEB-INF/classes/a/B.class" is written to
           // clsDir/WEB-INF/classes/a/B.class.
           if ( entry.getName().indexOf("WEB-INF") > -1 ) { // WEB-INF entry (copy to Classes directory)
               dir = clsDir ;
           } else { // html and jsp entries (copy to base directory)
               dir = baseDir;
           }

           try {
               filTem = new File (dir, entry.getName());

               // An entry whose resolved path lands outside the target directory, such as a name
               // containing "../", stops the whole extraction. Files already written for earlier
               // entries stay on disk.
               if ( !isWithinDirectory( dir, filTem ) ) {
                   jarIn.close();
                   System.out.println(" Invalid entry path: " + entry.getName());
                   throw new DeploymentManagerException( " Invalid entry path: " + entry.getName());
               }

               // create dir if not exist
               new File ( filTem.getParent() ).mkdirs();

               // A directory entry only creates the directory; no file is written for it.
               if ( entry.isDirectory() )
               {
                   filTem.mkdirs();
               }
               else
               {
                   // create a byte buffer
                   buf = new byte[1024];
                   int len = 0;

                   /** create an output stream **/
                   out = new FileOutputStream ( filTem );
                   // The loop ends at the end of the current entry, not the whole archive, so each
                   // file gets exactly one entry's bytes.
                   while ( ( len = jarIn.read( buf ) ) >= 0 )
                   {
                       out.write(buf, 0 , len);

                   }

                   // The stream is closed per file, so each entry writes through a stream of its
                   // own.
                   out.close();
              }
          } catch ( FileNotFoundException e ) {
            // Only FileNotFoundException is turned into a DeploymentManagerException here. Other
            // IOExceptions pass through unchanged.
            jarIn.close();
            if ( out != null )
                out.close();
            System.out.println(" File not found: " + entry.getName() + e.toString());
            throw new DeploymentManagerException( " File not found: " + entry.getName());
          } catch ( IOException e ) {
            jarIn.close();
            if ( out != null )
                out.close();
            throw e;
          }
      }
      // Closing the JarInputStream also closes the caller's inStream.
      jarIn.close();
  }

  /**
   * helper method that checks whether a file resolves to a location inside the given directory
   * @param base the directory
   * @param file the file to check
   * @return true if <i>file</i> lies within <i>base</i>
   * @throws IOException
   */
  private static boolean isWithinDirectory(File base, File file) throws IOException {
      // Canonical paths resolve ".." and symbolic links, so the comparison is made on real
      // locations.
      String basePath = base.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      // The separator is added so that a sibling with the same prefix does not match: base
      // "/a/res" must reject "/a/resX/f". The base path itself is also accepted.
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return filePath.equals(basePath) || filePath.startsWith(prefix);
  }

  /**
   * method getResourceAsStream used to search for an entry within inputstream
   * and returns an inputstream for that entry if exist
   * @param InputStream inStream the inputstream from within this method will search for the entry
   * @param String resName the resource named to search for within jarinputsteeam
   * @return InputStream of the resource name if exists
   * @throws IOException
   */
  public InputStream getResourceAsStream( InputStream inStream, final String resName )
                throws IOException , DeploymentManagerException {

   JarInputStream jarIn = null;
   ZipEntry entry = null;

   jarIn = new JarInputStream( inStream );
   // Returns the first entry whose name contains resName anywhere. The returned stream is
   // positioned at that entry's data and stops at its end. If no entry matches, the whole stream
   // has been consumed before the FileNotFoundException.
   while ( (entry =  jarIn.getNextJarEntry() ) != null )
    if ( entry.getName().indexOf(resName) > -1 )
      return jarIn;

   System.out.println( " Resource \"" + resName + "\" not found in JarInputStream" );
   throw new FileNotFoundException();
 }

 /** 
  * This method load the list of nested jar files <i>.jar</i> that exist in the given <i>in<i> stream
  * otherwise it returns an empty vector collection
  * 
  * @param inStream inputstream
  * @return a vector of list of nested jar files 
  */
 public Vector getJarResourceAsStreamCollection( InputStream inStream )
                throws IOException, DeploymentManagerException {
    // retrive nested jar files from jar
    String suffix = ".jar";
    
   JarInputStream jarIn = null;
   ZipEntry entry = null;

   jarIn = new JarInputStream( inStream );
   Vector result = new Vector(5);
   // Every nested jar is held fully in memory. The result is an empty Vector when there are none.
   while ( (entry =  jarIn.getNextJarEntry() ) != null )
    if ( entry.getName().endsWith(suffix)) { // get all nested jar files
      result.add(new ByteArrayInputStream(this.loadBytesFromStream( jarIn )));
    }

   return result;
 }

 /** this method retrieves classes definitions from .jar file as byte array 
  * 
  * @param inStream
  * @return classes definitions
  */
 public HashMap getClassResourceAsStreamMap(InputStream inStream)
    throws IOException, DeploymentManagerException {

        // get only classes from .war file
        String suffix = ".class";
        
        JarInputStream jarIn = null;
        ZipEntry entry = null;

        jarIn = new JarInputStream( inStream );
        HashMap map = new HashMap();
        while ( (entry =  jarIn.getNextJarEntry() ) != null ) {
            if ( entry.getName().endsWith(suffix)) { // get all class files
                byte[] cls = this.loadBytesFromStream( jarIn );
                // The "WEB-INF/classes/" prefix is dropped when present, so the key is a class name
                // for both war and plain jar entries. For example, "WEB-INF/classes/a/b/C.class"
                // becomes "a/b/C" and then "a.b.C".
                int start = entry.getName().startsWith("WEB-INF/classes/")
                    ? "WEB-INF/classes/".length() : 0;
                String clsName = entry.getName().substring(
                    start, entry.getName().indexOf(".class"));
                map.put( clsName.replace('/', '.'), cls);                    
            }
        }
        // When no class entries exist, an empty map is returned rather than an exception.
        if (map.isEmpty()) {
            System.out.println( " Resource \"" + suffix + "\" not found in InputStream" );
        }

        return map;
    }

  /**
   * helper method that load an extract content out of inputstream as byte array 
   * @param inSt input stream
   * @return byte array contained <i>inSt</i> stream contnet
   * @throws IOException
   */
  private byte[] loadBytesFromStream(InputStream inSt) throws IOException {
        byte[] buf = new byte[1024];
        int len = 0;
        ByteArrayOutputStream outBuffStream = new ByteArrayOutputStream();
        // Reads the current entry until the stream reports its end.
        while ((len = inSt.read( buf )) > 0)
            outBuffStream.write( buf, 0, len );

        outBuffStream.close();
        return outBuffStream.toByteArray();
  }
  
  /** this is helpful for debugging, list all entries exist in jarinputstream
   *
   * @param InputStream inStream
   * @throws IOException
   */
  public void listJarStream(InputStream inStream)
                throws IOException, DeploymentManagerException {

    // A null suffix lists every entry.
    listJarStream( inStream, null );

  }

  /** this is helpful for debugging, list some entries based on suffix exist in jarinputstream
  *
  * @param InputStream inStream
  * @param String suffix match for the enteries to list
  * @throws IOException
  */
  public void listJarStream(InputStream inStream, String suffix)
                throws IOException, DeploymentManagerException {

   JarInputStream jarIn = null;
   ZipEntry entry = null;

   jarIn = new JarInputStream( inStream );
   while ( (entry =  jarIn.getNextJarEntry() ) != null )
    if ( suffix != null && !entry.getName().endsWith(suffix) )
        continue;
    else
        System.out.println( "\"" + entry.getName() + "\" found  " );

  }
}
