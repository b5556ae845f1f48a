/*
 * Keeps the server's configuration as static state shared across the process: directory paths,
 * numeric options, the console, the service manager, and a map of named property tables.
 * loadConfiguration turns a bare name into a file under the resource directory and hands it to
 * loadProperties. loadProperties reads that file, trims each value and stores the result under the
 * given table name. It then loads each table the file names through keys beginning with
 * "properties.". getTable, getProperties, getElement and the display methods read that map
 * afterwards, so they need at least one load first, and setResourcePath must come before any load
 * by bare name.
 */
package com.ibm.ive.eccomm.server.framework.services;

import com.ibm.ive.eccomm.server.constants.EConstants;
import com.ibm.ive.eccomm.server.framework.FrameworkConstants;
import com.ibm.ive.eccomm.server.framework.interfaces.Console;
import com.ibm.ive.eccomm.server.framework.interfaces.ServerException;
import com.ibm.ive.eccomm.server.framework.interfaces.ServiceManager;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

//---------------------------------------------------------------------------//
//                                                                           //
//      class Config                                                         //
//                                                                           //
//---------------------------------------------------------------------------//
// DESCRIPTION:                                                              //
//                                                                           //
//  Contains configuration information for the e-commerce server process.    //
//  All configuration is done within this class, all configuration variables //
//  and services are available through vars, or methods within this module.  //
//                                                                           //
//---------------------------------------------------------------------------//
// ACCESS:                                                                   //
//                                                                           //
// PUBLIC                                                                    //
//                                                                           //
//---------------------------------------------------------------------------//


public class Config implements EConstants, FrameworkConstants
{
    //  PRIVATE VARS
    
    private static  String          resourcePath            = null;
    /**
     * Like the resource path and server home, this is stored with a trailing separator by its
     * setter, so callers can append a file name to it directly.
     */
    private static  String          bundlePath              = null;
    private static  String          serverHome              = null;
    /**
     * Stored exactly as passed: unlike the other paths, its setter adds no trailing separator.
     */
    private static  String          serverPath              = null;
    private static  String          bootstrapPropertiesFile = null;
    
    public static   String          DebugHtmlPath           = null;
    /**
     * Shared output target for the display methods and for the error line that getProperties
     * prints; it is set through either setConsole overload and quieted by closeConsole.
     */
    public static   Console         console                 = null;    
    private static  ServiceManager  serviceManager          = null;
    public static   boolean         jsdk                    = false;
    
    /**
     * Maps each table name to the Properties loaded for it. It is created by the first
     * loadProperties call, so it stays null until some configuration has been loaded, and a later
     * load under the same name replaces the earlier table.
     */
    private static Hashtable        configTables            = null;

    /**
     * Never negative, because setSessionTimeout clamps negative values to zero.
     */
    private static int              sessionTimeout          = 0;
    /**
     * Holds only 0, 1 or 2, since setCompressionStrategy rejects anything else; notificationPolicy
     * below keeps the same range through setNotificationPolicy.
     */
    private static int              compression             = 0;
    private static int              bundleOrdering          = 0;
    private static int              debug                   = 0;      
    private static int              logOption               = 0;
    private static int              notificationPolicy      = 0;



    //-----------------------------------------------------------------------//
    //
    //      public static synchronized void closeConsole()
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Closes the current console if it is being defined as a specialized   //
    //  log file. (System.out is sort of a special case when logging to      //
    //  the screen).                                                         //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static synchronized void closeConsole() throws java.lang.Exception
    {
        // With no console set there is nothing to close, and the call does nothing.
        if (console != null)
        {
            // The print level drops to zero before the identity check, so System.out also has its
            // level lowered even though it stays open.
            console.setPrintLevel(0);
            // Only a console that is a different object from standard output is closed, because
            // standard output is shared with the rest of the process; the static reference is kept
            // in both cases.
            if (console != System.out)
            {
                  console.close();
            }
        }
    }


