/*
 * Installs a native payload and a set of update-site features from inside this bundle, then
 * removes the bundle. start reads the settings from manifest headers, expands %VAR% references and
 * launches install on its own thread. That thread blocks until the ConfigurationAdmin tracker has
 * delivered the service, because addingService fills cmSvc and cprops, which hold the install
 * state under the bundle's name. If another bundle whose activator lies in the nativeinstall
 * package is present, the thread starts only when bundleChanged sees that bundle uninstalled.
 * Results go to every registered EventService, and self-removal queues a delete-file action in the
 * watchdog configuration.
 */
package com.ibm.osg.service.deviceagent.nativeinstall.commoninstall;

import com.ibm.pvc.osgiagent.core.EventService;
import com.ibm.pvc.osgiagent.core.OSGiEventObject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.ISite;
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
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Acts as activator, bundle listener and tracker customizer at once. The three roles share the
 * fields below: start and addingService write them, and the install thread reads them.
 */
public class NativeInstallBundle implements BundleActivator, BundleListener, ServiceTrackerCustomizer {

	/**
	 * Context saved by start and used by every other method, including those running on the
	 * install thread.
	 */
	private BundleContext bc;
	/**
	 * Set by install once the work is finished or was already done. bundleChanged uninstalls this
	 * bundle on its own STARTED event only after this is true.
	 */
	private boolean doneFlag = false;
	/**
	 * Manifest header values read in start. The program paths and the output path are passed
	 * through getSystemVar.
	 */
	private String propInstallPgm = null;
	private String propUninstlPgm = null;
	private String propStartPgm = null;
	private String propStopPgm = null;
	private String propRemoveFiles = null;
	private String propCleanupFiles = null;
	private String propZipFileName = null;
	/**
	 * Used as a plain prefix for zip entry names, so it must end with a separator to name a
	 * directory, e.g. "/opt/app/" + "bin/run" gives "/opt/app/bin/run".
	 */
	private String propOutputPath = null;
	private String propBundleName = null;
	private String propControlJar = null;
	private String propPreReq = null;
	private String propUpdateSite = null;

	/**
	 * Comma-terminated list of extracted file paths, e.g. "/opt/app/a,/opt/app/b,", saved under
	 * FILES_KEY.
	 */
	private String installedPrograms = "";
	/**
	 * Location of the prerequisite bundle found by preReqCheck. While it is non-null, the install
	 * thread is not started by start.
	 */
	private String preReqName = null;

	/**
	 * Names of the manifest headers read in start.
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

	private static final String copyrightString = "\n\nLicensed Materials - Property of Example Vendor\n5724-B07, 5724-D48\nPackage: com.ibm.osg.service.deviceagent.nativeinstall.commoninstall\n(C) Copyright Example Vendor 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";

	/**
	 * Used both as the tracker's class filter and to match the objectClass property in
	 * addingService.
	 */
	private static final String CMADMIN_CLASS = org.osgi.service.cm.ConfigurationAdmin.class.getName();

	/**
	 * Keys looked up in the NativeInstallBundleSystem resource bundle for the initial
	 * configuration values.
	 */
	private static final String INSTALL_ID = "DeviceID";
	private static final String FILES_ID = "ProgramList";
	private static final String PGM_ID = "UninstallPgm";
	private static final String REMOVE_ID = "RemoveOnUninstall";
	private static final String CLEANUP_ID = "CleanupAfterInstall";
	private static final String UPDATE_SITE_ID = "UpdateSite";
	private static final String FEATURES_ID = "InstalledFeatures";

	/**
	 * Keys of the same items inside the configuration dictionary.
	 */
	private static final String INSTALL_KEY = "NativeInstallBundle/DeviceID";
	private static final String FILES_KEY = "NativeInstallBundle/ProgramList";
	private static final String PGM_KEY = "NativeInstallBundle/UninstallPgm";
	private static final String REMOVE_KEY = "NativeInstallBundle/RemoveOnUninstall";
	private static final String CLEANUP_KEY = "NativeInstallBundle/CleanupAfterInstall";
	private static final String UPDATE_SITE_KEY = "NativeInstallBundle/UpdateSite";
	private static final String FEATURES_KEY = "NativeInstallBundle/InstalledFeatures";

	private static final String PROPERTY_NAME = "NativeInstallBundleSystem";
	/**
	 * Values stored under INSTALL_KEY. Only "done" makes install skip the work.
	 */
	private static final String BUNDLE_INSTALLED = "done";
	private static final String BUNDLE_NOT_INSTALLED = "none";

