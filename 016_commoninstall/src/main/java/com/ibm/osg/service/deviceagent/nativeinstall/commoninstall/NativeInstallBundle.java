/*
 * Installs a native application packed inside this bundle, then uninstalls the bundle itself.
 * start reads the manifest headers, expands %NAME% references and opens a ConfigurationAdmin
 * tracker. It then runs install on its own thread, either at once or after a prerequisite bundle
 * is uninstalled. install extracts the embedded zip to the output path and batch-installs the
 * features of the extracted site onto an already configured Eclipse site with the Update Manager.
 * It can then delete the extracted files, installs a control bundle, and asks a watchdog
 * configuration to delete this bundle's file before uninstalling. Progress is kept in a
 * ConfigurationAdmin configuration keyed by the bundleName header, so a restart after a finished
 * install goes straight to self-removal; results go to EventService listeners.
 */
package com.ibm.osg.service.deviceagent.nativeinstall.commoninstall;

import com.ibm.pvc.osgiagent.core.EventService;
import com.ibm.pvc.osgiagent.core.OSGiEventObject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.ISiteFeatureReference;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.operations.IInstallFeatureOperation;
import org.eclipse.update.operations.IOperation;
import org.eclipse.update.operations.OperationsManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

//------------------------------------------------------------------------------
// Eclipse - NativeInstallBundle
//------------------------------------------------------------------------------

