/*
 * Collects the names and default values for resource management settings. Short keys carry no
 * prefix. Full property keys are built on KEY_PREFIX and cover tracing, files, memory spaces,
 * threads and sockets, and default values for many of those settings follow. The interface holds
 * only constants, so an implementing class can use the names unqualified.
 */
package com.ibm.osg.smf.resman.impl;

public interface ResmanConstants {
	
	/**
	 * Has the same value, -1, as the defaults below that are marked unlimited.
	 */
	public final static int DO_NOT_CARE = -1;

	/**
	 * Short keys with no package prefix, unlike the full property keys further down.
	 */
	public final static String KEY_USER_MEMORYSPACE = "UserMemorySpace";
	public final static String KEY_OLDSPACE_SIZE = "OldSpaceSize";
	public final static String KEY_NEWSPACE_SIZE = "NewSpaceSize";
	public final static String KEY_NUMBER_OF_THREADS = "Threads";
	public final static String KEY_NUMBER_OF_SOCKETS = "Sockets";
	public final static String KEY_NUMBER_OF_FILES = "Files";
	public final static String KEY_NUMBER_OF_OPENFILES = "OpenFiles";
	public final static String KEY_QUOTA = "Quota";
	public final static String KEY_AMOUNT_OF_TOTAL_RAM = "RAM";

	/**
	 * Names the resource properties key, paired with DEFAULT_SMFRES_PROPERTIES as its default file
	 * name.
	 */
	public final static String KEY_SMFRES_PROPERTIES = "com.ibm.osg.smf.resman.properties";
	public final static String DEFAULT_SMFRES_PROPERTIES = "smfres.properties";

	// master prefix of the com.ibm.osg.smf.resman.* properties
	public final static String KEY_PREFIX = "com.ibm.osg.smf.resman.";
	
	/**
	 * For example, this key is the string com.ibm.osg.smf.resman.enabled; every key built on
	 * KEY_PREFIX shares that leading part, so changing the prefix renames them all.
	 */
	public final static String KEY_RESMAN_ENABLED = KEY_PREFIX + "enabled";

	// tracing
	public final static String KEY_TRACE_FILE = KEY_PREFIX + "trace.file";
	/**
	 * One key per traced kind of event, each under the trace. part of the prefix.
	 */
	public final static String KEY_TRACE_MEMORYSPACE_CREATION = KEY_PREFIX + "trace.memoryspace.creation";
	public final static String KEY_TRACE_MEMORYSPACE_REMOVAL = KEY_PREFIX + "trace.memoryspace.removal";
	public final static String KEY_TRACE_MEMORYSPACE_SWITCHING = KEY_PREFIX + "trace.memoryspace.switching";
	public final static String KEY_TRACE_THREAD_CREATION = KEY_PREFIX + "trace.thread.creation";
	public final static String KEY_TRACE_SOCKET_CREATION = KEY_PREFIX + "trace.socket.creation";
	public final static String KEY_TRACE_SOCKET_INPUT = KEY_PREFIX + "trace.socket.input";
	public final static String KEY_TRACE_SOCKET_OUTPUT = KEY_PREFIX + "trace.socket.output";
	public final static String KEY_TRACE_FILE_OUTPUT = KEY_PREFIX + "trace.file.output";

	// Files
	public final static String KEY_BUNDLE_MAX_FILES = KEY_PREFIX + "files.bundle.max";
	/**
	 * Per-bundle limits come in pairs with a .default key, for example files.bundle.max and
	 * files.bundle.max.default.
	 */
	public final static String KEY_BUNDLE_MAX_FILES_DEFAULT = KEY_PREFIX + "files.bundle.max.default";
	public final static String KEY_BUNDLE_QUOTA = KEY_PREFIX + "files.bundle.quota";
	public final static String KEY_BUNDLE_QUOTA_DEFAULT = KEY_PREFIX + "files.bundle.quota.default";

	// Memory Space
	public final static String KEY_MEMORYSPACE_DEFAULT_ENFORCED = KEY_PREFIX + "memoryspace.default.enforced";
	/**
	 * Paired with DEFAULT_NEWSPACE_SIZE and DEFAULT_OLDSPACE_SIZE below, which are both 128000.
	 */
	public final static String KEY_MEMORYSPACE_DEFAULT_NEWSPACE_SIZE = KEY_PREFIX + "memoryspace.default.newspacesize";
	public final static String KEY_MEMORYSPACE_DEFAULT_OLDSPACE_SIZE = KEY_PREFIX + "memoryspace.default.oldspacesize";

	/**
	 * Keys under memoryspace.user; DEFAULT_USER_MEMORYSPACES, DEFAULT_USER_MEMORYSPACE_DEFAULT and
	 * DEFAULT_USER_MEMORYSPACE_NAME_PREFIX below hold related default values.
	 */
	public final static String KEY_USER_MEMORYSPACES = KEY_PREFIX + "memoryspace.user";
	public final static String KEY_USER_MEMORYSPACE_DEFAULT = KEY_PREFIX + "memoryspace.user.default";
	public final static String KEY_USER_MEMORYSPACE_NAME = KEY_PREFIX + "memoryspace.user.name";
	public final static String KEY_USER_MEMORYSPACE_NEWSPACE_SIZE = KEY_PREFIX + "memoryspace.user.newspacesize";
	public final static String KEY_USER_MEMORYSPACE_OLDSPACE_SIZE = KEY_PREFIX + "memoryspace.user.oldspacesize";