	/**
	 * Prefix of a file-based bundle location. The rest of the location is the path handed to the
	 * watchdog for deletion.
	 */
	private static final String BUNDLE_LOCATION_HEADER = "reference:file:";

	/**
	 * Package name searched for in the Import-Package header to find a prerequisite bundle.
	 */
	private static final String NATIVE_APP =
			"com.ibm.osg.service.deviceagent.nativeinstall";

	/**
	 * PID of the watchdog configuration that createWatchdogAction appends to.
	 */
	private static final String WATCH_DOG =
			"com.ibm.osg.service.deviceagent.nativeinstall.watchdog";

	private static final String WATCH_DOG_PROP = "RestartActions";

	/**
	 * Watchdog entries take the form ",action:arguments". The separator also joins feature ids and
	 * versions in the installed-features list.
	 */
	private static final String WATCH_DOG_ACTION_DELETE_FILE = "deletefile";

	private static final char WATCH_DOG_ACTION_TOKEN_DELIMITER = ',';

	private static final char WATCH_DOG_ACTION_SEPARATOR = ':';

	/**
	 * Event id and status codes sent by notifyListeners.
	 */
	private static final String EVENT_ID = "ECLIPSE_INSTALL_BUNDLE";

	private static final String EVENT_STATUS_SUCCESS = "0000";

	private static final String EVENT_STATUS_NO_UPDATE_SITE = "0002";

	private static final String EVENT_STATUS_EXCEPTION = "0001";

	/**
	 * Stream of the embedded control jar. It is opened in start, reopened in install if it is
	 * still null, and closed in stop or when the install is skipped.
	 */
	private InputStream rfis;

	protected ServiceRegistration registration;

	/**
	 * Cached copy of the configuration's properties. It stays null until getDictionary succeeds at
	 * least once.
	 */
	Dictionary cprops = null;
	ConfigurationAdmin cmSvc = null;
	ServiceTracker configAdminTracker = null;

	/**
	 * Switched on when the system property "<class name>.logging" is "true".
	 */
	private boolean logging = false;

	// Runs install(); held back while a pre-requisite bundle is still installed.
	Thread t2;

	/**
	 * Environment variables, filled on first use by initSystemVars.
	 */
	Properties systemVars = new Properties();

	/**
	 * Runs a shell command that lists the environment and parses each "KEY=VALUE" line into
	 * systemVars. Any failure leaves the map partly filled or empty.
	 */
	private void initSystemVars() {
		Process p = null;
		Runtime r = Runtime.getRuntime();
		String OS = "env";

		String osName = System.getProperty("os.name").toLowerCase();

		try {
			// Windows NT-family systems use cmd.exe, Windows 9x uses command.com, and every other
			// system runs env.
			if ((osName.indexOf("windows nt") > -1) || (osName.indexOf("windows 2000") > -1)	|| (osName.indexOf("windows xp") > -1)) {
				OS = "cmd.exe /c set";
			} else if (osName.indexOf("windows 9") > -1) {
				OS = "command.com /c set";
			}

			p = r.exec(OS);

			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line;
			String key;
			String val;

			// The split happens at the first '=', so a value may itself contain '=', e.g. "A=b=c"
			// gives key "A" and value "b=c". Lines without '=' are skipped.
			while ((line = br.readLine()) != null) {
				int seperatorIndex = line.indexOf('=');
				if (seperatorIndex == -1) {
					continue;
				}
				key = line.substring(0, seperatorIndex);
				val = line.substring(seperatorIndex + 1);
				systemVars.setProperty(key, val);
			}
			br.close();

		} catch (Exception e) {
		} finally {
			if (p != null) {
				// Destroying the process in finally means a failed read does not leave the child
				// running.
				p.destroy();
			}
		}
	}

	/**
	 * Replaces the first %NAME% with the environment variable of that name, or else the Java
	 * system property of that name. It then resolves further references recursively, including any
	 * that the replacement itself brings in. If a name is unknown, the string comes back unchanged
	 * from that point on.
	 */
	private String getSystemVar(String in) {
		int start = 0;
		int end = 0;

		if (in == null) {
			return in;
		}

		if (in.length() == 0) {
			return in;
		}

		// If the environment could not be read, the map stays empty and this lookup is retried on
		// every call.
		if (systemVars.size() == 0) {
			initSystemVars();
		}

		// get first occurrence of a tag enclosed in %'s... var start
		start = in.indexOf("%");
		if (start == -1) {
			return in;
		}
		// get first occurrence of a tag enclosed in %'s... var end
		int relativeEnd = in.substring(start + 1, in.length()).indexOf("%");
		if (relativeEnd == -1) {
			return in;
		}

		// Worked example with "a%X%b": start is 1, relativeEnd is 1 within "X%b", so end is 3,
		// varName is "X" and the result is "a" + value + "b".
		end = start + relativeEnd + 1;
		String varName = in.substring(start + 1, end);

		String replacement = systemVars.getProperty(varName);
		if (replacement == null) {
			replacement = System.getProperty(varName);
			if (replacement == null) {
				return in;
			}
		}

		String result = in.substring(0, start) + replacement
				+ in.substring(end + 1, in.length());

		if (result.indexOf("%") != -1) {
			return (getSystemVar(result));
		}

		return result;
	}