    //-----------------------------------------------------------------------//
    //
    //      public static void displayAllTables()
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Displays all the stored configuration tables to the console.         //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static void displayAllTables()
    {
        // Needs both a console and a loaded table map; tables are listed in Hashtable key order,
        // not in the order they were loaded.
        console.println("\n\nALL Configuration Tables");
        console.println("------------------------------------------------");

        // Covers every table name loaded so far, including referenced sub-tables, which are keyed
        // by the text after their "properties." prefix.
        Enumeration table_set = configTables.keys();
        String tableID;

        while (table_set.hasMoreElements())
        {
            tableID = (String) table_set.nextElement();
            displayTable(tableID);
        }
    }



    //-----------------------------------------------------------------------//
    //
    //      private static void displayTable(String tableID)
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Displays the identified configuration table.                         //
    //                                                                       //
    //-----------------------------------------------------------------------//

    private static void displayTable(String tableID)
    {
        Hashtable tableData;
        String token;

        console.println("\n    Table: " + tableID);
        console.println("           --------------------------");
        try
        {
           // getTable throws for an unknown name; the catch below handles it and prints a
           // not-loaded marker under the header.
           tableData = getTable(tableID);
           // A file with no ordinary keys still produces a stored table, and that table is shown
           // as <empty> rather than as missing.
           if (tableData.size() != 0)
           {
             Enumeration m = tableData.keys();
             while (m.hasMoreElements()) 
             {
                token = (String)m.nextElement();
                // loadProperties stores every value as a trimmed string, so the cast holds for
                // loaded tables; keys that began with "properties." were never stored and do not
                // appear.
                console.println("           "+token+"="+(String)tableData.get(token));
             }
           }
           else
             console.println("           <empty>");
           console.println();
        }
        catch (ServerException e) { console.println("         !! Table Not Loaded !!"); }
    }

    
    public static String getBootstrapPropertiesFile()
    {
        return bootstrapPropertiesFile;
    }


    public static int getBundleOrderingOption()
    {
        return bundleOrdering;
    }


    //-----------------------------------------------------------------------//
    //
    //      public static String getBundlePath()
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Returns the path to the server bundle directory.                     //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static String getBundlePath()
    {
        return bundlePath;
    }




    public static int getCompressionStrategy()
    {
        return compression;
    }



    public static int getDebugOption()
    {
        return debug;
    }



    //-----------------------------------------------------------------------//
    //
    //      public static String getElement(String tableName, String element)
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Method to grab configuration information from one of the many        //
    //  configuration tables. If no value is found, a null is returned, if   //
    //  the value has not been assigned, then an empty string is returned.   //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static String getElement(String tableName, String element)
    {
        Hashtable tableData = null;

        // A missing table and a missing key both yield null, so the result alone cannot tell them
        // apart.
        try { tableData = getTable(tableName); }
        catch (ServerException e) { return null; }

        // Values were trimmed on load, so a key with nothing or only blanks after the equals sign
        // returns the empty string; for example "timeout =   " gives "" while an absent key gives
        // null.
        if (tableData.containsKey(element))
            return (String) tableData.get(element);
        else
            return null;
    }



    //-----------------------------------------------------------------------//
    //
    //      public static int getLogOption()
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Returns the Daemon logging option.                                   //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static int getLogOption()
    {
        return logOption;
    }





    //-----------------------------------------------------------------------//
    //
    //      public static int getNotificationPolicy()
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Returns the implicit notification policy associated with the server. //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static int getNotificationPolicy()
    {
        return notificationPolicy;
    }
    


    public static Properties getProperties(String section) throws ServerException
    {
        try
        {
           // Any error during the lookup, such as the table map still being null before the first
           // load, is caught below, printed to the console and rethrown with code 1000.
           if (configTables.containsKey(section))
           {
              // The cast holds because loadProperties stores every table as a Properties object;
              // getTable returns the same object typed as a Hashtable.
              return (Properties) configTables.get(section);
           }
        }
        catch (Throwable e)
        {
           console.println("ERROR: getProperties() "+e.toString());
           throw new ServerException(1000, e.toString());
        }
        // Reached only when the lookup ran without error but found no table, giving code 1001, the
        // same code getTable uses.
        throw new ServerException(1001, "Table Not Found: '"+section+"'");
    }




