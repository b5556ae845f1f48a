/*
 * Holds static values shared across the agent servlet package: groups of key strings, a platform
 * file separator, a four-entry array of log level names and three integer status codes. Nothing is
 * computed here except the separator, which is read from system properties when the class is
 * initialized. Every field except the license text is static but not final, so none is inlined as
 * a compile-time constant; readers get the current value at run time, and any reassignment is seen
 * by all of them.
 */
package com.ibm.osg.servlet.osgiagentservlet;

/**
 * This class defines constants used internally by the OSGiAgent servlet
 * implementation.
 */
public class OSGiAgentConstants {
  public static final String copyrightString   = "\n\nLicensed Materials - Property of IBM\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright IBM Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

  /**
   * MIME type for plain-text content.
   */
  public static String       textplain         = "text/plain";
  public static String       SERVICE_VENDOR    = "IBM";
  public static String       SERVICE_DESCRIPTION = "OSGi Service Platform - Release 2";
  public static String       PROPERTIES_FILE_LOC    = "com.ibm.osg.servlet.osgiagentservlet.properties";

  public static String       SERVLET_KEY       = "OSGiAgentServlet";

  public static String       AGENT_KEY         = "OSGiAgent";

  public static String       PID               = "OSGiAgent";

  /**
   * Kept separate from PROPERTIES_FILE_LOC, which already ends with this suffix; appending it to
   * that value would repeat the extension.
   */
  public static String       PROPERTIES_SUFFIX = ".properties";

  /**
   * Read once at class initialization, so it is the separator of the running platform, for example
   * a forward slash on Unix-like systems.
   */
  public static String       FILE_SEPARATOR    = System.getProperty("file.separator");

  // Define the keys common to all connections (Principals, etc.)
  public static String       keyAddr                 = "Addr";
  /**
   * Each key string equals its field name without the key prefix; for example, keyUserName holds
   * "UserName".
   */
  public static String       keyAddrType             = "AddrType";
  public static String       keyPortNbr              = "PortNbr";
  public static String       keyConRef               = "ConRef";
  public static String       keyAccountID            = "AccountID";
  public static String       keyServerPW             = "ServerPW";
  public static String       keyServerNonce          = "ServerNonce";
  public static String       keyUserName             = "UserName";
  public static String       keyClientPW             = "ClientPW";
  public static String       keyClientNonce          = "ClientNonce";
  public static String       keyAuthPref             = "AuthPref";
  public static String       keyName                 = "Name";
  public static String       keyKeyRing              = "KeyRing";
  public static String       keyKeyRingPassword      = "KeyRingPassword";

  // Define the keys common to OSGi Agent Device Info
  public static String       keyDevId                = "DevId";
  public static String       keyMan                  = "Man";
  public static String       keyMod                  = "Mod";
  public static String       keyDmV                  = "DmV";
  public static String       keyLang                 = "Lang";

  // Define the keys common to OSGi Agent Server Info
  public static String       keyInterp               = "Interp";

  // Define the keys common to OSGi Agent Connection
  public static String       keyTempFileLoc          = "TempFileLoc";
  public static String       keyCopiedUrl            = "CopiedUrl";
  public static String       keyDefaultAccountID     = "DefaultAccountID";
  public static String       keyPollingEnabled       = "PollingEnabled";
  public static String       keyPollingStart         = "PollingStart";
  public static String       keyPollingEnd           = "PollingEnd";
  public static String       keyPollingInterval      = "PollingInterval";
  /**
   * Differs from keyPollingInterval, so both entries can be stored side by side without clashing.
   */
  public static String       keyPollingIntervalSeconds = "PollingIntervalSeconds";
  public static String       keyPanelTimeout         = "PanelTimeout";

  public static String       keyLogSize              = "LogSize";
  public static String       keyLogThreshold         = "LogThreshold";
  public static String       keyAllowAddress         = "AllowAddress";
  public static String       keyAllowExternalNotifications = "AllowExternalNotifications";
  public static String       keyAllowDefaultAccountForNotifications = "AllowDefaultAccountForNotifications";
  public static String       keyBundleID             = "BundleID";

  /**
   * Both node names are relative paths that begin with "./".
   */
  public static String       syncml_OSGI_nodename    = "./OSGi";

  public static String       syncml_INVENTORY_nodename = "./Inventory";

  /**
   * Ordered like the OSGi LogService levels, which run from LOG_ERROR = 1 to LOG_DEBUG = 4, so a
   * level maps to index level - 1; LOG_INFO (3) gives index 2, "Log_Info". The array is shared and
   * mutable, so writing to an element changes it for every caller.
   */
  public static String[]     LOG_SEVERITY_LEVEL    = {
      "Log_Error", "Log_Warning", "Log_Info", "Log_Debug"  };

  /**
   * Three distinct status codes, 0 to 2.
   */
  public static int          STATUS_REFRESH        = 0;
  public static int          STATUS_CHECKING_FOR_JOBS = 1;
  public static int          STATUS_INSTALLING     = 2;
  
  // Define the OSGi log requirements
  public static String       PARM_LOG_SIZE = "log.size";
  /**
   * Dotted parameter names, separate from the camel-case keyLogSize and keyLogThreshold keys
   * above.
   */
  public static String       PARM_LOG_THRESHOLD = "log.threshold";
  
  public static String       AGENT_ERROR_1201 = "1201";  
  
}
