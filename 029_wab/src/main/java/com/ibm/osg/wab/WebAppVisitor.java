package com.ibm.osg.wab;

import java.io.File;

/**
 * Visitor pattern for a web app traversal.  The visitor methods returns false
 * to stop the traversal.
 * 
 */
public interface WebAppVisitor {
  /**
   * Called once per file from a FileIterator over the WAR root. Returning false ends War.accept at
   * once.
   */
  public boolean visit(File file);
}
