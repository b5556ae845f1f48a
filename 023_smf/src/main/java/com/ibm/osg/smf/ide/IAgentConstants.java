/*
 * String, int and paired reason constants shared by both ends of the agent link. The ACTION_
 * strings name the requests that can be made. The STATUS_ and REASON_ pairs give a numeric status
 * with its matching text. The BUNDLEACTION_ integers are a small set of operation codes.
 */
package com.ibm.osg.smf.ide;

/**
 * This interface contains the constants that are used to identify the different
 * message types associated with the 'standard' actions provided by the agent framework.
 */
public interface IAgentConstants {
		
	// Various Actions that can be called
	public static final String ACTION_LIST_BUNDLES = "ListBundles";
	/**
	 * Each action name must stay distinct from every other one here, so that no two requests share
	 * a name.
	 */
	public static final String ACTION_LIST_PACKAGES = "ListPackages";
	public static final String ACTION_LIST_SERVICES = "ListServices";
	public static final String ACTION_BUNDLE_DETAILS = "BundleDetails";
	public static final String ACTION_SERVICE_DETAILS = "ServiceDetails";
	public static final String ACTION_FRAMEWORK_STATE = "FrameworkState";
	public static final String ACTION_BUNDLE_MANIFEST = "BundleManifest";
	public static final String ACTION_BUNDLE_IVEATTRS = "BundleIveAttrs";
	public static final String ACTION_BUNDLE_IVERES = "BundleResources";
	public static final String ACTION_SHUTDOWN = "Shutdown";
	public static final String ACTION_LAUNCH = "Launch";
	public static final String ACTION_INIT = "Init";
	public static final String ACTION_PROPERTIES = "Properties";
	public static final String ACTION_SET_PROPERTY = "SetProperty";
	public static final String ACTION_INSTALL = "InstallBundle";
	public static final String ACTION_INSTALL_WITH_PREREQS = "InstallBundleWithPrereqs";
	public static final String ACTION_BUNDLE_ACTION = "BundleAction";
	public static final String ACTION_BUNDLE_GARBAGE_COLLECT = "BundleGarbageCollect";
	public static final String ACTION_STORE_SNAPSHOT = "StoreSnapshot";
	public static final String ACTION_RESTORE_SNAPSHOT = "RestoreSnapshot";
	
	/**
	 * Snapshot statuses 201 and 202 each pair with the reason text on the line after them. They
	 * stay clear of NO_ERROR (0) and the 0x65–0x67 (101–103) error codes in MessageConstants.
	 */
	public static final int STATUS_SNAPSHOT_ALREADY_EXISTS = 201;
	public static final String REASON_SNAPSHOT_ALREADY_EXISTS = "Snapshot Already Exists";
	public static final int STATUS_SNAPSHOT_DOESNT_EXISTS = 202;
	public static final String REASON_SNAPSHOT_DOESNT_EXISTS = "Can't Find Snapshot";
	
	/**
	 * Status 200 sits just below the snapshot codes, so 200–202 form one block.
	 */
	public static final int STATUS_BUNDLE_EXCEPTION = 200;
	public static final String REASON_BUNDLE_EXCEPTION = "Bundle Exception Occured";
	
	/**
	 * Codes run 0 to 4 with no gaps, so a new operation would take 5 to stay unique.
	 */
	public static final int BUNDLEACTION_START = 0;
	public static final int BUNDLEACTION_STOP = 1;
	public static final int BUNDLEACTION_UPDATE = 2;
	public static final int BUNDLEACTION_UNINSTALL = 3;
	public static final int BUNDLEACTION_UNINSTALLGC = 4;
	
	/**
	 * An action name like those above, even though it is declared apart from them.
	 */
	public static final String ACTION_GET_LOG = "GetLog";
}