	private void mySleep(int seconds) {
		try {
			Thread.sleep(seconds * 1000);
		} catch (Exception e) {
		}

	};

	/**
	 * Starts the installation once the pre-requisite bundle is uninstalled, and
	 * uninstalls this bundle when it is started after installation has finished.
	 *
	 * @param be the bundle event.
	 */
	public void bundleChanged(BundleEvent be) {
		// Watch for the "pre-req" bundle going away...
		// If so... stop thread t2 from blocking...
		if ((preReqName != null) && (be.getType() == BundleEvent.UNINSTALLED)) {
			// Compares locations, since preReqName holds the location of the bundle found by
			// preReqCheck.
			if (be.getBundle().getLocation().equals(preReqName)) {
				if (logging) {
					log(be.getBundle().getLocation() + " UNINSTALLED");
				}
				// Starting the thread runs install now that the prerequisite bundle is gone.
				t2.start();
			}
		}
		// Watch for our own bundle being started once installation is done...
		// If so... make sure the bundle file is deleted...
		// then uninstall this bundle...
		if ((be.getBundle() == bc.getBundle()) && (be.getType() == BundleEvent.STARTED) && doneFlag) {
			String location = bc.getBundle().getLocation();
			if (location.startsWith(BUNDLE_LOCATION_HEADER)) {
				// Setup to delete anything with this bundle's location.
				String target = bc.getBundle().getLocation().substring(BUNDLE_LOCATION_HEADER.length());
				createWatchdogAction(WATCH_DOG_ACTION_DELETE_FILE, target);
			}
			try {
				bc.getBundle().uninstall();
			} catch (BundleException e) {
				if (logging) {
					log("Exception during bundle uninstall", e);
				}
			}
		}
	}

	/**
	 * Caches the ConfigurationAdmin service and loads the dictionary as soon as the tracker sees
	 * it. Returning the service makes the tracker track it, which releases waitForService in
	 * install. A null return would leave install blocked.
	 */
	public Object addingService(ServiceReference sr) {
		ConfigurationAdmin cas = null;
		String[] clss = (String[]) sr.getProperty(Constants.OBJECTCLASS);
		for (int i = 0; i < clss.length; i++) {
			if (clss[i].equals(CMADMIN_CLASS)) {
				cmSvc = (ConfigurationAdmin) bc.getService(sr);
				cas = cmSvc;
				getDictionary();
			}
		}
		return cas;
	}

	public void modifiedService(ServiceReference sr, Object service) {
		// Nothing to do here.
	}

	public void removedService(ServiceReference sr, Object service) {
		// Nothing to do here.
	}

	/**
	 * Helper for initDictionary(). Not thread-safe!!!
	 */
	private void initDictionaryItem(String propKey, String cmKey, String dfltValue) {
		// Takes the value from the resource bundle when it is available, or the default otherwise.
		// A missing resource bundle or key throws and falls back to the default.
		String item = null;
		// An item already present in cprops is left untouched.
		if (cprops.get(cmKey) != null) {
			return;
		}
		try {
			PropertyResourceBundle rb = (PropertyResourceBundle) PropertyResourceBundle.getBundle(PROPERTY_NAME);
			item = rb.getString(propKey);
			cprops.put(cmKey, item);
		} catch (Exception ex) {
			try {
				cprops.put(cmKey, dfltValue);
			} catch (Exception aef) {
				if (logging) {
					log(bc.getBundle().getLocation() + "initDictionaryItem Exception", aef);
				}
			}
		}
	}