    //-----------------------------------------------------------------------//
    //
    //      public static String getResourcePath();
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Returns the resource directory path for the server.                  //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static String getResourcePath()
    {
        // Ends with a separator whenever it was set through setResourcePath, and is null before
        // that.
        return resourcePath;
    }




    public static String getServerHome()
    {
        return serverHome;
    }




    //-----------------------------------------------------------------------//
    //
    //      public static String getServerPath();
    //
    //-----------------------------------------------------------------------//
    
    public static String getServerPath()
    {
        return serverPath;
    }
    
    
    
    
    
    //-----------------------------------------------------------------------//
    //
    //      public static ServiceManager getServiceManager();
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Returns the ServiceManager implementation for the system.            //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static ServiceManager getServiceManager()
    {
        return serviceManager;
    }





    //-----------------------------------------------------------------------//
    //
    //      public static int getSessionTimeout()
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Returns the timeout value (if any) for the session.                  //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static int getSessionTimeout()
    {
        return sessionTimeout;
    }




    //-----------------------------------------------------------------------//
    //
    //      public static Hashtable getTable(String tableName)
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Returns the requested configuration table.                           //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static Hashtable getTable(String tableName) throws ServerException
    {
        // Returns the stored table itself, so changes a caller makes to it are seen by every later
        // reader.
        if (configTables.containsKey(tableName))
            return (Hashtable) configTables.get(tableName);
        else
            throw new ServerException(1001, "Table Not Found: '"+tableName+"'");
    }



    //-----------------------------------------------------------------------//
    //
    //      public static synchronized void loadConfiguration(String s, String prop_file)
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Loads the identified property file given in either the resource      //
    //  properties directory (bare name without '.', '/' or '\') or via the  //
    //  given property file path.                                            //
    //                                                                       //
    //-----------------------------------------------------------------------//


    public static synchronized void loadConfiguration(String s, String prop_file) throws ServerException
    {
        // Bare name: resolve it under the resource properties directory
        if (prop_file.indexOf(".") == -1 && prop_file.indexOf("/") == -1 && prop_file.indexOf("\\") == -1)
        {
            // A dot anywhere in the name, even in a directory part, makes it count as a path, so
            // "jdbc.cfg" and "conf/jdbc" are both passed on unchanged.
            prop_file = prop_file + ".properties";
            // The resource path is concatenated directly and relies on setResourcePath having
            // added the trailing separator; for example, with "/srv/res/" the name "jdbc" becomes
            // "/srv/res/properties/jdbc.properties".
            prop_file = resourcePath + "properties" + "/" + prop_file;
        }

        // Referenced tables are loaded by recursive calls back into this method from
        // loadProperties on the same thread, which the class lock allows because Java monitors are
        // reentrant.
        loadProperties(s, prop_file);
    }




    //-----------------------------------------------------------------------//
    //
    //      private static synchronized void loadProperties(String s, String prop)
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Loads the properties(s) based on the generic properties file.        //
    //                                                                       //
    //-----------------------------------------------------------------------//

