/*
 * Watches for uninstalled bundles whose manifest sets nativeInstallWatchDog to yes, and undoes
 * their native installation. For each one it runs the uninstall program, removes the features
 * recorded on an update site, deletes the listed files and marks the install record as none. The
 * records live in ConfigurationAdmin configurations whose id is the watched bundle's bundleName.
 * They are read and written through the shared cprops table, so the work depends on the
 * ConfigurationAdmin service that addingService stores in cmSvc. Feature removal is split across
 * two passes by a storeProps flag kept under this bundle's own Bundle-Name: the first pass
 * unconfigures the features, and the next STARTED event of this bundle replays the saved header
 * values to uninstall them.
 */
package com.ibm.osg.service.deviceagent.nativeinstall.watchdog;

import com.ibm.osg.util.LogTracker;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IIncludedFeatureReference;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.operations.IOperation;
import org.eclipse.update.operations.OperationsManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Serves as activator, as listener for every bundle event and as customizer of the
 * ConfigurationAdmin tracker; run is the body of the thread that addingService starts.
 */
public class BundleWatchDog  implements BundleActivator, BundleListener, ServiceTrackerCustomizer, Runnable
{
    private BundleContext bundleContext;
    //original values read from manifest
    private String propWatchFlag = null;
    /**
     * Along with propWatchFlag, these hold header values of the uninstalled bundle. bundleChanged
     * also saves them under this bundle's own configuration and restores them on restart.
     * propBundleName is also the configuration id used by the one-argument dictionary helpers.
     */
    private String propBundleName = null;
    private String propUninstlPgm = null;
    private String propRemoveFiles = null;

    /**
     * Manifest header names; bundleChanged reads the watch flag, bundle name, removal flag and
     * uninstall program headers from the uninstalled bundle.
     */
    private final static String MANIFEST_PROP_CONTROL = "controlBundle";
    private final static String MANIFEST_PROP_INSTALL = "installPgm";
    private final static String MANIFEST_PROP_START = "startPgm";
    private final static String MANIFEST_PROP_STOP = "stopPgm";
    private final static String MANIFEST_PROP_UNINSTL = "uninstallPgm";
    private final static String MANIFEST_PROP_REMOVE = "removeOnUninstall";
    private final static String MANIFEST_PROP_ZIPFILE = "zipfileName";
    private final static String MANIFEST_PROP_BUNDLE = "bundleName";
    private final static String MANIFEST_PROP_OUTPUT = "outputPath";
    private final static String MANIFEST_PROP_WATCH = "nativeInstallWatchDog";
    private final static String MANIFEST_PROP_B_NAME = "Bundle-Name";
    
    /**
     * Used both as the tracker's class filter and to match the objectClass entries in
     * addingService.
     */
    private static final String CMADMIN_CLASS = ConfigurationAdmin.class.getName();
    /**
     * Entry names looked up in the NativeInstallBundleSystem resource bundle by
     * initDictionaryItem; with the NativeInstallBundle/ prefix they become the configuration keys
     * below.
     */
    private static final String INSTALL_ID = "DeviceID"; 
    private static final String FILES_ID = "ProgramList"; 
    private static final String PGM_ID = "UninstallPgm"; 
    private static final String REMOVE_ID = "RemoveOnUninstall"; 
    private static final String UPDATE_SITE_ID = "UpdateSite"; 
    private static final String FEATURES_ID = "InstalledFeatures"; 

    /**
     * Configuration keys, for example INSTALL_KEY is "NativeInstallBundle/DeviceID".
     */
    private static final String INSTALL_KEY = "NativeInstallBundle/"+INSTALL_ID;
    private static final String FILES_KEY = "NativeInstallBundle/"+FILES_ID;
    private static final String PGM_KEY = "NativeInstallBundle/"+PGM_ID;
    private static final String REMOVE_KEY = "NativeInstallBundle/"+REMOVE_ID;
    private static final String UPDATE_SITE_KEY = "NativeInstallBundle/"+UPDATE_SITE_ID;
    private static final String FEATURES_KEY = "NativeInstallBundle/"+FEATURES_ID;
    
	/**
	 * Base name of the resource bundle that supplies default record values.
	 */
	private static final String PROPERTY_NAME = "NativeInstallBundleSystem"; 