	/**
	 * Defaults are "none" for DeviceID, "yes" for RemoveOnUninstall, "no" for CleanupAfterInstall,
	 * and empty for the rest.
	 */
	private void initDictionary() {
		initDictionaryItem(INSTALL_ID, INSTALL_KEY, BUNDLE_NOT_INSTALLED);
		initDictionaryItem(FILES_ID, FILES_KEY, "");
		initDictionaryItem(PGM_ID, PGM_KEY, "");
		initDictionaryItem(REMOVE_ID, REMOVE_KEY, "yes");
		initDictionaryItem(CLEANUP_ID, CLEANUP_KEY, "no");
		initDictionaryItem(UPDATE_SITE_ID, UPDATE_SITE_KEY, "");
		initDictionaryItem(FEATURES_ID, FEATURES_KEY, "");
	}

	/**
	 * Loads the configuration named after the bundleName header. A configuration with no
	 * properties yet is seeded from initDictionary and written back, so the first read already
	 * holds every key. On error, cprops keeps its previous value.
	 */
	private void getDictionary() {
		try {
			Configuration config = cmSvc.getConfiguration(propBundleName);
			cprops = config.getProperties();
			if (cprops == null) {
				cprops = new Hashtable();
				initDictionary();
				setDictionary();
			}
			return;
		} catch (Exception dex) {
			if (logging) {
				log(bc.getBundle().getLocation() + ": getDictionary exception", dex);
			}
			return;
		}
	}

	/**
	 * Writes the whole cprops dictionary, so each single-item change stores every item.
	 */
	private void setDictionary() {
		try {
			Configuration config = cmSvc.getConfiguration(propBundleName);
			config.update(cprops);
		} catch (IOException ex) {
			if (logging) {
				log(bc.getBundle().getLocation() + ": setDictionary Exception", ex);
			}
		}
	}

	/**
	 * Reloads from ConfigurationAdmin on every read, so a value changed outside this bundle is
	 * seen.
	 */
	private String getDictionaryItem(String cmKey) {
		getDictionary();
		return (String) cprops.get(cmKey);
	}

	private void setDictionaryItem(String cmKey, String propVal) {

		String value = propVal;
		// A null is stored as "" because Hashtable rejects null values.
		if (value == null) {
			value = "";
		}
		cprops.put(cmKey, value);
		setDictionary();
	}

	/**
	 * Deletes one file if it exists. A missing file or a failed delete is ignored.
	 */
	private void removeFile(String fileAndPath) {

		if (logging) {
			log(bc.getBundle().getLocation() + ": deleting: " + fileAndPath);
		}
		try {
			java.io.File currentFile = new java.io.File(fileAndPath);
			if (currentFile.exists()) {
				currentFile.delete();
			}
		} catch (Exception e) {
		}
	}

	// **********************************************
	//
	// removeFiles - remove the files (current
	// bundle) that should be "cleaned-up"...
	//
	// **********************************************
	private void removeFiles() {

		// Runs only when the cleanupAfterInstall header is "yes" in any letter case, and then
		// deletes every file that unzipFile recorded.
		if (propCleanupFiles.toLowerCase().equals("yes")) {
			// First, remove all files installed during this
			// activation of this bundle... Anything listed in FILES_KEY.
			String files = getDictionaryItem(FILES_KEY);
			// StringTokenizer drops the empty piece after the trailing comma, so "a,b," gives two
			// files.
			StringTokenizer st = new StringTokenizer(files, ",");
			int i = st.countTokens();
			for (int j = 0; j < i; j++) {
				String file = st.nextToken();
				removeFile(file);
			}
		}

	}