    private static synchronized void loadProperties(String s, String prop) throws
                  ServerException
    {
        Properties  p               = new Properties();
        FileInputStream in          = null;
        java.lang.String _prop      = null;
        java.lang.String property   = null;
        java.lang.String table      = null;
        java.lang.String prop_name  = null;
        // Collects "name=path" entries for referenced tables so they are loaded only after this
        // file's own table has been stored.
        Vector          subTables   = new Vector();
        int             index       = 0;
        String          tableEntry;

        // Create a class wide hash structure to contain the property tables
        _prop = prop;
        // The map is created on the first load and reused afterwards, so tables accumulate across
        // calls.
        if (configTables == null) configTables = new Hashtable();

        // Load the file dynamically specified
        try
        {
            // ServerExceptions from this file or from nested loads pass through unchanged; any
            // other exception is wrapped with code 10 and its message.
            try
            {
                in = new FileInputStream(_prop);
                // Any failure while opening or parsing the file is reported as code 1001 with a
                // not-found message, even when the file exists but cannot be read or parsed.
                p.load(in);
                // Setting the stream to null after a normal close tells the finally block not to
                // close it again; after an error the stream is still set and is closed there, with
                // any close error ignored.
                in.close();
                in = null;
            }
            catch (Exception e)
              {throw new ServerException(1001,
                        "Configuration File: '" +_prop+"' not found");}
            finally
             {
                if (in != null)
                try { in.close(); } catch (Exception e) {}
             }

            // Cleanup the content of the table (Remove Leading/Trailing Blanks)
            Properties cleanTable = new Properties();
            // Each value is copied into a new table so that every stored value is trimmed and
            // non-null.
            Enumeration item = p.propertyNames();
            String prop_value;

            while (item.hasMoreElements())
            {
               prop_name = (String) item.nextElement();
               try
                 {
                   prop_value = p.getProperty(prop_name);
                   // A missing value becomes the empty string, which is why getElement can return
                   // "" for a key that is present with no value.
                   if (prop_value == null) prop_value = "";
                   prop_value = prop_value.trim();
                 }
               catch (Exception e) { prop_value = ""; }

               // Only these two spellings mark a reference, so a key such as "Properties.x" stays
               // an ordinary entry. The substring skips the eleven characters of the prefix; for
               // example "properties.jdbc = db" is held as "jdbc=db" and is not stored in this
               // table.
               if (!prop_name.startsWith("properties.") &&
                   !prop_name.startsWith("PROPERTIES.") )
                  cleanTable.put(prop_name, prop_value);
               else   // New table indicated, put on hold
                  subTables.addElement(prop_name.substring(11) + "=" + prop_value);
            }

            // Store the table, then load any referenced sub-tables
            configTables.put(s, cleanTable);
            // The parent table is stored before this loop, so if a referenced file fails to load,
            // the exception propagates while the parent and any tables loaded before it stay in
            // the map.
            int size = subTables.size();
            for (int i=0; i<size; i++)
            {
               tableEntry = (String) subTables.elementAt(i);
               // The split happens at the first equals sign: the text before it is the new table
               // name and the rest is the file. For example, "jdbc=db" loads table "jdbc" from the
               // properties directory's "db.properties".
               index = tableEntry.indexOf("=");
               // A referenced file may name further tables of its own, so each chain is followed
               // to its end before the next entry in this list is loaded.
               loadConfiguration(tableEntry.substring(0, index), tableEntry.substring(index+1));
            }
        }
        catch (ServerException e) {throw e;}
        catch (Exception e) {throw new ServerException(10, e.getMessage());}
    }




    //-----------------------------------------------------------------------//
    //
    //      public static boolean queryProperties(String s)
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Returns a boolean indicating the existence of a table in the         //
    //  configuration table list.                                            //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static boolean queryProperties(String s) throws ServerException
    {
        // Reports only whether a table name has been stored, not whether the table has any
        // entries.
        return configTables.containsKey(s);
    }





    //-----------------------------------------------------------------------//
    //
    //      public static void setServerHome(String path)
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Sets the server home directory in String format. Adds trailing "/"   //
    //  if necessary.                                                        //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static void setServerHome(String path)
    {
        // A backslash is accepted as a separator, but a forward slash is what gets added:
        // "/srv/home" becomes "/srv/home/", while "C:\srv\" stays as given.
        if (!path.endsWith("/") && !path.endsWith("\\")) path = path + "/";
        Config.serverHome = path;
    }



    public static void setBootstrapPropertiesFile(String bootFile)
    {
        bootstrapPropertiesFile = bootFile;
    }
    
    
    public static void setBundleOrderingOption(int option)
    {
        bundleOrdering = option;
    }