	/**
	 * Install-state values for DeviceID; "none" is the default and is what uninstallPackage
	 * writes.
	 */
	private static final String BUNDLE_INSTALLED="done";
	private static final String BUNDLE_NOT_INSTALLED="none";
	
	private static final String NATIVE_APP = "com.ibm.osg.service.deviceagent.nativeinstall";
	/**
	 * The watchdog's own configuration id; its RestartActions property holds entries such as
	 * "deletefile:a.log,deletefile:b.log" that run consumes.
	 */
	private static final String WATCH_DOG = NATIVE_APP + ".watchdog";
	private static final String WATCH_DOG_PROP = "RestartActions";
	private static final String WATCH_DOG_ACTION_DELETE_FILE = "deletefile";
	private static final String WATCH_DOG_ACTION_TOKEN_DELIMITER = ",";
	private static final String WATCH_DOG_ACTION_SEPARATOR = ":";

	
	protected ServiceRegistration registration;
    /**
     * Properties of whichever configuration was loaded last; every dictionary helper replaces it,
     * so a value has to be read straight after the call that loaded it.
     */
    Dictionary cprops = null;
    /**
     * Stays null until addingService stores the tracked ConfigurationAdmin service; dictionary
     * calls made before then fail into their exception handlers.
     */
    ConfigurationAdmin cmSvc =  null;
    ServiceTracker configAdminTracker = null;
    LogTracker log=null;

    //environment variables of the operating system
    Properties systemVars = new Properties();
	private boolean logging = false;

    /**
     * These match LogService.LOG_DEBUG and LOG_ERROR, so logIt levels pass straight to the log
     * service.
     */
    public static final int DEBUG = 4;
    public static final int ERROR = 1;

    
    public BundleWatchDog()
    {
    }

    /**
     * Captures the environment by running "set" on Windows NT/2000/XP/9x and "env" elsewhere. Each
     * line is split at its first '='; a line without one is skipped. Any exception ends the read
     * and keeps the variables read so far.
     */
    private void initSystemVars()
    {
		String oscmdLine = null;
		Runtime runtime = Runtime.getRuntime();
		String lineRead = null;
		String command="env";
	    String os = System.getProperty("os.name").toLowerCase();
		try
		{
		    if (os.indexOf("windows nt") > -1 || os.indexOf("windows 2000") > -1 || os.indexOf("windows xp") > -1) {
				command="cmd.exe /c set";
		    } else if (os.indexOf("windows 9") > -1) {
				command="command.com /c set";
		    }
			Process aProc = runtime.exec(command);
			BufferedReader input = new BufferedReader(new InputStreamReader(aProc.getInputStream()));
			while ((lineRead = input.readLine()) != null)
			{
				int pos = lineRead.indexOf('=');
				if (pos == -1)
					continue;
				String name = lineRead.substring(0,pos);
				String value = lineRead.substring(pos+1);
				systemVars.setProperty(name,value);
			}
			input.close();
			aProc.destroy();
		}
		catch (Exception e)
		{
		}
    }

	/**
	 * Expands a %NAME% reference from the captured environment and loads that environment on first
	 * use. Each pass handles only the first pair of percent signs and recurses while the result
	 * still holds a '%'. An unknown name or an unpaired '%' returns the string unchanged from that
	 * point. Example: with HOME=/opt, "%HOME%/un.sh" gives start 0, end 5, name HOME and result
	 * "/opt/un.sh".
	 */
	private String getSystemVar(String string)
	{
		String result = null;
		int start = 0;
		int end = 0;
		
		if (string == null)
			return string;
		if (string.length() == 0)
			return string;
		
		// An empty map triggers a fresh capture, so a capture that failed is tried again on later
		// calls.
		if (systemVars.size() == 0)
			initSystemVars();
		start = string.indexOf("%");
		if (start == -1)
			return string;
		// end is first relative to the text after the opening '%'.
		end = string.substring(start+1,string.length()).indexOf("%");
		if (end == -1)
			return string;
		// Turns the relative index into the absolute index of the closing '%'; in "%HOME%/un.sh"
		// this is 4 + 0 + 1 = 5.
		end += start + 1;
		String subStr = string.substring(start+1,end);
		String value = systemVars.getProperty(subStr);
		if (value == null)
			return string;
		result = string.substring(0,start)
		       + value
		       + string.substring(end+1,string.length());
		// Handles later references, including any that the substituted value introduced.
		if (result.indexOf("%") != -1)
			result = getSystemVar(result);
		return result;
	}
    
    
    /**
     * Deletes one path if it exists, logging the path first; delete failures and exceptions are
     * ignored.
     */
    private void removeFile(String _path)
    {
		logIt(DEBUG,bundleContext.getBundle().getLocation()+": deleting: "+_path);
    	try
		{
    		File f = new File(_path);
    		if (f.exists())
    		    f.delete();
		}
		catch (Exception e)
		{
		}    	
    }

