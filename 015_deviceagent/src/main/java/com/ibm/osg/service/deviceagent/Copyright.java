/*
 * Holds two constant notice strings, one short and one multi-line, for other code to read.
 */
package com.ibm.osg.service.deviceagent;

public class Copyright {

  /**
   * The two newlines at each end leave a blank line on each side of the single notice line.
   */
  public static final String IBM_COPYRIGHT_SHORT = "\n\n(C) Copyright Example Corp. 2003,2004.\n\n";

  /**
   * Each concatenated literal ends in a newline, so the notice spans several lines.
   */
  public static final String IBM_COPYRIGHT_LONG = "\n\n" +
    "Licensed Materials - Property of Example Corp.\n" +
    "5724-B07, 5724-D48\n" +
    "Package: com.ibm.osg.service.deviceagent\n" +
    "(C) Copyright Example Corp. 2003,2004. All Rights Reserved.\n" +
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
  
}