	/**
	 * The base directory is the parent of the output path plus "x". So "/opt/app/" gives
	 * "/opt/app", and "/opt/app" without a separator gives "/opt". A separator is appended before
	 * the prefix test so "/opt/app2/f" does not match "/opt/app". Canonical paths resolve "../"
	 * parts.
	 */
	private boolean isInsideOutputPath(java.io.File f) throws IOException {
		java.io.File base = new java.io.File(propOutputPath + "x").getParentFile();
		// An output path with no directory part, such as an empty one, has no parent, so the
		// current directory is used.
		if (base == null) {
			base = new java.io.File(".");
		}
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(java.io.File.separator)) {
			basePath = basePath + java.io.File.separator;
		}
		return f.getCanonicalPath().startsWith(basePath);
	}

	//
	// unzipFile()
	//
	// Use Zip classes to unzip the file... This particular application only
	// has a single zip file in it to unpack and activate...

	private boolean unzipFile() {
		// Extracts the archive named by the zipfileName header from this bundle's resources into
		// the output path. A missing archive is logged and returns true. An exception is reported
		// as an event and returns false.
		InputStream iis = null;
		InputStream is = null;
		String relativeName = "/" + propZipFileName;
		try {
			iis = this.getClass().getResourceAsStream(relativeName);
			if (iis == null) {
				if (logging) {
					log(bc.getBundle().getLocation() + ": error null input stream:" + propZipFileName);
				}
				return true;
			} else {
				is = iis;
			}
			ZipInputStream zis = new ZipInputStream(is);
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				if (logging) {
					log(bc.getBundle().getLocation() + " Installing: " + propOutputPath + entry.getName());
				}
				// Entries that resolve outside the output directory are skipped and not recorded.
				if (!isInsideOutputPath(new java.io.File(propOutputPath + entry.getName()))) {
					if (logging) {
						log(bc.getBundle().getLocation() + " Skipping entry outside output path: " + entry.getName());
					}
					continue;
				}
				if (entry.isDirectory()) {
					java.io.File dir = new java.io.File(propOutputPath + entry.getName());
					// mkdir creates only the last level. File entries still get their parent
					// directories from the mkdirs call below.
					dir.mkdir();
				} else {
					// process a file
					BufferedOutputStream fos;
					int count;
					byte data[] = new byte[2048];
					java.io.File f = new java.io.File(propOutputPath + entry.getName());
					java.io.File tmp = new java.io.File(f.getParent());
					tmp.mkdirs();
					// An existing file is deleted before it is rewritten.
					if (f.exists()) {
						f.delete();
					}
					FileOutputStream dest = new FileOutputStream(f);
					fos = new BufferedOutputStream(dest, 2048);
					try {
						while ((count = zis.read(data, 0, 2048)) != -1) {
							fos.write(data, 0, count);
						}
						fos.flush();
					} finally {
						fos.close();
					}

					// Only file entries are recorded, so cleanup never touches directories.
					installedPrograms = installedPrograms + propOutputPath + entry.getName() + ",";
				}
			}
			zis.close();
			// The list is stored only after every entry is read. An exception partway through
			// leaves FILES_KEY as it was.
			setDictionaryItem(FILES_KEY, installedPrograms);
		} catch (Exception ej) {
			ej.printStackTrace();
			notifyListeners(EVENT_STATUS_EXCEPTION, ej.toString());
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}

	/**
	 * Installs every feature of the local update site at inFile into the configured
	 * site matching targetSiteUrl, and notifies the event listeners of the outcome.
	 *
	 * @param inFile path of the local update site holding the features to install.
	 * @param targetSiteUrl URL (or URL ending) of the configured site to install into.
	 */

	private void invokeUpdateManager(String inFile, String targetSiteUrl) {
		String featureInfo = "";

		try {
			IConfiguredSite siteWrapper = null;
			IConfiguredSite[] configSites = SiteManager.getLocalSite()
			.getCurrentConfiguration().getConfiguredSites();

			if (targetSiteUrl.startsWith("file:///")) {
				URL targetSiteURL = new URL(targetSiteUrl);
				for (int i = 0; i < configSites.length; i++) {
					if (logging) {
						log("Found configured site: " + configSites[i].getSite().getURL().toString());
					}
					if (configSites[i].getSite().getURL().equals(targetSiteURL)) {
						siteWrapper = configSites[i];
						break;
					}
				}
			} else {
				for (int i = 0; i < configSites.length; i++) {
					if (logging) {
						log("Found configured site: " + configSites[i].getSite().getURL().toString());
					}
					if (configSites[i].getSite().getURL().toString().endsWith(targetSiteUrl)) {
						siteWrapper = configSites[i];
						break;
					}
				}
			}

			// With no matching site, nothing is installed and only the no-update-site status is
			// sent. install still goes on and marks the work done.
			if (siteWrapper == null) {
				if (logging) {
					log("Could not find target site: " + targetSiteUrl);
				}
				notifyListeners(EVENT_STATUS_NO_UPDATE_SITE, targetSiteUrl);
				return;
			}
			setDictionaryItem(UPDATE_SITE_KEY, siteWrapper.getSite().getURL().toString());

			String locationURL = "file:///" + inFile;
			URL siteLocation = new URL(locationURL);
			ISite site = SiteManager.getSite(siteLocation, null);
			ISiteFeatureReference[] features = site.getFeatureReferences();

			StringBuffer featureBuffer = new StringBuffer();
			IInstallFeatureOperation[] featureArray = new IInstallFeatureOperation[features.length];
			// Builds the feature list as "id:version" joined by commas, e.g.
			// "a.core:1.0.0,a.ui:1.0.0", with one install operation per feature.
			for (int i = 0; i < features.length; i++) {
				IFeature f = ((IFeatureReference) features[i]).getFeature(null);

				if (i > 0) {
					featureBuffer.append(',');
				}
				VersionedIdentifier vid = ((IFeatureReference) features[i]).getVersionedIdentifier();
				featureBuffer.append(vid.getIdentifier());
				featureBuffer.append(NativeInstallBundle.WATCH_DOG_ACTION_SEPARATOR);
				featureBuffer.append(vid.getVersion().toString());
				featureArray[i] = OperationsManager.getOperationFactory().createInstallOperation(siteWrapper, f, null, null, null);
			}

			// All features are installed in one batch operation, and the list is stored only after
			// it has run.
			IOperation operation = OperationsManager.getOperationFactory().createBatchInstallOperation(featureArray);

			operation.execute(null, null);
			featureInfo = featureBuffer.toString();
			setDictionaryItem(FEATURES_KEY, featureInfo);
			notifyListeners(EVENT_STATUS_SUCCESS, featureInfo);

		} catch (Throwable e) {
			notifyListeners(EVENT_STATUS_EXCEPTION, e.toString());
			if (logging) {
				log("Exception occurred during invokeUpdateManager", e);
			}
		}
	}

	// **********************************************
	//
	// Install - OBTAIN configuration entry of DeviceID to
	// determine if this code has already been installed.
	//
	//**********************************************
	private void install() {

		try {
			// A zero timeout waits until addingService has returned the service, so cmSvc and
			// cprops are set. An interrupt from stop ends the thread before anything is done.
			configAdminTracker.waitForService(0);
		} catch (InterruptedException e) {
			return;
		}
		// A configuration already marked "done" means an earlier run finished. Setting doneFlag
		// lets bundleChanged remove the bundle when it starts.
		if (getDictionaryItem(INSTALL_KEY).equals(BUNDLE_INSTALLED)) {
			if (logging) {
				log(bc.getBundle().getLocation() + ": bundle already installed");
			}
			doneFlag = true;
			try {
				if (rfis != null) {
					rfis.close();
				}
			} catch (IOException e) {
			}
			return;
		}
		// The uninstall program and the remove flag are recorded before any files are written.
		setDictionaryItem(PGM_KEY, propUninstlPgm);
		setDictionaryItem(REMOVE_KEY, propRemoveFiles);
		// A failed extraction is reported and leaves the installation to be repeated at the next
		// start.
		if (!unzipFile()) {
			return;
		}
		// The outcome of the update manager does not stop the remaining steps. Its failures are
		// only reported as events.
		invokeUpdateManager(propOutputPath, propUpdateSite);
		removeFiles();
		setDictionaryItem(INSTALL_KEY, BUNDLE_INSTALLED);
		if (logging) {
			log(bc.getBundle().getLocation() + ": bundle installed");
		}

		try {
			// Install the control bundle packaged inside this bundle.
			if (rfis == null) {
				rfis = this.getClass().getResourceAsStream("/" + propControlJar);
			}
			// The stream supplies the bundle content, and the "smfbd:/" string only names its
			// location.
			bc.installBundle("smfbd:/" + propControlJar, rfis);
		} catch (Exception e) {
			if (logging) {
				log(bc.getBundle().getLocation() + ": exception", e);
			}
		}
        // Allow a few seconds for the control bundle to start up.
        mySleep(5);

        // Mark installation as done; if this bundle is already active it is
        // uninstalled now, otherwise bundleChanged does it once it has started.
	   doneFlag = true;
       // If this bundle is already ACTIVE it removes itself here. Otherwise bundleChanged does it
       // on the STARTED event, since doneFlag is now set.
       if (bc.getBundle().getState() == Bundle.ACTIVE) {
    	   String location = bc.getBundle().getLocation();
    	   if (location.startsWith(BUNDLE_LOCATION_HEADER)) {
    		   // Setup to delete anything with this bundle's location.
    		   String target = bc.getBundle().getLocation().substring(BUNDLE_LOCATION_HEADER.length());
    		   createWatchdogAction(WATCH_DOG_ACTION_DELETE_FILE, target);
    	   }
    	   try {
    		   bc.getBundle().uninstall();
    	   } catch (Exception e1) {
    		   if (logging) {
    			   log(bc.getBundle().getLocation() + ": init exception", e1);
    		   }
    	   }
       }
	}

	//**********************************************
	//
	// Look for an installed bundle whose activator
	// belongs to the nativeinstall package named in
	// Import-Package. If one is found, installation
	// waits until that bundle is uninstalled.
	//
	//**********************************************
	private void preReqCheck() {
		// The Import-Package header is the source, and no header means there is nothing to wait
		// for.
		if (propPreReq == null) {
			return;
		}
		try {
			int offset = propPreReq.indexOf(NATIVE_APP);
			if (offset == -1) {
				preReqName = null;
				return;
			}
			// Takes the text from the first NATIVE_APP occurrence up to the next comma as an
			// activator prefix, e.g. "x.y,com.ibm.osg.service.deviceagent.nativeinstall.foo,z"
			// gives "com.ibm.osg.service.deviceagent.nativeinstall.foo".
			StringTokenizer st = new StringTokenizer(propPreReq.substring(offset), ",");
			String preToLook = st.nextToken();

			Bundle b[] = bc.getBundles();
			// Every bundle whose Bundle-Activator starts with the prefix is checked. Locations
			// naming a watchdog are ignored, and the last remaining match wins.
			for (int i = 0; i < b.length; i++) {
				Dictionary d = b[i].getHeaders();
				String pre = (String) d.get(Constants.BUNDLE_ACTIVATOR);
				if (pre != null) {

					if (pre.length() >= preToLook.length()) {

						if (pre.startsWith(preToLook)) {
							String name = b[i].getLocation();
							// Must disregard any "watchdog"...
							if (name.indexOf("NativeInstallWatchDog") != -1) {
								name = null;
							}
							if (name != null && name.indexOf("NativeAppWatchDog") != -1) {
								name = null;
							}
							if (name != null) {
								preReqName = name;
							}
						}

					}
				}
			}
		}
		catch  (Exception pr) {
			// Any failure clears the prerequisite so installation starts at once.
			preReqName = null;
		}
	}

	//**********************************************
	//
	// Start - execute launch of installation
	// of this zip file action...
	//
	//**********************************************
	public void start(BundleContext bc) {
		this.bc = bc;

		logging = "true".equals(System.getProperty(getClass().getName() + ".logging", "false"));

		try {
			// The listener is added first so that an UNINSTALLED event for the prerequisite is not
			// missed before the thread exists.
			bc.addBundleListener(this);
			Dictionary dict = bc.getBundle().getHeaders();
			propBundleName = (String) dict.get(MANIFEST_PROP_BUNDLE);
			propControlJar = (String) dict.get(MANIFEST_PROP_CONTROL);
			propZipFileName = (String) dict.get(MANIFEST_PROP_ZIPFILE);
			propInstallPgm = (String) dict.get(MANIFEST_PROP_INSTALL);
			propUninstlPgm = (String) dict.get(MANIFEST_PROP_UNINSTL);
			propRemoveFiles = (String) dict.get(MANIFEST_PROP_REMOVE);
			if (propRemoveFiles == null) {
				propRemoveFiles = "yes";
			}
			propCleanupFiles = (String) dict.get(MANIFEST_PROP_CLEANUP);
			if (propCleanupFiles == null) {
				propCleanupFiles = "no";
			}
			propStartPgm = (String) dict.get(MANIFEST_PROP_START);
			propStopPgm = (String) dict.get(MANIFEST_PROP_STOP);
			propOutputPath = (String) dict.get(MANIFEST_PROP_OUTPUT);
			propUpdateSite = (String) dict.get(MANIFEST_PROP_UPDATE_SITE);
			// "default" selects the site from a system property, or an empty string when it is
			// unset, which matches by suffix in invokeUpdateManager. Any other value is treated as
			// a local path.
			if (MANIFEST_PROP_UPDATE_SITE_VALUE_DEFAULT.equals(propUpdateSite)) {
				propUpdateSite = System.getProperty("com.ibm.osg.service.deviceagent.nativeinstall.default", "");
			} else {
				propUpdateSite = "file:///" + propUpdateSite;
			}

			// Replace %VAR% references with system variable values.
			propOutputPath = getSystemVar(propOutputPath);
			propInstallPgm = getSystemVar(propInstallPgm);
			propUninstlPgm = getSystemVar(propUninstlPgm);

			propStartPgm = getSystemVar(propStartPgm);
			propStopPgm = getSystemVar(propStopPgm);

			propPreReq = (String) dict.get(Constants.IMPORT_PACKAGE);
			preReqCheck();
			rfis = this.getClass().getResourceAsStream("/" + propControlJar);

			// The tracker is opened last because addingService may run during open and needs
			// propBundleName already set.
			configAdminTracker = new ServiceTracker(bc, CMADMIN_CLASS, this);
			configAdminTracker.open();

		} catch (Exception e) {
			if (logging) {
				log(bc.getBundle().getLocation() + ": exception", e);
			}
		}

		// Install right away unless a pre-requisite bundle must be uninstalled first.
		ComponentInit r2 = new ComponentInit();
		// The thread is always created so bundleChanged can start it later when the prerequisite
		// is uninstalled.
		t2 = new Thread(r2);
		if (preReqName == null) {
			t2.start();
		}

	}

	public void stop(BundleContext bc) {
		// Ends an install thread still waiting for the configuration service.
		if (t2 != null) {
			// Interrupting releases waitForService in install, and the thread then returns without
			// installing.
			t2.interrupt();
		}
		// Releases the control jar stream if install did not consume or close it.
		if (rfis != null) {
			try {
				rfis.close();
			} catch (IOException e) {
			}
		}
	}

	private void log(String msg) {
		// Logs go to standard output, prefixed with "Eclipse" and the class name.
		System.out.println("Eclipse " + this.getClass().getName() + ": " + msg);
	}

	private void log(String msg, Throwable t) {
		System.out.println("Eclipse " + this.getClass().getName() + ": " + msg);
		t.printStackTrace(System.out);
	}

	/**
	 * Creates a watch dog entry describing an action to take if the watchdog
	 * bundle is started.
	 *
	 * @param action the action to perform.
	 * @param arguments arguments supplied to the action.
	 */
	private void createWatchdogAction(String action, String arguments) {

		// Appends ",action:arguments" to the RestartActions property of the watchdog
		// configuration, e.g. ",deletefile:/opt/b.jar". It needs cmSvc, so it works only after the
		// tracker has found ConfigurationAdmin. Errors are logged only.
		try {
			Configuration config = cmSvc.getConfiguration(WATCH_DOG);
			Dictionary dict = config.getProperties();
			Hashtable table;
			if (dict == null) {
				table = new Hashtable();
				// A new configuration starts with a leading delimiter, the same as each appended
				// entry.
				table.put(WATCH_DOG_PROP, WATCH_DOG_ACTION_TOKEN_DELIMITER + action + WATCH_DOG_ACTION_SEPARATOR + arguments);
				config.update(table);
			} else {
				String buffer = (String) dict.get(WATCH_DOG_PROP);
				if (buffer == null) {
					buffer = "";
				}

				StringBuffer sb = new StringBuffer(buffer);
				sb.append(WATCH_DOG_ACTION_TOKEN_DELIMITER);
				sb.append(action);
				sb.append(WATCH_DOG_ACTION_SEPARATOR);
				sb.append(arguments);
				dict.put(WATCH_DOG_PROP, sb.toString());
				config.update(dict);
			}
		} catch (Exception e) {
			if (logging) {
				log(bc.getBundle().getLocation() + ": createWatchdogAction exception", e);
			}
		}
	}

	/**
	 * Helper method to notify all the event listeners.
	 *
	 * @param statusCode
	 *            the status code associated with the event.
	 * @param statusDetail
	 *            the status detail associated with the event.
	 */
	private void notifyListeners(String statusCode, String statusDetail) {

		try {
			// A null result means no EventService is registered, and then no event is sent.
			ServiceReference[] ref = bc.getServiceReferences(EventService.class.getName(), null);
			if ((ref != null) && (ref.length > 0)) {
				// One event object is built and sent to every listener.
				OSGiEventObject eventObj = new OSGiEventObject(
						this,
						EVENT_ID,
						null,
						statusCode,
						statusDetail);
				for (int i = 0; i < ref.length; i++) {
					EventService h = (EventService) bc.getService(ref[i]);
					// A failing listener does not stop delivery to the others, and each service is
					// released right after its callback.
					try {
						h.eventCallBack(eventObj);
					} catch (Throwable t) {
						// ignore. problem with event receiver
					}
					bc.ungetService(ref[i]);
				}
			}
		} catch (Throwable e) {
			if (logging) {
				log(bc.getBundle().getLocation() + ": exception", e);
			}
		}

	}

	// =====================================
	//
	// class ComponentInit... implements Runnable
	//
	// Runs the installation on its own thread so that
	// bundle events are still received while it sleeps
	// or waits for a prerequisite bundle to be uninstalled.
	//
	// =====================================
	class ComponentInit implements Runnable {


		/**
		 * Runs the whole installation off the framework thread, so start returns at once and
		 * bundle events keep arriving while install waits or sleeps.
		 */
		public void run() {
			install();
		}

	}

}
