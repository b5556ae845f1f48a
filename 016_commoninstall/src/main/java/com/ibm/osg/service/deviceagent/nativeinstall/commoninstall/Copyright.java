package com.ibm.osg.service.deviceagent.nativeinstall.commoninstall;

/**
 * The class contains the copyright information (short and long) for this package.
 */
public class Copyright
{
   /**
    * Starts and ends with two newlines, so printing it leaves blank lines around the notice.
    */
   public static final java.lang.String IBM_COPYRIGHT_SHORT = "\n\n(C) Copyright Example Vendor 2003,2004.\n\n";
   /**
    * Built only from joined literals, so it is a compile-time constant; classes that use it copy
    * the text in at compile time and must be recompiled to pick up changes.
    */
   public static final java.lang.String IBM_COPYRIGHT_LONG =
      "\n\n" + 
      "Licensed Materials - Property of Example Vendor\n" + 
      "5724-B07, 5724-D48\n" + 
      "Package: com.ibm.osg.service.deviceagent.nativeinstall.commoninstall\n" + 
      "(C) Copyright Example Vendor 2003,2004. All Rights Reserved.\n" + 
      "US Government Users Restricted Rights - Use, duplication or\n" +
      "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n" +
      "\n";
}
