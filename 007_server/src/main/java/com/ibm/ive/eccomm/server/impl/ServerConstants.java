package com.ibm.ive.eccomm.server.impl;

//---------------------------------------------------------------------------//
//                                                                           //
//      Interface Server Constants                                           //
//                                                                           //
//---------------------------------------------------------------------------//
// DESCRIPTION:                                                              //
//                                                                           //
//  Contains server constants used only in the server implementation.        //
//                                                                           //
//---------------------------------------------------------------------------//
// ACCESS:                                                                   //
//                                                                           //
// PUBLIC                                                                    //
//                                                                           //
//---------------------------------------------------------------------------//

public interface ServerConstants
{
    //---------------------------------------------------------------//
    // PROVIDER Constants
    //---------------------------------------------------------------//

    public static final String  HTML_PATH               = "html";
    /**
     * Interface fields are implicitly public static final. These compile-time constants are copied
     * into the classes that use them, so changing a value requires recompiling those classes. The
     * log names carry no path separator.
     */
    public static final String  LOG_PATH                = "logs";
    public static final String  LOG_FILE                = "system.log";
    public static final String  CONSOLE_FILE            = "console.log";
    
    public static final String  TABLE_JDBC              = "jdbc";
    public static final String  TABLE_FILE              = "file";
    
    /**
     * Package names kept as plain strings are not checked by the compiler, so renaming either
     * package needs a matching edit here.
     */
    public static final String  WEB_PACKAGENAME         = "com.ibm.ive.eccomm.server.impl.web";
    public static final String  WEBADMIN_PACKAGENAME    = "com.ibm.ive.eccomm.server.impl.webadmin";

    public static final String  SERVICE_PROPERTIES      = "serviceproperties";  // General Service Props
    public static final String  TABLE_GLOBALINFO        = "globalinfo";         // Global Info Table

    // Default web properties
    public static final String  WEB_USER_ID             = "UserID";
    public static final String  WEB_USER_PASSWORD       = "Passcode";



    // Group Support
    public static final int     GROUP_TYPE_USER         = 0x21;
    public static final int     GROUP_TYPE_STATION      = 0x22;
    public static final int     GROUP_TYPE_BUNDLE       = 0x23;

    public static final String  GROUP_TYPE_USER_NAME    = "User";
    public static final String  GROUP_TYPE_STATION_NAME = "Station";
    public static final String  GROUP_TYPE_BUNDLE_NAME  = "Bundle";




    //---------------------------------------------------------------//
    // Constants Related to Scheduled/User Tasks
    //---------------------------------------------------------------//

    public static final int     BUNDLE_INSTALLATION_TIMEOUT     = 60;       // In Minutes. Time for Bundle Spec+Install
                                                                            // including timeouts/clockdrift

    public static final int     SESSION_CLEANUP_INTERVAL        = 5;        // Time between check events of outdated
                                                                            // sessions and sendstamp validities.
                                                                            // Value is in minutes.
    public static final int     BUNDLE_FILTER_MONITOR_INTERVAL  = 2;        // Time between checks of outdated
                                                                            // filters, in minutes.
                                                                            // Different from Installation Timeout!

    public static final int     IN_PROCESS_TIMEOUT              = 15;     // Time to associate with In-Process bundles
                                                                            // (applies separately to both bundles
                                                                            // and filters/subscriptions), in minutes

    public static final int     DEFAULT_JOB_TIMEOUT             = 30;       // When the job has no user-defined
                                                                            // timeout, this value may be used.




    //---------------------------------------------------------------//
    // Server Class/Option Constants
    //---------------------------------------------------------------//

    // Administrative User Class Support
    public static final int     USER_CLASS_ADMIN        = 1;  // 01  // Correspond to ADMINISTRATIVE_USER and
    /**
     * Each class is a distinct bit, as the binary comments show, so classes can share one int:
     * admin plus client is 1 | 4 = 5.
     */
    public static final int     USER_CLASS_DEVELOPER    = 2;  // 10  // DEVELOPER_USER constants.
    public static final int     USER_CLASS_CLIENT       = 4;  // 100 // Similar naming but same values.

    // Bundle/Media Status Support
    public static final int     STATUS_REGISTERED       = 0x2a;
    public static final int     STATUS_RELEASED         = 0x2b;
    public static final int     STATUS_DELETED          = 0x2c;
    public static final int     STATUS_ENABLED          = 0x2d;
    public static final int     STATUS_DISABLED         = 0x2e;

    // Status Strings correspond to SetGroupStatus string arguments
    public static final String  STATUS_REGISTERED_NAME  = "Reg";
    public static final String  STATUS_RELEASED_NAME    = "Rel";
    public static final String  STATUS_DELETED_NAME     = "Del";
    public static final String  STATUS_ENABLED_NAME     = "Enabled";
    public static final String  STATUS_DISABLED_NAME    = "Disabled";

    // Bundle Installation Status
    public static final int     STATUS_SUCCEED          = 0x25;
    public static final int     STATUS_FAILED           = 0x26;
    public static final int     STATUS_IN_PROCESS       = 0x27;
    public static final int     STATUS_NOT_STARTED      = 0x28;

    // Import/Export Support
    public static final int     IMPORT                  = 0x42;
    public static final int     EXPORT                  = 0x43;

    // Group/Single - Single/Group Assignment Support
    public static final int     GROUP_GROUP             =   6;   // GROUP-GROUP assignment type
    public static final int     GROUP_SINGLE            =   7;   // GROUP-SINGLE assignment type
    public static final int     SINGLE_GROUP            =   8;   // SINGLE-GROUP assignment type
    public static final int     SINGLE_SINGLE           =   9;   // SINGLE-SINGLE assignment type



    //---------------------------------------------------------------//
    // Authorization Information
    //---------------------------------------------------------------//

    public static final boolean AUTHORIZATION_BY_ABSENCE    = true;

    // Platform Filter Constants
    public static final String  KEYWORD_COMPATIBILITY       = "isCompatibleWith";
    public static final String  KEYWORD_INCLUDESPACKAGE     = "includesPackage";
}