public class 
NativeInstallBundle implements BundleActivator, BundleListener, ServiceTrackerCustomizer {

    private static final String copyrightString = 
        "\n\nLicensed Materials - Property of Examplesoft\n"+
        "5724-B07, 5724-D48\n"+
        "Package: com.ibm.osg.service.deviceagent.nativeinstall.commoninstall\n"+
        "(C) Copyright Examplesoft 2003,2004. All Rights Reserved.\n"+
        "US Government Users Restricted Rights - Use, duplication or\n"+
        "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";

    /**
     * Context passed to start; every later framework call (headers, listeners, service lookups,
     * uninstall) goes through it.
     */
    private BundleContext bc;
    /**
     * Set by install once the work is finished or found already recorded; bundleChanged reads it
     * to uninstall this bundle when its STARTED event arrives after that point.
     */
    private boolean doneFlag = false;
    private String propInstallPgm = null;
    private String propUninstlPgm = null;
    private String propStartPgm = null;
    private String propStopPgm = null;
    private String propRemoveFiles = null;
    private String propCleanupFiles = null;
    private String propZipFileName = null;
    private String propOutputPath = null;
    private String propBundleName = null;
    private String propControlJar = null;
    private String propPreReq = null;
    private String propUpdateSite = null;
    /**
     * Comma-terminated list of every file written by unzipFile, e.g.
     * "/opt/app/a.jar,/opt/app/b.xml,", stored under FILES_KEY and read back by removeFiles.
     */
    private String installedPrograms = "";
    /**
     * Location of the prerequisite bundle found by preReqCheck; while non-null, start holds back
     * the install thread and bundleChanged starts it when a bundle at this location is
     * uninstalled.
     */
    private String preReqName = null;
    
    /**
     * Manifest header names read once in start.
     */
    private static final String MANIFEST_PROP_CONTROL = "controlBundle";
    private static final String MANIFEST_PROP_INSTALL = "installPgm";
    private static final String MANIFEST_PROP_UNINSTL = "uninstallPgm";
    private static final String MANIFEST_PROP_START = "startPgm";
    private static final String MANIFEST_PROP_STOP = "stopPgm";
    private static final String MANIFEST_PROP_REMOVE = "removeOnUninstall";
    private static final String MANIFEST_PROP_CLEANUP = "cleanupAfterInstall";
    private static final String MANIFEST_PROP_ZIPFILE = "zipfileName";
    private static final String MANIFEST_PROP_BUNDLE = "bundleName";
    private static final String MANIFEST_PROP_OUTPUT = "outputPath";
    private static final String MANIFEST_PROP_UPDATE_SITE = "updateSite";
    private static final String MANIFEST_PROP_UPDATE_SITE_VALUE_DEFAULT = "default";
    private static final String CMADMIN_CLASS="org.osgi.service.cm.ConfigurationAdmin";

    /**
     * Short ids used as keys in the NativeInstallBundleSystem resource bundle by
     * initDictionaryItem; each has a matching configuration key below.
     */
    private static final String INSTALL_ID = "DeviceID";
    private static final String FILES_ID = "ProgramList";
    private static final String PGM_ID = "UninstallPgm";
    private static final String REMOVE_ID = "RemoveOnUninstall";
    private static final String CLEANUP_ID = "CleanupAfterInstall";
    private static final String UPDATE_SITE_ID = "UpdateSite";
    private static final String FEATURES_ID = "InstalledFeatures";
    
    /**
     * Keys of the persisted configuration dictionary; each is the short id prefixed with
     * "NativeInstallBundle/", e.g. "NativeInstallBundle/DeviceID".
     */
    private static final String INSTALL_KEY = "NativeInstallBundle/"+INSTALL_ID;
    private static final String FILES_KEY = "NativeInstallBundle/"+FILES_ID;
    private static final String PGM_KEY = "NativeInstallBundle/"+PGM_ID;
    private static final String REMOVE_KEY = "NativeInstallBundle/"+REMOVE_ID;
    private static final String CLEANUP_KEY = "NativeInstallBundle/"+CLEANUP_ID;
    private static final String UPDATE_SITE_KEY = "NativeInstallBundle/"+UPDATE_SITE_ID;
    private static final String FEATURES_KEY = "NativeInstallBundle/"+FEATURES_ID;

    private static final String PROPERTY_NAME = "NativeInstallBundleSystem";

    /**
     * Values of INSTALL_KEY: "done" after a completed install, "none" as the initial default.
     */
    private static final String BUNDLE_INSTALLED = "done";
    private static final String BUNDLE_NOT_INSTALLED = "none";

    /**
     * Location prefix whose remainder is a file path; only locations with this prefix get a
     * watchdog deletefile action before self-uninstall.
     */
    private static final String BUNDLE_LOCATION_HEADER = "reference:file:";

    private static final String NATIVE_APP = "com.ibm.osg.service.deviceagent.nativeinstall";   
    private static final String WATCH_DOG = NATIVE_APP + ".watchdog";
    /**
     * Property in the watchdog configuration (PID WATCH_DOG) that holds restart actions as
     * ",action:target" entries; the delimiter and separator below are also reused for the
     * "id:version" feature list.
     */
    private static final String WATCH_DOG_PROP = "RestartActions";
    private static final String WATCH_DOG_ACTION_DELETE_FILE = "deletefile";
    private static final char WATCH_DOG_ACTION_TOKEN_DELIMITER = ',';
    private static final char WATCH_DOG_ACTION_SEPARATOR = ':';

    private static final String EVENT_ID = "ECLIPSE_INSTALL_BUNDLE";
    /**
     * Status codes sent with EVENT_ID: "0000" after a batch install, "0001" when extraction or the
     * update step throws, "0002" when no configured site matches.
     */
    private static final String EVENT_STATUS_SUCCESS = "0000";
    private static final String EVENT_STATUS_NO_UPDATE_SITE = "0002";
    private static final String EVENT_STATUS_EXCEPTION = "0001";

    /**
     * Stream over the control jar resource, opened in start, consumed by installBundle in install
     * and closed in stop if still set.
     */
    private InputStream rfis;

    protected ServiceRegistration registration;

    /**
     * Working copy of this bundle's configuration properties; getDictionary replaces it with the
     * stored copy on each read, so changes persist only through setDictionaryItem.
     */
    Dictionary cprops=null;
    /**
     * ConfigurationAdmin captured by addingService; all dictionary and watchdog reads and writes
     * go through it.
     */
    ConfigurationAdmin cmSvc = null;
    ServiceTracker configAdminTracker = null;

    private boolean logging = false;

    /**
     * Thread that runs install via ComponentInit; started by start or by bundleChanged.
     */
    Thread t2;

    /**
     * Environment variables captured from a shell by initSystemVars, filled lazily on the first
     * getSystemVar call that needs them.
     */
    Properties systemVars = new Properties();

    /**
     * Fills systemVars by running a shell command that prints the environment and parsing its
     * output as NAME=value lines. The command follows os.name: "cmd.exe /c set" for NT, 2000 and
     * XP, "command.com /c set" for Windows 9x, "env" otherwise. A failure leaves systemVars as far
     * as it got, possibly empty, and an empty map makes getSystemVar call this again next time.
     */
    private void 
initSystemVars() {

        BufferedReader br = null;
        Process p = null;
        Runtime r = Runtime.getRuntime();
        String OS = null;
        String cmd = "env";

        // Retrieve the operating system type
        //--------------------------------------
        String os = System.getProperty("os.name");
        // Lower-cased so the indexOf checks below match whatever case os.name reports.
        OS = os.toLowerCase();

        try {
            // Based on the OS type, set the command to invoke a command shell
            //------------------------------------------------------------------
            if(OS.indexOf("windows nt") > -1 || 
                OS.indexOf("windows 2000") > -1||
                OS.indexOf("windows xp") > -1  ) 
            {
                cmd = "cmd.exe /c set";
            } else if( OS.indexOf("windows 9") > -1  ) {
                cmd = "command.com /c set";
            }
           
            // Invoke the command shell and acquire the stdout so that it may
            //  be parsed.
            //------------------------------------------------------------------
            p = r.exec(cmd);
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            
            String line;
            int eqPos = -1;
            String var;
            String value;
            
            // Loop through each record that is generated; parsing it based on
            //  the equals (=) sign.
            //------------------------------------------------------------------
            while( (line=br.readLine()) != null  ) {
                // Lines are split at the first '=', so a value that contains '=' keeps it. A line
                // with no '=' is skipped; any exception ends parsing, and variables read before it
                // are kept.
                eqPos = line.indexOf('=');
                if( eqPos == -1 ) {
                    continue;
                }
                var = line.substring(0,eqPos);
                value = line.substring(eqPos+1);

                systemVars.setProperty(var,value);
            } 
            

        } catch(Exception e) {
        } finally {
            try {
                if( br != null ) {
                    br.close();
                }
            } catch(Exception e) { }
            // The process is destroyed after the reader is closed, ending the shell even when
            // parsing stopped early.
            if( p != null ) {
                p.destroy();
            }
        }

    }

    /**
     * Expands %NAME% references, one pair per call, recursing while the result still contains a
     * '%'. NAME is looked up first in the captured environment, then in Java system properties; if
     * neither has it, the string is returned as it stands, so any later references stay
     * unexpanded. Example: "%TEMP%\app\" with TEMP=C:\tmp becomes "C:\tmp\app\". Null, empty and
     * strings without '%' are returned unchanged.
     */
    private String 
    getSystemVar( String var ) {

        int i;
        int j;
        int k;
        int offset;
        String holder = null;
        String value = null;

        //
        // Check to see if Env. Var. processing should terminate
        // 
        if( var == null ) {
            return( var );
        }
        if( var.length() == 0 ) {
            return( var );
        }
        j = 0;
        //
        // Initialize Env. var. holder if necessary
        // 
        if( systemVars.size() == 0 ) {
            initSystemVars();
        }

        //
        // See if any env. vars are found
        // 
        i = var.indexOf("%");
        if( i == -1 ) {
            return( var );
        }

        //
        // See if a pair of % are matched
        // 
        k = var.substring(i+1,var.length()).indexOf("%");
        // A single '%' with no closing partner is left as literal text.
        if( k == -1 ) {
            return( var );
        }

        // k was relative to the text after the first '%'; adding i + 1 makes it an index into var,
        // so var.substring(i+1, k) is the name between the pair. For "a%X%b": i=1, inner k=1, k
        // becomes 3, name is "X".
        k = k + i + 1;
        //
        // Retrieve Env. var name
        // 
        offset = k;
        value = (var.substring(i+1,offset));


        // SystemVar
        //----------
        String envVar = systemVars.getProperty(value);
        //
        // Fall back to the Java system properties
        // 
        if( envVar == null ) {
            //Java System properties
            //----------
            String sysVar = System.getProperty(value);
            if( sysVar == null ) {
              return(var);
            }
            envVar = sysVar;
        }
        

        // Replaces the whole "%NAME%" span, both percent signs included, with the value; for
        // "a%X%b" with X=1 the result is "a1b".
        holder = var.substring(0,i) + envVar + 
             var.substring((offset+1),var.length());

        // Check to see if any additional env. vars need processing
        // 
        if( holder.indexOf("%") != -1 ) {
            // The whole result is rescanned, so a substituted value that itself contains '%' is
            // expanded too.
            holder = getSystemVar(holder);
        }

        return(holder);
    }

    /**
     * Sleeps sec × 1000 ms; an interrupt just ends the wait early.
     */
    private void mySleep(int sec) {

        try {
            Thread.sleep((sec*1000));
        } catch( Exception ex) { }
    }

    /**
     * Bundle events drive two steps: the prerequisite bundle's uninstall releases the deferred
     * install thread, and this bundle reaching STARTED after doneFlag is set triggers
     * self-removal.
     */
    public void 
    bundleChanged(BundleEvent be) {

      // Listen for uninstalls of the pre-req bundle
      //--------------------------------------------
      if( preReqName != null ) {
         if( be.getType() == BundleEvent.UNINSTALLED ) {
            if( be.getBundle().getLocation().equals(preReqName) ) {
                if(logging) { log( be.getBundle().getLocation() + " UNINSTALLED" );  }
                t2.start();
            }
         }
      }

      // Covers install finishing while this bundle is not yet ACTIVE, for example before start has
      // returned, when removeSelf skips the uninstall; the later STARTED event then schedules the
      // file deletion and uninstalls.
      if( be.getBundle() == bc.getBundle() ) {
         if( be.getType() == BundleEvent.STARTED )  {
            if( doneFlag ) {
                String location = bc.getBundle().getLocation(); 
                
                // Schedule deletion of the bundle file by the watchdog
                //------------------------------------------------------
                if (location.startsWith(BUNDLE_LOCATION_HEADER)) {
                    createWatchdogAction(WATCH_DOG_ACTION_DELETE_FILE, 
                        location.substring(BUNDLE_LOCATION_HEADER.length()));
                }
                
                // Uninstall the bundle
                //---------------------
                try {
                    bc.getBundle().uninstall();
                }
                catch (BundleException be1) {
                    if (logging) log("Exception during bundle uninstall", be1);
                }
            }
         }
      }
    }

    /**
     * ServiceTracker callback: when the service lists the ConfigurationAdmin class in its
     * objectClass, it is kept in cmSvc and the dictionary is loaded or created at once. Returning
     * null for any other service makes the tracker ignore it.
     */
    public Object addingService(ServiceReference sr) {
        String s[]=null;
        ConfigurationAdmin admin=null;

        s = (String[]) sr.getProperty("objectClass");
        for(int i=0;i<s.length;i++) {
            if( s[i].equals(CMADMIN_CLASS) ) {
                cmSvc = (ConfigurationAdmin) bc.getService(sr);
                getDictionary();
                admin = cmSvc;
            }
        }
        return(admin);
    }

    public void modifiedService(ServiceReference sr, Object o) { }

    public void removedService(ServiceReference sr, Object o) { }

    /**
     * Called only from initDictionary on a freshly created empty Hashtable, so in practice every
     * key receives either its resource bundle value or its default.
     */
    private void 
    initDictionaryItem(String key, String dictKey, String deflt) {

        String sTmp=null;
        
        // Acts only while the dictionary has no entry for dictKey. The value is read from the
        // NativeInstallBundleSystem resource bundle under the short id, and falls back to the
        // default when the bundle or key is missing.
        if(cprops.get(dictKey) == null) {
            try {
                // getBundle throws when the bundle is absent and getString throws when the key is
                // absent; both land in the catch and select the default.
                PropertyResourceBundle bundle = (PropertyResourceBundle) ResourceBundle.getBundle(PROPERTY_NAME);
                sTmp = bundle.getString(key);
                cprops.put(dictKey,sTmp);
            } catch(Exception e) {
                try {
                    cprops.put(dictKey,deflt);
                } catch(Exception e2) {
                    if(logging) {
                        log((bc.getBundle().getLocation() + "initDictionaryItem Exception"),e2);
                    }
                }
            }
        }
        return;
    }

    /**
     * Defaults for a new configuration: DeviceID "none", RemoveOnUninstall "yes",
     * CleanupAfterInstall "no", and ProgramList, UninstallPgm, UpdateSite and InstalledFeatures
     * empty.
     */
    private void 
    initDictionary() {
    
        initDictionaryItem(INSTALL_ID,INSTALL_KEY,BUNDLE_NOT_INSTALLED);
        initDictionaryItem(FILES_ID,FILES_KEY,"");
        initDictionaryItem(PGM_ID,PGM_KEY,"");
        initDictionaryItem(REMOVE_ID,REMOVE_KEY,"yes");
        initDictionaryItem(CLEANUP_ID,CLEANUP_KEY,"no");
        initDictionaryItem(UPDATE_SITE_ID,UPDATE_SITE_KEY,"");
        initDictionaryItem(FEATURES_ID,FEATURES_KEY,"");
    }


    /**
     * Loads this bundle's configuration, using the bundleName header as the PID. A configuration
     * that was never updated has null properties; then defaults are built and written back at once
     * so later reads find them. Failures are only logged, leaving cprops as before.
     */
    private void
    getDictionary() {

        Configuration config = null;

        try {
            config = cmSvc.getConfiguration(propBundleName);
            cprops = config.getProperties();
            if(cprops==null) {
                cprops = new Hashtable();
                initDictionary();
                setDictionary();
            } 
        } catch(Exception e) {
            if(logging) {
                log((bc.getBundle().getLocation() + ": getDictionary exception"),e);
            }
        }
    }

    /**
     * Writes the whole cprops dictionary back to the configuration with PID propBundleName; update
     * replaces the stored properties as a whole.
     */
    private void
    setDictionary() {

        Configuration config = null;

        try {
            config = cmSvc.getConfiguration(propBundleName);
            config.update(cprops);
        } catch(IOException ioe) {
            if(logging) {
                log((bc.getBundle().getLocation() + ": setDictionary Exception"),ioe);
            }
        }
    }

    /**
     * Reloads the configuration before each read so the value is the stored one, not an older
     * copy; returns null when the key is absent.
     */
    private String
    getDictionaryItem(String key) {

        String s=null;

        getDictionary();
        s = (String) cprops.get(key);
        return(s);
    }

    /**
     * Stores one value and persists the whole dictionary immediately.
     */
    private void setDictionaryItem(String key,String val) {

        // Hashtable rejects null values, so null, e.g. from an absent uninstallPgm header, is
        // stored as an empty string.
        if( val == null )
          val = "";

        cprops.put(key,val);
        setDictionary();
    }

    /**
     * Deletes one file if present; a failed delete is neither retried nor reported.
     */
    private void 
    removeFile(String name) {

        if(logging) {
            log((bc.getBundle().getLocation() + ": deleting: " + name ));
        }
        try {
            File tF = new File(name);
            if( tF.exists() ) {

                tF.delete();
            }
        } catch(Exception e) {}
    }

    /**
     * Deletes every extracted file listed under FILES_KEY, but only when the cleanupAfterInstall
     * header is "yes" in any letter case.
     */
    private void removeFiles() {

        if(propCleanupFiles.toLowerCase().equals("yes")) {
            String sTmp = getDictionaryItem(FILES_KEY);

            // StringTokenizer skips empty tokens, so the trailing comma left by unzipFile adds no
            // empty name.
            StringTokenizer st = new StringTokenizer(sTmp,",");
            int count = st.countTokens();
            for(int i=0;i<count;i++) {
                String name = st.nextToken();
                removeFile(name);
            }
        }
    }

    /**
     * Extracts the zip resource named by the zipfileName header into propOutputPath and records
     * each file written. Returns true when extraction completes or when the resource is missing
     * and nothing is extracted. Returns false after sending an exception event, which makes
     * install stop before the update step.
     */
    private boolean unzipFile() {

        FileOutputStream fout=null;
        BufferedOutputStream bout=null;
        ZipInputStream zin=null;

        InputStream icp = null;

        try {
            // The leading '/' resolves the name from the root of the bundle's class path instead
            // of this class's package.
            icp = this.getClass().getResourceAsStream("/"+(propZipFileName));
            if( icp == null ) {
                if( logging ) {
                    log((bc.getBundle().getLocation() + ": error null input stream:"+propZipFileName));
                }
                return true;
            }
            zin = new ZipInputStream(icp);
            while(true) {
                ZipEntry z=zin.getNextEntry();
                if(z==null) {
                    break;
                } else {
                    // Absolute, drive-qualified or '..'-containing names are skipped so each
                    // written file stays under propOutputPath.
                    if( !isRelativeEntryName(z.getName()) ) {
                        if( logging ) {
                            log(bc.getBundle().getLocation()+" Skipping entry outside output path: "+z.getName());
                        }
                        continue;
                    }
                    if( logging ) {
                        log(bc.getBundle().getLocation()+" Installing: "+propOutputPath+z.getName());
                    }
                    // Paths are plain concatenations, so propOutputPath needs a trailing
                    // separator: "/opt/app/" plus "lib/x.so" gives "/opt/app/lib/x.so". Directory
                    // entries create one level with mkdir; file entries create any missing parents
                    // themselves.
                    if(z.isDirectory()) {
                        (new File(propOutputPath+z.getName())).mkdir();
                    } else {
                         byte data[] = new byte[2048];
                         File tF = new File(propOutputPath+z.getName());

                         // Parents are created here because a zip may hold file entries with no
                         // preceding directory entries.
                         File pF = new File(tF.getParent());
                         pF.mkdirs();
                         // Any file already at the path is removed before the new content is
                         // written.
                         if( tF.exists() ) {
                             tF.delete();
                         }
                         fout = new FileOutputStream(tF);
                         bout = new BufferedOutputStream(fout,2048);

                         int count;
                         // Copies the current entry in 2048-byte chunks; read returns -1 at the
                         // end of this entry, not of the archive.
                         while((count = zin.read(data, 0, 2048)) != -1) {
                             bout.write(data, 0, count);
                         }
                         bout.flush();
                         bout.close();
                         // Only file entries are listed; directories are never recorded, so
                         // removeFiles leaves them in place.
                         installedPrograms += propOutputPath + z.getName() + ",";
                    }
                }
            }
            zin.close();

            // Stored once after the whole archive is read; if extraction throws midway, FILES_KEY
            // keeps its previous value.
            setDictionaryItem(FILES_KEY,installedPrograms);
        }catch(Exception e) {
            e.printStackTrace();
            notifyListeners(EVENT_STATUS_EXCEPTION, e.toString());
            return false;
        } finally {
            try {
                if( fout != null ) {
                    fout.close();
                }
            } catch(IOException ioe) { }
            try {
                if( zin != null ) {
                    zin.close();
                }
            } catch(IOException ioe) { }
        }
        return true;
    }

    /**
     * Accepts only names that stay under the output directory. Examples: "lib/a.so" passes;
     * "/etc/x", "\x", "C:x" and "a/../b" fail; "a/..b" passes because only a whole ".." segment
     * counts.
     */
    private static boolean isRelativeEntryName(String name) {

        if( name.startsWith("/") || name.startsWith("\\") ) {
            return false;
        }
        // A colon as the second character marks a drive-qualified name such as "C:x".
        if( name.length() > 1 && name.charAt(1) == ':' ) {
            return false;
        }
        // Both '/' and '\' split segments, so Windows-style names are checked as well.
        StringTokenizer st = new StringTokenizer(name, "/\\");
        while( st.hasMoreTokens() ) {
            if( "..".equals(st.nextToken()) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Installs every feature of the site extracted at outputPath onto an already configured site
     * chosen by updateSiteName, then records and reports the result. Every outcome, exceptions
     * included, goes out through notifyListeners rather than a return value.
     */
    private void invokeUpdateManager(String outputPath, String updateSiteName) {
       
        try {
            IFeatureReference featureReference;
            IInstallFeatureOperation installFeatureOperation;
    
            String installedFeatures;
            IConfiguredSite configuredSites[];
            IConfiguredSite configuredSite = null;
            IFeature feature;

            URL targetSiteURL;
            URL updateSiteURL;
            
            // Search through the configured sites to see if the desired
            //  site is in the list
            //----------------------------------------------------------
            configuredSites = SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites();

            if (updateSiteName.startsWith("file:///")) {
                // Convert the update site name into an URL
                //-----------------------------------------
                updateSiteURL = new URL(updateSiteName);
                
                // Compare all configured sites against the target URL
                //----------------------------------------------------
                for (int index = 0; index < configuredSites.length; index++) {
                    if(logging) {
                        log("Found configured site: " + configuredSites[index].getSite().getURL().toString());
                    }
                    
                    if (configuredSites[index].getSite().getURL().equals(updateSiteURL)) {
                        configuredSite = configuredSites[index];
                        break;
                    }
                }                                   
            }
            else {
                for (int index = 0; index < configuredSites.length; index++) {
                    if (logging) {
                        log ("Found configured site: " + configuredSites[index].getSite().getURL().toString());
                    }
                    if (configuredSites[index].getSite().getURL().toString().endsWith(updateSiteName)) {
                        configuredSite = configuredSites[index];
                        break;
                    }
                }
            }
            
            if (configuredSite != null) {       
                // The matched site's URL is persisted before installing, so it stays recorded even
                // if the installation below fails.
                setDictionaryItem(UPDATE_SITE_KEY,configuredSite.getSite().getURL().toString());
                
                // Create the site who's features we will install
                //-----------------------------------------------
                String targetSiteLoc = "file:///"+outputPath;
                targetSiteURL = new URL(targetSiteLoc);
                ISiteFeatureReference siteFeatureReferences[] = SiteManager.getSite(targetSiteURL, null).getFeatureReferences();

                // Process all the features to be installed
                //-----------------------------------------
                StringBuffer installedFeaturesSb = new StringBuffer();

                // Install the features contained in the extracted site onto configuredSite
                //  This will batch install all of the features contained in that site
                //----------------------------------------------------------------
                IInstallFeatureOperation [] operations = new IInstallFeatureOperation[siteFeatureReferences.length];
                // Builds one install operation per feature of the extracted site, all aimed at
                // configuredSite and collected so they run as one batch.
                for( int i = 0; i < siteFeatureReferences.length; i++ )
                {
                    feature = ((IFeatureReference)siteFeatureReferences[i]).getFeature(null);
            
                    // A delimiter goes before every entry but the first, giving "a:1.0.0,b:2.0.0"
                    // for features a 1.0.0 and b 2.0.0.
                    if (i > 0) {
                        installedFeaturesSb.append(WATCH_DOG_ACTION_TOKEN_DELIMITER);
                    }
                    
                    // Build the list of installed features (identifier:version)
                    //  to store in the configuration dictionary.
                    //-----------------------------------------------------------------
                    featureReference = (IFeatureReference)siteFeatureReferences[i];
                        VersionedIdentifier feat = featureReference.getVersionedIdentifier();
                        installedFeaturesSb.append(feat.getIdentifier()).append(WATCH_DOG_ACTION_SEPARATOR).append(
                              feat.getVersion().toString());
                        
                        installFeatureOperation = OperationsManager.getOperationFactory().createInstallOperation(configuredSite, feature, null, null, null);
                        operations[i] = installFeatureOperation;
                }

                // Batch install all the features
                //-----------------------------------------------------------                   
                IOperation batchInstallFeatureOperation = (IOperation) OperationsManager.getOperationFactory().createBatchInstallOperation(operations);
                // The feature list is saved and reported only after execute returns without
                // throwing.
                batchInstallFeatureOperation.execute(null,null);
                
                installedFeatures = installedFeaturesSb.toString();
                setDictionaryItem(FEATURES_KEY, installedFeatures);
                
                notifyListeners(EVENT_STATUS_SUCCESS, installedFeatures);
            
            } else {
                if (logging) {
                    log("Could not find target site: " + updateSiteName);
                }
                
                // The unmatched site name is sent as the event data.
                notifyListeners(EVENT_STATUS_NO_UPDATE_SITE, updateSiteName);
            }        
        } catch(Throwable te) {
            notifyListeners(EVENT_STATUS_EXCEPTION, te.toString());
            
            if(logging) {
                log("Exception occurred during invokeUpdateManager", te);
            }
        }
    }

    /**
     * Runs on t2 and needs cmSvc from addingService, since the first dictionary read goes through
     * it. A stored "done" means an earlier run finished, so only self-removal is repeated.
     * Otherwise the order is extract, update-manager install, optional cleanup, mark done, install
     * the control bundle, wait, remove self.
     */
    private void
    install() {

        Bundle cb = null;

        if( getDictionaryItem(INSTALL_KEY).equals(BUNDLE_INSTALLED) ) {
            if(logging) {
                log((bc.getBundle().getLocation() + ": bundle already installed"));
            }
            doneFlag = true;   
            removeSelf();
            return;
        }
        // Uninstall program and remove flag are recorded before extraction, so they are on record
        // even if a later step fails.
        setDictionaryItem(PGM_KEY,propUninstlPgm);
        setDictionaryItem(REMOVE_KEY,propRemoveFiles);

        // Extract App code from the current bundle; a failed extraction is reported and leaves
        // the installation to be repeated at the next start.
        //-----------------------------------------
        if( !unzipFile() ) {
            return;
        }
        
        // Invoke update manager to install the extracted features
        //-------------------------------------------------------------------
        invokeUpdateManager(propOutputPath, propUpdateSite);
                
        // Runs after the update step because that step reads the extracted site from
        // propOutputPath.
        removeFiles();

        // Marked done whatever the update step reported, since invokeUpdateManager returns no
        // status; a later start then goes straight to self-removal.
        setDictionaryItem(INSTALL_KEY,BUNDLE_INSTALLED);

        if(logging) {log((bc.getBundle().getLocation() + ": bundle installed"));}

        try {
            if( rfis == null ) {
                // The stream opened in start is reused; it is opened here only when start left it
                // null.
                rfis = this.getClass().getResourceAsStream("/"+(propControlJar));
            }
            // The control jar is installed from the embedded stream at location "smfbd:/" plus the
            // controlBundle header value; a failure is only logged and self-removal still follows.
            cb = bc.installBundle("smfbd:/" + propControlJar,rfis);
        }catch(Exception be1) {
            if(logging) {log((bc.getBundle().getLocation()+": exception"),be1);
            }
        }

        // Waits 5 seconds (5 × 1000 ms) before self-removal.
        mySleep(5);

        doneFlag = true;
        removeSelf();
    }

    /**
     * Uninstalls this bundle only while it is ACTIVE, first asking the watchdog to delete the
     * bundle's file. In any other state nothing happens here, and bundleChanged repeats the step
     * on STARTED once doneFlag is set.
     */
    private void
    removeSelf() {

        if(bc.getBundle().getState() == Bundle.ACTIVE) {
            String location = bc.getBundle().getLocation(); 
            
            // Schedule deletion of the bundle file by the watchdog
            //------------------------------------------------------
            if (location.startsWith(BUNDLE_LOCATION_HEADER)) {
                // For location "reference:file:/opt/b.jar" the target is "/opt/b.jar", queued as
                // ",deletefile:/opt/b.jar".
                createWatchdogAction(WATCH_DOG_ACTION_DELETE_FILE, 
                    location.substring(BUNDLE_LOCATION_HEADER.length()));
            }
            
            // Uninstall the code
            //--------------------
            try {
                bc.getBundle().uninstall();
            }catch( Exception e2 ) {
               if(logging) { log((bc.getBundle().getLocation()+": init exception"),e2); }
            }
        }
    }

    /**
     * Looks in the Import-Package header for the first package name starting with NATIVE_APP. An
     * installed bundle whose Bundle-Activator class name starts with that package becomes the
     * prerequisite, skipping watchdog bundles by location; if several match, the last in
     * getBundles order wins. Any exception clears preReqName so install starts at once.
     */
    private void
    preReqCheck() {

        int x=-1;
        Bundle[]cb=null;

      if( propPreReq == null ) {
            return;
      }

        try {
            x = propPreReq.indexOf(NATIVE_APP);
            if( x == -1 ) {
                preReqName = null;
                return;
            }
            // Cuts from the first match to the next comma: with N standing for NATIVE_APP and
            // header "org.osgi.framework,N.core,javax.net", preReqBundle is "N.core".
            String s = propPreReq.substring(x);

            StringTokenizer st = new StringTokenizer(s,",");
            String preReqBundle = st.nextToken();

            cb = bc.getBundles();
            for(int i=0;i<cb.length;i++) {
                String cbName = (String)cb[i].getHeaders().get("Bundle-Activator");
                if( cbName == null ) continue;
                if( (cbName.length() < preReqBundle.length()) ) {
                    continue;
                }
                if( cbName.startsWith(preReqBundle) ) {
                    String location = cb[i].getLocation();
                    // Bundles whose location names a watchdog are never taken as the prerequisite,
                    // even when their activator matches.
                    if( location.indexOf("NativeInstallWatchDog") != -1 ) {
                        continue;
                    }
                    if( location.indexOf("NativeAppWatchDog") != -1 ) {
                        continue;
                    }
                    preReqName = location;
                }
            } 
        } catch( Exception e ) {
            preReqName = null;
        }
        return;
    }

    /**
     * Only prepares state; the installation itself runs on t2. Exceptions while reading headers or
     * opening the tracker are only logged, and the install thread is still created and, without a
     * prerequisite, started.
     */
    public void 
    start(BundleContext context) {

        bc = context;

        // Logging is on only when the system property "<class name>.logging" is exactly "true".
        logging = "true".equals(System.getProperty(this.getClass().getName() + ".logging", "false"));

        try {
            // Registered first so that prerequisite uninstalls and this bundle's later STARTED
            // event are both seen.
            bc.addBundleListener(this);
        
            Dictionary headers = bc.getBundle().getHeaders();

            propBundleName = (String) headers.get(MANIFEST_PROP_BUNDLE);
            propControlJar = (String) headers.get(MANIFEST_PROP_CONTROL);
            propZipFileName = (String) headers.get(MANIFEST_PROP_ZIPFILE);
            propInstallPgm = (String) headers.get(MANIFEST_PROP_INSTALL);
            propUninstlPgm = (String) headers.get(MANIFEST_PROP_UNINSTL);

            propRemoveFiles = (String) headers.get(MANIFEST_PROP_REMOVE);
            // Missing removeOnUninstall and cleanupAfterInstall headers default to "yes" and "no",
            // the same values as the dictionary defaults.
            if( propRemoveFiles == null ) {
                 propRemoveFiles = "yes";
            }

            propCleanupFiles = (String) headers.get(MANIFEST_PROP_CLEANUP);
            if( propCleanupFiles == null ) {
                 propCleanupFiles = "no";
            }

            propStartPgm = (String) headers.get(MANIFEST_PROP_START);
            propStopPgm = (String) headers.get(MANIFEST_PROP_STOP);
            propOutputPath = (String) headers.get(MANIFEST_PROP_OUTPUT);

            propUpdateSite = (String)headers.get(MANIFEST_PROP_UPDATE_SITE);
            
            if (MANIFEST_PROP_UPDATE_SITE_VALUE_DEFAULT.equals(propUpdateSite)) {
                propUpdateSite = System.getProperty(NATIVE_APP + ".default", "");
            } else {
                propUpdateSite="file:///"+propUpdateSite;
            }

            // Expansion comes after the update-site handling, so the updateSite header itself is
            // never expanded.
            propOutputPath = getSystemVar(propOutputPath);
            propInstallPgm = getSystemVar(propInstallPgm);
            propUninstlPgm = getSystemVar(propUninstlPgm);
            propStartPgm = getSystemVar(propStartPgm);
            propStopPgm = getSystemVar(propStopPgm);

            propPreReq = (String) headers.get("Import-Package");
            preReqCheck();

            rfis = this.getClass().getResourceAsStream("/"+(propControlJar));

            // The tracker calls addingService for each matching service, which sets cmSvc and
            // loads the dictionary that install depends on.
            configAdminTracker = new ServiceTracker(bc,CMADMIN_CLASS,this);
            configAdminTracker.open();
        } catch(Exception e) {
            if(logging) { log((bc.getBundle().getLocation()+": exception"),e); }
        }

        ComponentInit ci = new ComponentInit();
        t2 = new Thread(ci);

        // Deferred when a prerequisite bundle exists; bundleChanged starts t2 when that bundle is
        // uninstalled.
        if( preReqName == null ) {
            t2.start();
        }

    }

    /**
     * Only closes the control jar stream; the install thread and the tracker are not stopped here.
     */
    public void 
    stop(BundleContext context){
        if( rfis != null ) {
            try {
                rfis.close();
            } catch(IOException e) { }
        }
    }

    /**
     * Writes to standard output with the prefix "Eclipse " and the class name; callers check
     * logging first.
     */
    private void log(String text) {

        System.out.println("Eclipse "+this.getClass().getName()+": "+text);
    }

    private void log(String text, Throwable t) {

        System.out.println("Eclipse "+this.getClass().getName()+": "+text);
        t.printStackTrace(System.out);
    }

    /**
     * Appends one ",action:target" entry to the RestartActions property of the watchdog
     * configuration, creating the properties when the configuration is new. Existing entries are
     * kept, so two calls give ",deletefile:a,deletefile:b"; each entry starts with the delimiter,
     * even the first. Errors are only logged.
     */
    private void createWatchdogAction(String action, String target) {

        try {
            // Retrieve the configuration for the Watchdog bundle
            //---------------------------------------------------
            Configuration watchdogConfig = cmSvc.getConfiguration(WATCH_DOG);
            Dictionary watchdogProps = watchdogConfig.getProperties();
            String restartActions;
            StringBuffer restartSb;
            
            if (watchdogProps == null) {
                watchdogProps = new Hashtable();
            }

            // Retrieve the current actions for the Watchdog
            //----------------------------------------------
            restartActions = (String) watchdogProps.get(WATCH_DOG_PROP);
            if (restartActions == null) {
                restartActions = "";
            }
            
            // Create the new action and update Watchdog configuration
            //--------------------------------------------------------
            restartSb = new StringBuffer(restartActions);
            restartSb.append(WATCH_DOG_ACTION_TOKEN_DELIMITER).append(action).append(
                      WATCH_DOG_ACTION_SEPARATOR).append(target);                 
            watchdogProps.put(WATCH_DOG_PROP, restartSb.toString());
            // update writes the whole dictionary back to the watchdog configuration.
            watchdogConfig.update(watchdogProps);
        } catch (Exception e) {
            if (logging) {
                log((bc.getBundle().getLocation() + ": createWatchdogAction exception"),e); 
            }
        }        
    }
    
    /**
     * Notifies any registered listeners of a specified event.
     */
    private void notifyListeners(String status, String data) {

        OSGiEventObject event;
        EventService listener;
        ServiceReference references[];

        try {
            // Every registered EventService is looked up at call time; the null filter matches all
            // of them.
            references = bc.getServiceReferences(EventService.class.getName(), null);

            if (references != null && references.length > 0) {
                // One event object, with this activator as source, is shared by all listeners.
                event = new OSGiEventObject(this, EVENT_ID, null, status, data);

                for (int i = 0; i < references.length; i++) {
                    listener = (EventService) bc.getService(references[i]);

                    // A throwing listener is ignored so the rest are still called and each service
                    // is still released.
                    try {
                        listener.eventCallBack(event);
                    } catch (Throwable t) {}
                    bc.ungetService(references[i]);
                }
            }
        } catch (Throwable t) { 
            if (logging) {
                log((bc.getBundle().getLocation() + ": exception"), t); 
            }
        }
    }

    /**
     * Runnable for t2, so install runs away from the framework thread that calls start or delivers
     * bundle events.
     */
    class 
    ComponentInit implements Runnable {

         public void run() {
            install();
         }
    }
}