    /**
     * Works only when propRemoveFiles equals yes in any letter case. ProgramList is read from the
     * configuration named by propBundleName as a comma-separated list of paths, and each listed
     * file is deleted.
     */
    private void removeFiles()
    {
    	if (propRemoveFiles.toLowerCase().equals("yes"))
    	{
	    	String instFiles = (String) getDictionaryItem(FILES_KEY);
			StringTokenizer st = new StringTokenizer(instFiles,",");
			int count = st.countTokens();
			for (int i = 0; i < count; i++)
			{
				String path = st.nextToken();
				removeFile(path);
				File file = new File(path);
				// After each file, its parent directory is also deleted, which File.delete does
				// only when the directory is empty, so directories that still hold other files
				// stay.
				File parent = new File(file.getParent());
				parent.delete();
			}
    	}
    }
    	
	/**
	 * Reads a child process stream to its end on its own thread and discards it, so the child
	 * cannot stall on a full output pipe. The stream is closed at the end, and a read error ends
	 * the thread quietly.
	 */
	private void drain(final InputStream in)
	{
		new Thread() {
			public void run() {
				try {
					byte[] buf = new byte[1024];
					while (in.read(buf) != -1)
						;
					in.close();
				} catch (IOException e) {
				}
			}
		}.start();
	}

