/*
 * Sets up the server's shared static configuration once per process. init prints a start banner
 * and calls initialize, and marks setup as done only if initialize succeeds. initialize finds the
 * server home, either from Config or from a "ServerHome=" argument. From it, it derives the
 * resource, bundle and properties file paths. It then loads the bootstrap properties to create the
 * console and set the print, debug and log options, loads the service configuration, picks a
 * database backend and runs a test query. Each failure is thrown as an Exception that stops
 * startup.
 */
package com.ibm.ive.eccomm.server.impl.common;

import com.ibm.ive.eccomm.server.database.DatabaseFactory;
import com.ibm.ive.eccomm.server.framework.FrameworkConstants;
import com.ibm.ive.eccomm.server.framework.services.Config;
import com.ibm.ive.eccomm.server.impl.ServerConstants;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * GlobalInfo properties and values
 */
public class GlobalInfo
    extends Config
    implements FrameworkConstants, ServerConstants
{
    // Singleton flag
    static private boolean initialized = false;

    /**
     * Static Trace indicator.
     */
    static private boolean Trace = false;

    
    /**
     * Static constructor to initialize GlobalInfo.
     * Under normal usage, the singleton GlobalInfo should be initialized using
     * the <code>init</code> method.
     * @param args the command line args.
     */
    synchronized static public void init (String[] args)
        throws Exception
    {
        // Calls made after a successful setup return at once; because init is synchronized, a
        // concurrent caller waits and then sees the flag.
        if (initialized)
            return;
        
        System.out.println ();
        MsgUtil msgUtil = new MsgUtil ();
        System.out.println (msgUtil.getString ("Starting_SMF_Bundle_Server", "5.7"));
        System.out.flush();
        
        try
        {
            initialize (args);
            // The flag is set only after initialize returns normally, so a failed attempt leaves
            // it false and a later init call runs the whole setup again.
            initialized = true;
        }
        catch (Exception e)
        {
            System.out.println (msgUtil.getString ("GlobalInfo.ERROR_in_init",
                e.getMessage()));
            System.out.flush();
            e.printStackTrace ();
            // The original exception is rethrown after logging so the caller still sees the
            // failure.
            throw e;
        }
    }

    
    /**
     * Static constructor to initialize operating environment.
     * Under normal usage, the singleton GlobalInfo should be initialized using
     * the <code>init</code> method.
     * @param args the command line args.
     */
    static private void initialize (String[] args)
        throws Exception
    {
        if (initialized)
            return;
        
        // Command line arg prefixes
        String kServerHome = "ServerHome=";

        MsgUtil msgUtil = new MsgUtil ();
        // A server home already held by Config takes precedence, and the arguments are scanned
        // only when it is null; if several arguments carry the prefix, the last one wins.
        String serverHome = getServerHome();
        String msg;
        if (serverHome == null)
            // Search arg list
            for (int argc=0; argc<args.length; argc++)
            {
                if (Trace)
                    System.out.println ("GlobalInfo initialize: args["+argc+"] = "+args[argc]);
                if (args[argc].startsWith (kServerHome))
                {
                    // For "ServerHome=/opt/smf/" the value is "/opt/smf/"; it is later
                    // concatenated directly with "resources" and "bundles", so it should end with
                    // a separator.
                    Config.setServerHome (args[argc].substring (kServerHome.length()));
                    serverHome = getServerHome();
                }
            }

        if (serverHome == null)
        {
            msg = msgUtil.getString ("(GlobalInfo)_-___ServerHome___Initialization_Argument_Required_6");
            System.out.println (msg);
            System.out.flush();
            throw new Exception (msg);
        }
        
        setResourcePath(serverHome+"resources");
        setBundlePath(serverHome+"bundles");
        String bootstrapFile = getResourcePath() +
            "properties/bootstrap.properties";
        setBootstrapPropertiesFile (bootstrapFile);
        String frameworkFile = getResourcePath() +
            "properties/framework.properties";
        String serviceFile = getResourcePath() +
            "properties/service.properties";


        Properties bootstrap = new Properties ();
        if (Trace)
            System.out.println ("Bootstrap properties File: "+bootstrapFile);
        try
        {
		    FileInputStream fis = new FileInputStream (bootstrapFile);
	        try
	        {
	            // The finally block closes the stream even when load fails; any open or read
	            // failure is replaced by a message naming the file.
	            bootstrap.load (fis);
	        }
	        finally
	        {
	            fis.close();
	        }
	        fis = null;
        }
        catch (Exception e)
        {
            msg = msgUtil.getString ("Bootstrap_Properties_File_____13", bootstrapFile);
            System.out.println (msg);
            System.out.flush();
            throw new Exception (msg);
        }

	    {
	        String className = "";
            // The console key is mandatory; its value is a class name loaded by reflection and
            // passed to setConsole, and a missing key or unloadable class aborts startup.
            if (!bootstrap.containsKey ("console"))
            {
                String msg2 = "Configuration: 'console' not specified in bootstrap properties file: '"+
                    bootstrapFile+"'";
                throw new Exception (msg2);
            }
            try
            {
                className = (String) bootstrap.get ("console");
                Class theClass = Class.forName (className);
                setConsole (theClass);
            }
            catch (Exception e)
            {
                throw new Exception ("Unable to intialize Console with class: "+className);
            }
        
            // Initialize console options (printlevel)
            String pl = (String) bootstrap.get ("printlevel");
            // This applies to the console installed just above; a non-numeric value makes
            // Integer.parseInt throw NumberFormatException, which propagates out of initialize, as
            // it also does for debug and log.
            if (pl != null)
                console.setPrintLevel (Integer.parseInt (pl));

            // Check Debug and Log settings in bootstrap file
            String dbg = (String) bootstrap.get ("debug");
            if (dbg != null)
                setDebugOption (Integer.parseInt (dbg));
            pl = (String) bootstrap.get ("html-debug");
            // An empty html-debug value is ignored, leaving DebugHtmlPath unchanged.
            if (pl != null && pl.length() > 0)
                DebugHtmlPath = pl;

	        String log = (String) bootstrap.get ("log");
            if (log != null)
                setLogOption (Integer.parseInt (log));
        }



        // The service properties are loaded under the "globalinfo" name that the getElement calls
        // below read from.
        loadConfiguration("globalinfo", serviceFile);

        // Get notification policy
        String temp;
        
        temp = getElement("globalinfo", "notificationpolicy");
        if (temp != null)
            setNotificationPolicy(Integer.parseInt(temp));

        // Get database instance
        try
        {
            // The backend is chosen case-insensitively: "JDBC" uses the jdbc properties and "FILE"
            // the file properties; an absent value becomes "" and, like any other value, is
            // rejected, and the catch below rewraps the error.
            String dataManager = getElement ("globalinfo", "Database");

            // Use an empty value whenever a data manager is not specified.
            if (dataManager == null)
                dataManager = "";

	        // Initialize specific data manager
            if (dataManager.equalsIgnoreCase("JDBC"))
            {
                DatabaseFactory.initialize(dataManager, getProperties("jdbc"));
            }
            else if (dataManager.equalsIgnoreCase("FILE"))
            {
                DatabaseFactory.initialize(dataManager, getProperties("file"));
            }
            else
            {
                throw new Exception("DataManager Not Understood: "+ dataManager);
            }
        }
        catch (Exception e)
        {
            String errorMsg = "Database Initialization Failed: "+ e;
            System.out.println (errorMsg);
            System.out.flush();
            throw new Exception (errorMsg);
        }
        if (Trace)
        {
            System.out.println ("Database Initialization Complete");
            System.out.flush();
        }

        // Query the database to make sure everything is working
        try
        {
            // The test query opens a connection and selects all stations, so a database that
            // initialized but cannot be queried still aborts startup.
            DatabaseFactory.getAccess(DatabaseFactory.getDatabaseManager().getConnection()).selectAllStations();
        }
        catch (Exception e)
        {
            throw new Exception("Database Initialization Failure "+e.getMessage());
        }
    }
}
