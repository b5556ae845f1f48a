package com.ibm.osg.wab;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * Abstracts information about a WAR file.
 */
public class War {
  public static final String CLASSES_DIR = "WEB-INF" + File.separator + "classes";
  public static final String WEB_XML_FILE = "WEB-INF" + File.separator + "web.xml";
  public static final String MANIFEST_FILE = "META-INF" + File.separator + "MANIFEST.MF";
  public static final String LIB_DIR = "WEB-INF" + File.separator + "lib";

  private File warFile; 
  private File rootFile;
  /**
   * Set only when mkdirs created rootFile. relativeFileName and the translation paths depend on
   * it.
   */
  private String rootName; // canonical rootFile path

  private boolean rootCreated = false;
  private boolean isWorkPreserved = false;
  
  /**
   * Open a WAR file.  This method unzips the WAR into a
   * work directory under workRoot.
   * 
   * @return true if war exists, unzipped successfully and contains a web.xml
   *         false if the war is inaccessible or can not be unzipped.
   */
  public boolean open(String name, String workRoot) {
    boolean rc;
    warFile = new File(name);
    try {
      rc = warFile.canRead();
    } catch (SecurityException e) {
      rc = false;
    }
    if (!rc) {
      Message.print("wab.error.fileReadError", name);
      return false;
    }

    try {
      rc = false;
      // rc becomes true only when mkdirs creates the directory. A null from createRootFile,
      // meaning no free name was found, leaves it false.
      rootFile = createRootFile(workRoot);
      if (rootFile != null)
        if (rc = rootFile.mkdirs())
          rootName = rootFile.getCanonicalPath();
    } catch (Exception e) {
    }

    if (!rc) {
      Message.print("wab.error.workDir", workRoot);
      return false;
    }
    // close deletes rootFile only when this flag is set, so a failed open never removes a
    // directory this instance did not create.
    rootCreated = true;

    try {
      FileUtil.unzip(warFile, rootFile);
    } catch (IOException e) {
      Message.print("wab.error.fileIOError", name, e.toString());
      return false;
    }

    return isValidWarStructure();
  }

  /**
   * Set whether or not to preserved the whole unzip structure.
   *  
   */
  public void setPreserveWork(boolean isWorkPreserved) {
    this.isWorkPreserved = isWorkPreserved;
  }

  /**
   * Close the WAR file.  This method zips up the structure under rootFile.
   * If output is false, this method simply deletes rootFile unless the work
   * is preserved.
   * 
   * @return true if warFile was closed successfully.
   *         false if zip up the structure failed.
   */
  public boolean close(boolean output) {
    // The path is used only when output is true. With false, this call only cleans up the work
    // directory.
    return close(warFile.getPath(), output);
  }

  public boolean close(String name, boolean output) {
    boolean rc = true;
    if (output) {
      File file = new File(name);
      try {
        FileUtil.zip(file, rootFile);
      } catch (IOException e) {
        Message.print("wab.error.fileIOError", name, e.toString());
        rc = false;
      }
    }
    // Runs even when zipping failed, so the unzipped tree is lost unless work is preserved.
    if (rootCreated && !isWorkPreserved)
      FileUtil.removeDir(rootFile, true);
    return rc;
  }

  /**
   * @return the WAR file.
   */
  public File getWarFile() {
    return warFile;
  }

  /**
   * @return the canonical rootFile path of the warfile.
   */
  public String getRootName() {
    return rootName;
  }

  /**
   * Get the File handle given the path relative to the WAR root.
   */
  public File getWebAppFile(String warRelativePath) {
    return new File(rootFile, warRelativePath);
  }

  /**
   * @return the File path relative to the WAR root.
   */
  public String relativeFileName(File file) {
    String rc;
    try {
      rc = file.getCanonicalPath();
      // The + 1 skips the separator after the root. For example, root "/tmp/wab-work" and
      // "/tmp/wab-work/WEB-INF/web.xml" give "WEB-INF/web.xml". Files outside the root keep their
      // original path.
      if (rc.startsWith(rootName))
        rc = rc.substring(rootName.length() + 1);
      else
        rc = file.getPath();
    } catch (IOException e) {
      rc = file.getPath();
    }
    return rc;
  }
  
  /**
   * @return the lib files in this war
   */
  public File[] getLibFiles() {
    File dir = new File(rootFile, LIB_DIR);
    ArrayList libFiles = new ArrayList();
    for (FileIterator iter = new FileIterator(dir); iter.hasNext();)
      libFiles.add(iter.next());
    return (File[]) libFiles.toArray(new File[libFiles.size()]);
  }


  /**
   * Traverse WAR structure
   */
  public void accept(WebAppVisitor visitor) {
    for (Iterator iter = new FileIterator(rootFile); iter.hasNext();) {
      if (!visitor.visit((File) iter.next()))
        break;
    }
  }

  /**
   * Given the work directory, generate a unique file name in the directory.
   */
  private File createRootFile(String workRoot) {
    // Tries "wab-work" first, then up to five names with a random int appended. The int may be
    // negative, for example "wab-work-42". Returns null if every tried name already exists.
    String rootName = workRoot + File.separator + "wab-work";
    File rc = new File(rootName);
    if (rc.exists()) {
      Random random = new Random();
      // Try 5 times to find an unused name.
      int i;
      for (i = 0; rc.exists() && i < 5; i++)
        rc = new File(rootName + random.nextInt());
    }
    return rc.exists() ? null : rc;
  }

  private boolean isValidWarStructure() {
    // Assuming WEB-INF is at root level.
    // We care most about a valid web.xml file.
    File webXml = new File(rootFile, WEB_XML_FILE);
    if (!webXml.exists()) {
      Message.print("wab.error.invalidWar", WEB_XML_FILE);
      return false;
    }
    return true;
  }

  /**
   * A simple test case 
   */
  public static void main(String[] args) {
    // Arguments are the WAR, the work root and an optional output file. It zips only if open
    // succeeded, and otherwise just cleans up.
    if (args.length >= 2) {
      War wa = new War();
      boolean status = wa.open(args[0], args[1]);
      if (args.length == 3)
        wa.close(args[2], status);
    }
  }
}