	/**
	 * Runs the command line despath and does nothing when it is null or empty. Runtime.exec splits
	 * the line at whitespace into program and arguments. Both output streams are drained; with
	 * doWait the caller blocks until the program exits. Failures are logged and printed, not
	 * thrown.
	 */
	private void runPgm(String despath,boolean doWait)
	{
		if (despath != null && despath.length() > 0)
		{
			logIt(DEBUG,bundleContext.getBundle().getLocation()+": exec: "+despath);
			String desPgmName = "";
			StringTokenizer st = new StringTokenizer(despath," ");
			desPgmName = st.nextToken();
			try 
			{
				Process proc = Runtime.getRuntime().exec(despath);
				drain(proc.getInputStream());
				drain(proc.getErrorStream());
				if (doWait)
					proc.waitFor();
			}
			catch (Exception e) 
			{
				logIt(ERROR,bundleContext.getBundle().getLocation()+": execScript error: " + e);
				e.printStackTrace();
			}
		}
	}



/**
 * Undoes one bundle's native install in a fixed order: it waits for the uninstall program, removes
 * features, deletes the listed files and then sets DeviceID to none. Every record it reads or
 * writes belongs to the configuration named by propBundleName, so that field has to be set before
 * the call.
 */
public void uninstallPackage()
{
	logIt(DEBUG,"ENTRY: bundleName: " + propBundleName);

   	runPgm(propUninstlPgm,true);

   	// now uninstall the features
   	String site = (String)getDictionaryItem(UPDATE_SITE_KEY);
   	// Features are handled only when an UpdateSite value is recorded.
   	if (site != null && site.length() > 0)	
   	{
   		uninstallFeatures(site);
   	}
   	removeFiles();
	setDictionaryItem(INSTALL_KEY, BUNDLE_NOT_INSTALLED);


	logIt(DEBUG,"EXIT");
}

/**
 * InstalledFeatures is a comma list of id:version entries, matched against the features of the
 * configured site whose URL equals site. storedPass is read once, so every feature in one call
 * takes the same path. When it is not "true", the feature's bundles are stopped and uninstalled,
 * the feature is unconfigured and the flag is set to "true". When it is "true", the feature is
 * uninstalled and the flag is reset to "false". Any Throwable is logged.
 */
private void uninstallFeatures(String site)
{
        try {
		String featureList = (String)getDictionaryItem(FEATURES_KEY);
		if (featureList != null && featureList.length() > 0)	
		{
	        IConfiguredSite[] configuredSites= SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites();
	        IConfiguredSite bSite= null;
	        // A malformed site string ends the method through the Throwable handler.
	        URL bSiteURL = new URL(site);
	        for (int i=0;i<configuredSites.length;i++){
	            if (configuredSites[i].getSite().getURL().equals(bSiteURL)){
	                bSite= configuredSites[i];
	                break;
	            }
	        }
	        // If no configured site matches, nothing is removed and the storeProps flag is left
	        // unchanged.
	        if (bSite == null)	// site is not configured
	            return;
	        String storedPass = (String)getDictionaryItem("storeProps", (String) bundleContext.getBundle().getHeaders().get(MANIFEST_PROP_B_NAME));
	        StringTokenizer st = new StringTokenizer(featureList, ",");
	        IFeatureReference features[]= bSite.getFeatureReferences();
	        while(st.hasMoreTokens())
	        {
	        	String instFeature = st.nextToken();
			    String fId = null;
			    String fVer = null;
				// The entry is split at its last colon, so "a.b:1.0.0" gives id "a.b" and version
				// "1.0.0". An entry with no colon gets version "", so it matches only a feature
				// whose version text is empty.
				int i = instFeature.lastIndexOf(':');

				if (i == -1)
				{
				    fId = instFeature;
				    fVer = "";
				}
				else
				{
	                fId = instFeature.substring(0, i);
	                fVer = instFeature.substring(i+1);
				}
				
				// i is reused as the feature index because the colon position is no longer needed.
				for (i=0;i<features.length;i++)
		        {
		            VersionedIdentifier vi = features[i].getVersionedIdentifier();
		            if (!fId.equals(vi.getIdentifier()))
		                continue;
		            if (fVer.equals(vi.getVersion().toString()))
		            {
		                String key = (String) bundleContext.getBundle().getHeaders().get(MANIFEST_PROP_B_NAME);
		                if ("true".equals(storedPass))
		                {
		                    IOperation op = OperationsManager.getOperationFactory().createUninstallOperation(bSite, features[i].getFeature(null));
		                    op.execute(null, null);
		                    setDictionaryItem("storeProps", "false", key);
		                }else{
		                    stopBundles(features[i]);
		                    uninstallBundles(features[i]);
		                    IOperation op = OperationsManager.getOperationFactory().createUnconfigOperation(bSite, features[i].getFeature(null));
		                    op.execute(null, null);
		                    setDictionaryItem("storeProps", "true", key);
		                }
		                // Only the first feature matching both id and version is processed for
		                // each entry.
		                break;
		            }
				}
	        }
		}
        } catch(Throwable e) {
            logIt(ERROR, "Exception occurred while uninstalled features " + e);        	
        }
}


/**
 * Stops the installed bundles of each plugin entry, then recurses into included features.
 * Platform.getBundles may return several bundles, and only those whose raw, unlocalized
 * Bundle-Version header equals the entry's version text are stopped. A failure on one bundle is
 * logged and the others continue; a failure elsewhere ends this feature's walk.
 */
private void stopBundles(IFeatureReference fRef)
{
    try {
        IFeature feature= fRef.getFeature(null);
        IPluginEntry[] pe= feature.getPluginEntries();
        for (int i=0;i<pe.length;i++)
        {
            VersionedIdentifier vi = pe[i].getVersionedIdentifier();
            Bundle bundles[]= Platform.getBundles(vi.getIdentifier(),vi.getVersion().toString());
            if (bundles!= null)
            {
                for (int j=bundles.length-1;j>=0; j--)
                {
                    Dictionary props= bundles[j].getHeaders("");

                    if (vi.getVersion().toString().equals(props.get(Constants.BUNDLE_VERSION)))
                    {
                        try{
                            bundles[j].stop();
                        }catch(Throwable t)
                        {
                            logIt(ERROR, "Exception occurred stopping bundle " + bundles[j].toString() + " " + t);	
                        }
                    }
                }
            }
        }

        // included
        IIncludedFeatureReference[] irefs= fRef.getFeature(null).getIncludedFeatureReferences();
        if (irefs != null)
        {
            for (int i=0; i<irefs.length; i++)
            {
                stopBundles(irefs[i]);
            }
        }
    }catch(Throwable t) {
        logIt(ERROR, "Exception occurred during bundle stop " + t);	
    }
}


/**
 * Follows the same walk and version match as stopBundles but uninstalls. uninstallFeatures calls
 * it after stopBundles, so each bundle has already been stopped when it is removed.
 */
private void uninstallBundles(IFeatureReference fRef)
{
    try {
        IFeature feature= fRef.getFeature(null);
        IPluginEntry[] pe= feature.getPluginEntries();
        for (int i=0;i<pe.length;i++)
        {
            VersionedIdentifier vi = pe[i].getVersionedIdentifier();
            Bundle bundles[]= Platform.getBundles(vi.getIdentifier(),vi.getVersion().toString());
            if (bundles!= null)
            {
                for (int j=bundles.length-1;j>=0; j--)
                {
                    Dictionary props= bundles[j].getHeaders("");

                    if (vi.getVersion().toString().equals(props.get(Constants.BUNDLE_VERSION)))
                    {
                        try{
                            bundles[j].uninstall();
                        } catch(Throwable t)
                        {
                            logIt(ERROR, "Exception occurred uninstalling bundle " + bundles[j].toString() + " " + t);	
                        }
                    }
                }
            }
        }

        // included
        IIncludedFeatureReference[] irefs= fRef.getFeature(null).getIncludedFeatureReferences();
        if (irefs != null)
        {
            for (int i=0; i<irefs.length; i++)
            {
                uninstallBundles(irefs[i]);
            }
        }
    }catch(Throwable t) {
        logIt(ERROR, "Exception occurred during bundle uninstall " + t);	
    }
}

public void bundleChanged(BundleEvent event)
	{
		String operationProp = null;
		// This bundle's Bundle-Name is the configuration id under which the storeProps flag and
		// the saved header values are kept.
		String key = (String) bundleContext.getBundle().getHeaders().get(MANIFEST_PROP_B_NAME);
		if (event.getBundle().getBundleId() == bundleContext.getBundle().getBundleId()){	        
		    if (event.getType() == BundleEvent.STARTED){
		        // A STARTED event of this bundle with storeProps "true" means the first removal
		        // pass has run. The saved values are restored and uninstallPackage runs again to
		        // complete it. Reading through getDictionaryItem also creates this configuration
		        // with defaults when it has none.
		        if ((operationProp = (String)getDictionaryItem("storeProps",key)) != null && operationProp.equals("true")){
		            propWatchFlag = getDictionaryItem("propWatchFlag", key);
		            propBundleName = getDictionaryItem("propBundleName", key);
		            propRemoveFiles = getDictionaryItem("propRemoveFiles", key);
		            propUninstlPgm = getDictionaryItem("propUninstlPgm", key);
		            uninstallPackage();
		        }
		    }
		}
		// Only UNINSTALLED events of any bundle go past this point.
		if (event.getType() != BundleEvent.UNINSTALLED )
			return;

	// read properties from the uninstalled bundle's manifest
	Dictionary headers = event.getBundle().getHeaders();

	try
	{

		// Bundles without the header nativeInstallWatchDog set to exactly "yes" (case-sensitive)
		// are ignored.
		propWatchFlag = (String)headers.get(MANIFEST_PROP_WATCH);
		if (propWatchFlag == null || !propWatchFlag.equals("yes"))
			return;
		
		//save these properties
		setDictionaryItem("propWatchFlag", propWatchFlag, key);
		
		// bundleName names the configuration that holds the uninstalled bundle's record; without
		// it nothing is undone.
		propBundleName = (String)headers.get(MANIFEST_PROP_BUNDLE);
		if (propBundleName == null)
			return;
		setDictionaryItem("propBundleName", propBundleName, key);
		
		propRemoveFiles = (String)headers.get(MANIFEST_PROP_REMOVE);
		// A missing removeOnUninstall header counts as yes.
		if (propRemoveFiles == null)
			propRemoveFiles = "yes";
		setDictionaryItem("propRemoveFiles", propRemoveFiles, key);
		
		//also save the uninstall program
		propUninstlPgm = (String)headers.get(MANIFEST_PROP_UNINSTL);
		// Environment references such as %NAME% are expanded. A missing header stays null and is
		// saved as "", which runPgm treats as nothing to run.
		propUninstlPgm = getSystemVar(propUninstlPgm);

		if (propUninstlPgm == null)
		{
			setDictionaryItem("propUninstlPgm", "", key);
		}else{
			setDictionaryItem("propUninstlPgm", propUninstlPgm, key);
		}
		logIt(DEBUG,"uninstallPackage, bundle="+event.getBundle().getLocation());
		uninstallPackage();
	}
	catch(Exception e)
	{
		logIt(ERROR,bundleContext.getBundle().getLocation()+": bundleChanged exception "+e);
	}
	
}
	/**
	 * Accepts only a ConfigurationAdmin reference: its service is stored in cmSvc and a new thread
	 * runs run. Returning null for any other reference tells the tracker not to track it.
	 */
	public Object addingService (ServiceReference ref) 
	{
	    Object result = null;
	    String[] objClass = (String[])ref.getProperty(Constants.OBJECTCLASS);
	    for (int i = 0; i<objClass.length; i++)
	    {
	    	if (objClass[i].equals(CMADMIN_CLASS))
	    	{
	    		result = 
	    		cmSvc = (ConfigurationAdmin)bundleContext.getService(ref);
	    		new Thread(this).start();
	    	}
	    }
	    return result;
	}