    //-----------------------------------------------------------------------//
    //
    //      public static void setBundlePath(String bundlePath)
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Sets the path to the server bundle directory.                        //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static void setBundlePath(String bundlePath)
    {
        // Same normalization as setServerHome: "bundles" becomes "bundles/", and a path that
        // already ends in either slash is unchanged.
        if (!bundlePath.endsWith("/") && !bundlePath.endsWith("\\"))
            bundlePath = bundlePath + "/";
        Config.bundlePath = bundlePath;
    }




    //-----------------------------------------------------------------------//
    //
    //      public static void setCompressionStrategy(int strategy)
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Sets the identified bundle compression strategy.                     //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static void setCompressionStrategy(int strategy) throws ServerException
    {
        // Values 0 to 2 are stored; anything else throws code 1000 and leaves the previous
        // strategy in place, so 2 is stored while 3 throws.
        switch (strategy)
        {
            case 0:        // Fall Through
            case 1:
            case 2:
                    compression = strategy;
                    break;
            default:
                    throw new ServerException(
                            1000, "Invalid Compression Type Specified in Configuration");
        }
    }


    //-----------------------------------------------------------------------//
    //
    //      public static void setConsole(Console console)
    //
    //-----------------------------------------------------------------------//

    public static void setConsole(Console _console)
    {
        // Replaces any console already set, unlike the Class overload, which only fills an empty
        // slot.
        console = _console;
    }





    public static void setConsole(Class consoleClass) throws Exception
    {
       // An existing console wins, so this overload has no effect once a console is set. Otherwise
       // the class needs an accessible no-argument constructor, and any failure to create it or
       // cast it to Console propagates to the caller.
       if (console == null)
          console = (Console) consoleClass.newInstance();
    }


    public static void setDebugOption(int option)
    {
        debug = option;
    }


    //-----------------------------------------------------------------------//
    //
    //      public static void setLogOption(int option)
    //
    //-----------------------------------------------------------------------//
    // Sets the Daemon logging option.

    public static void setLogOption(int option)
    {
        logOption = option;
    }




    //-----------------------------------------------------------------------//
    //
    //      public static void setNotificationPolicy(int policy)
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Sets the implicit notification for the server in context.            //
    //                                                                       //
    //-----------------------------------------------------------------------//


    public static void setNotificationPolicy(int policy)
            throws ServerException
    {
        // Same rule as setCompressionStrategy: 0, 1 and 2 are stored, and any other value throws
        // code 1000 and keeps the old policy.
        switch (policy)
        {
            case 0:
            case 1:
            case 2: notificationPolicy = policy;
                    break;
            default: throw new ServerException(
                    1000, "Invalid Notification Policy Specified in Configuration");
        }
    }




    //-----------------------------------------------------------------------//
    //
    //      public static void setResourcePath(String path)
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Sets the resource directory path for the server.                     //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static void setResourcePath(String path)
    {
        // Loading by bare name appends "properties/" directly to this value, so the separator
        // added here keeps the resulting file path well formed; for example "/srv/res" becomes
        // "/srv/res/".
        if (!path.endsWith("/") && !path.endsWith("\\"))
            path = path + "/";
        resourcePath = path;
    }


    
    //-----------------------------------------------------------------------//
    //
    //      public static void setServerPath(String path1)
    //
    //-----------------------------------------------------------------------//
    
    public static void setServerPath(String path1)
    {
        serverPath = path1;
    }
    
    
    
    //-----------------------------------------------------------------------//
    //
    //      public static void setServiceManager(ServiceManager manager)
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Sets the ServiceManager implementation for the system.               //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static void setServiceManager(ServiceManager manager)
    {
        serviceManager = manager;
    }



    //-----------------------------------------------------------------------//
    //
    //      public static void setSessionTimeout(int timeout)
    //
    //-----------------------------------------------------------------------//
    // DESCRIPTION:                                                          //
    //                                                                       //
    //  Sets the timeout value (if any) for the session.                     //
    //                                                                       //
    //-----------------------------------------------------------------------//

    public static void setSessionTimeout(int timeout)
    {
        // Negative values are clamped, so -5 is stored as 0, the same as the field's initial
        // value.
        if (timeout < 0) timeout = 0;
        sessionTimeout = timeout;
    }
}