	/**
	 * Paired with DEFAULT_REMNANTSSPACE_NAME "Base" and sizes of 128000 each.
	 */
	public final static String KEY_REMNANTSSPACE_NAME = KEY_PREFIX + "memoryspace.remnantsspace.name";
	public final static String KEY_REMNANTSSPACE_OLDSPACE_SIZE = KEY_PREFIX + "memoryspace.remnantsspace.oldspacesize";
	public final static String KEY_REMNANTSSPACE_NEWSPACE_SIZE = KEY_PREFIX + "memoryspace.remnantsspace.newspacesize";

	// Threads
	public final static String KEY_TOTAL_MAX_THREADS = KEY_PREFIX + "threads.max";
	/**
	 * The matching defaults below are 5 for start and stop priority and 0 for both timeouts.
	 */
	public final static String KEY_BUNDLE_MAX_THREADS = KEY_PREFIX + "threads.bundle.max";
	public final static String KEY_BUNDLE_MAX_THREADS_DEFAULT = KEY_PREFIX + "threads.bundle.max.default";
	public final static String KEY_BUNDLE_MAX_THREAD_PRIORITY = KEY_PREFIX + "threads.bundle.max.priority";
	public final static String KEY_BUNDLE_START_PRIORITY = KEY_PREFIX + "threads.bundle.start.priority";
	public final static String KEY_BUNDLE_START_TIMEOUT = KEY_PREFIX + "threads.bundle.start.timeout";
	public final static String KEY_BUNDLE_STOP_PRIORITY = KEY_PREFIX + "threads.bundle.stop.priority";
	public final static String KEY_BUNDLE_STOP_TIMEOUT = KEY_PREFIX + "threads.bundle.stop.timeout";

	// Sockets
	public final static String KEY_TOTAL_MAX_SOCKETS = KEY_PREFIX + "sockets.max";
	public final static String KEY_BUNDLE_MAX_SOCKETS = KEY_PREFIX + "sockets.bundle.max";
	public final static String KEY_BUNDLE_MAX_SOCKETS_DEFAULT = KEY_PREFIX + "sockets.bundle.max.default";


	// defaults
	public final static String DEFAULT_RESMAN_ENABLED = "true";
	/**
	 * In these defaults, -1 marks a count limit as unlimited and 0 marks a timeout as disabled.
	 */
	public final static int DEFAULT_TOTAL_MAX_THREADS = -1;			// unlimited
	public final static int DEFAULT_BUNDLE_MAX_THREADS = -1;		// unlimited
	public final static int DEFAULT_BUNDLE_MAX_THREADS_DEFAULT = -1;// unlimited
	public final static int DEFAULT_BUNDLE_MAX_THREAD_PRIORITY = 10;	// unlimited
	public final static int DEFAULT_BUNDLE_START_PRIORITY = 5;		// base 5
	public final static int DEFAULT_BUNDLE_STOP_PRIORITY = 5;		// base 5
	public final static int DEFAULT_BUNDLE_START_TIMEOUT = 0;		// disabled
	public final static int DEFAULT_BUNDLE_STOP_TIMEOUT = 0;		// disabled
	public final static int DEFAULT_TOTAL_MAX_SOCKETS = -1;			// unlimited
	public final static int DEFAULT_BUNDLE_MAX_SOCKETS = -1;		// unlimited
	public final static int DEFAULT_BUNDLE_MAX_SOCKETS_DEFAULT = -1;// unlimited
	public final static int DEFAULT_BUNDLE_MAX_FILES = -1;			// unlimited
	public final static int DEFAULT_BUNDLE_MAX_FILES_DEFAULT = -1;	// unlimited
	/**
	 * Defaults for KEY_BUNDLE_QUOTA and KEY_BUNDLE_QUOTA_DEFAULT.
	 */
	public final static int DEFAULT_BUNDLE_QUOATA = -1;				// unlimited
	public final static int DEFAULT_BUNDLE_QUOATA_DEFAULT = -1;		// unlimited
	public final static boolean DEFAULT_MEMORYSPACE_DEFAULT_ENFORCED = false;
	/**
	 * No unit is given for these sizes; new, old and remnants space sizes all default to 128000.
	 */
	public final static int DEFAULT_NEWSPACE_SIZE = 128000;
	public final static int DEFAULT_OLDSPACE_SIZE = 128000;
	public final static int DEFAULT_USER_MEMORYSPACES = 0;
	public final static String DEFAULT_USER_MEMORYSPACE_NAME_PREFIX = "User";
	public final static int DEFAULT_USER_MEMORYSPACE_DEFAULT = 0;
	/**
	 * By default, removal is done without force.
	 */
	public final static boolean DEFAULT_REMOVE_WITH_FORCE = false;
	public final static String DEFAULT_REMNANTSSPACE_NAME = "Base";
	public final static int DEFAULT_REMNANTSSPACE_NEWSPACE_SIZE = 128000;
	public final static int DEFAULT_REMNANTSSPACE_OLDSPACE_SIZE = 128000;
}