	public void modifiedService (ServiceReference ref, Object svc) {}
	public void removedService (ServiceReference ref, Object svc) {}


    /**
     * Fills key in cprops only when it is absent. The value comes from entry name in the
     * NativeInstallBundleSystem resource bundle, or from defaultVal when that bundle or entry is
     * missing. Only cprops changes here; getDictionary saves it.
     */
    private void initDictionaryItem(String name,String key, String defaultVal)
    {
   	//Nothing is defined in ConfigurationAdmin. Create default values here.
    	if (cprops.get(key) == null)	// check whether the field is already set
    	{
    		try
    		{
      		    String installed = null;
      		    PropertyResourceBundle bundle = (PropertyResourceBundle)PropertyResourceBundle
                .getBundle(PROPERTY_NAME);
      		    installed = bundle.getString(name);
      		    cprops.put(key,installed);
        	}
        	catch (Exception e)
        	{
        	    try
        	    {
        		    cprops.put(key,defaultVal);
        	    }
        	    catch (Exception e1)
    	    	{
        	    	logIt(ERROR,bundleContext.getBundle().getLocation()+"initDictionaryItem Exception");
        	    	e.printStackTrace(System.out);
        	    }
        	}
    	}

    }
    /**
     * Defaults are DeviceID none, empty ProgramList and UninstallPgm, and RemoveOnUninstall yes;
     * UpdateSite and InstalledFeatures get no default.
     */
    private void initDictionary()
    {

      	initDictionaryItem(INSTALL_ID,INSTALL_KEY,BUNDLE_NOT_INSTALLED);
      	initDictionaryItem(FILES_ID,FILES_KEY,"");
      	initDictionaryItem(PGM_ID,PGM_KEY,"");
      	initDictionaryItem(REMOVE_ID,REMOVE_KEY,"yes");
   }

    /**
     * Loads configuration _id into cprops. A configuration without properties gets a new table
     * filled with defaults, which is written back at once. Any failure leaves an empty table, so
     * the lookups that follow return null.
     */
    private void getDictionary(String _id)
    {
        ConfigurationAdmin cmService = null;
        Configuration config = null;
        try
        {
            
            config = cmSvc.getConfiguration(_id);
            cprops = config.getProperties();
            if (cprops == null)
            {
            	cprops = new Hashtable();
            	initDictionary();
            	setDictionary(_id);
            }
            return;
        }
        catch (Exception e)
    	{
        	logIt(ERROR,bundleContext.getBundle().getLocation()+": getDictionary exception");
        	cprops = new Hashtable();
        	e.printStackTrace(System.out);
    	}
    }
    /**
     * Writes cprops into configuration _id. Only IOException is handled here; other exceptions
     * reach the callers, which both catch them.
     */
    private void setDictionary(String _id)
    {
        ConfigurationAdmin cmService = null;
        Configuration config = null;
        try
        {
            
            config = cmSvc.getConfiguration(_id);
            config.update(cprops);
        }
        catch (IOException e)
    	{
        	logIt(ERROR,bundleContext.getBundle().getLocation()+": setDictionary Exception");
        	e.printStackTrace(System.out);
    	}
    }

    private String getDictionaryItem(String key)
    {
    	return getDictionaryItem(key, propBundleName);
    }
    /**
     * Loads the whole configuration for bundleName, creating it with defaults if needed, and then
     * reads one key.
     */
    private String getDictionaryItem(String key, String bundleName)
    {
        getDictionary(bundleName);
		return (String)cprops.get(key);
    }
    
    private void setDictionaryItem(String key,String val)
    {
    	setDictionaryItem(key, val, propBundleName);
    }
    
    /**
     * Unlike the getter, this never creates a configuration: when bundleName has no properties
     * yet, the value is dropped without notice.
     */
    private void setDictionaryItem(String key,String val, String bundleName)
    {
    	try
        {
            
        	cprops = cmSvc.getConfiguration(bundleName).getProperties();
        	if (cprops != null)	// entry exists so update value
           {
        		cprops.put(key,val);
        	    setDictionary(bundleName);
        	}
        }
        catch (Exception e)
        {
        	logIt(ERROR,bundleContext.getBundle().getLocation()+": setDictionaryItem exception");
        	e.printStackTrace(System.out);
        }
    }

    /**
     * Sets up the log, then opens the ConfigurationAdmin tracker, which can call addingService
     * during open for a service that is already registered. Bundle events are heard only after
     * that point.
     */
    public void start(BundleContext pluginContext) 
    {
		bundleContext = pluginContext;
		System.getProperty(getClass().getName() + ".logging", "false");

		log = new LogTracker(pluginContext,System.err);
		configAdminTracker = new ServiceTracker(pluginContext,CMADMIN_CLASS,this);
		configAdminTracker.open();
		bundleContext.addBundleListener(this);
		logIt(DEBUG,"start");
    }
        
    public void stop(BundleContext pluginContext) 
    {
		logIt(DEBUG,"stop");
		log.close();
    }
    
	/**
	 * Before start creates log, messages go to standard output with a level prefix.
	 */
	private void logIt(int level, String data) {
		if (log != null) {
			log.log(level,data);
		}else{
        	System.out.println("BundleWatchDog: "+level+": "+data);			
		}
	}

	/**
	 * Runs on the thread started by addingService. It reads RestartActions from the watchdog
	 * configuration as comma-separated action:value entries and deletes file x for each
	 * deletefile:x. Entries with no colon or with another action are skipped. The list is then
	 * cleared and saved whether or not each delete succeeded, which also creates the configuration
	 * when it had no properties.
	 */
	public void run()
	{
		try
		{
            Configuration config = null;
            config = cmSvc.getConfiguration(WATCH_DOG);
            Dictionary props = config.getProperties();
            if (props == null)
            {
            	props = new Hashtable(); 
            }
            else
            {
            	String dictItem = (String)props.get(WATCH_DOG_PROP);
            	if (dictItem != null && dictItem.length() > 0)
            	{
            		StringTokenizer st = new StringTokenizer(dictItem,WATCH_DOG_ACTION_TOKEN_DELIMITER);
            		while (st.hasMoreTokens())
			    	{
			        	String value;
			        	String action = st.nextToken();
			        	// The split is at the first colon, so a value can hold further colons:
			        	// "deletefile:C:\a.txt" gives action deletefile and value C:\a.txt.
			        	int sepPos = action.indexOf(WATCH_DOG_ACTION_SEPARATOR);
			        	if (sepPos != -1)
			        	{
			        		value = action.substring(sepPos+1);
			        		action = action.substring(0,sepPos);
			            	if(WATCH_DOG_ACTION_DELETE_FILE.equals(action))
			                {
			                	File file = new File(value);	
			                    file.delete();
			                }
			        	}
			    	}
            	}
            }
            props.put(WATCH_DOG_PROP,"");
            config.update(props);
		}
       	catch (Exception e)
		{
       		logIt(ERROR,bundleContext.getBundle().getLocation()+": run exception"+e);
		}
	}
	
	
	
	}
