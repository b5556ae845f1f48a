/*
 * Installs itself as the VM resource manager, enforces platform-wide limits on threads and
 * sockets, and hands each check on to the per-bundle manager whose memory space matches the
 * calling thread. Construction loads properties from a file or class resource, fills in defaults,
 * and copies them into the system properties unless already set, so later lookups see one merged
 * set. When management is enabled and the VM has memory spaces, it creates either numbered user
 * memory spaces or a single remnants space, plus a quarantine space. Bundles are registered by
 * manage and dropped by unmanage; the bundles table, the thread and socket weak maps and one
 * shared trace buffer are the state that all check methods share.
 */
package com.ibm.osg.smf.resman.impl;

import com.ibm.osg.security.action.GetProperty;
import com.ibm.osg.smf.platform.Platform;
import com.ibm.oti.util.Print;
import com.ibm.oti.vm.MemorySpace;
import com.ibm.oti.vm.MemorySpaceException;
import com.ibm.oti.vm.VM;
import com.ibm.pvc.resman.ResourceException;
import com.ibm.pvc.resman.ResourceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.Socket;
import java.security.AccessController;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.WeakHashMap;

import org.osgi.framework.Bundle;

/**
 * Defines system wide policies and properties and delegates resource checks
 * to the resource manager of the bundle owning the current memory space.
 */
public class SystemResourceManager extends ResourceManager implements
        com.ibm.oti.vm.ResourceManager, ResmanConstants {

    /** true when resource management is enabled */
    private boolean isEnabled;
    /** maps Bundle to BundleResourceManager */
    private Hashtable bundles;
    /** All threads running in bundle memory spaces belong to this group */
    private ThreadGroup threadgroup;
    /** Maps all threads created by bundles */
    private WeakHashMap threads;
    /** Maps all sockets created by bundles */
    private WeakHashMap sockets;
    /**
     * MemorySpace used as the death row, where temporarily blocked and to be
     * terminated threads are parked
     */
    MemorySpaceWrapper deathRowMemorySpace;
    /**
     * MemorySpace used if user memory spaces are not in effect; memory spaces
     * of removed bundles are merged into it
     */
    private MemorySpaceWrapper remnantsMemorySpace;
    /**
     * Array of MemorySpaces assigned to bundles without their own MemorySpace.
     * Index 0 holds the default MemorySpace
     */
    private MemorySpaceWrapper[] userMemorySpaces;
    /** Platform used to locate bundle data directories */
    private Platform platform;

    /**
     * Shared scratch buffer for trace and error messages. Every user clears it and fills it inside
     * synchronized(traceBuffer), so messages from concurrent threads never interleave.
     */
    private StringBuffer traceBuffer;

    /**
     * Constructor used when no Platform is available
     */
    public SystemResourceManager() {
        initialize();
    }

    /**
     * Constructor used when a Platform is available
     * 
     * @param platform the platform used to locate bundle data directories
     */
    public SystemResourceManager(Platform platform) {
        // this() runs initialize and registers this object with the VM before platform is
        // assigned, so getBundleDataDir returns null for any call made in between.
        this();
        this.platform = platform;
    }

    /**
     * Properties must be loaded first, because Boolean.getBoolean and getIntegerProperty below
     * read the system properties that loadProperties fills in.
     */
    private void initialize() {
        loadProperties();
        Trace.initialize();
        traceBuffer = new StringBuffer(2000);
        // Reads the system property, which defaults to "true" from loadProperties unless the file
        // or the command line sets it.
        isEnabled = Boolean.getBoolean("com.ibm.osg.smf.resman.enabled");
        threadgroup = new BundlesThreadGroup("Bundles", this);
        // With the default of 10 the group keeps its priority ceiling. A setting of 7 lowers the
        // group's maximum to 7. A non-numeric value makes getIntegerProperty throw
        // NumberFormatException, which aborts construction.
        int threadPriorityMax = getIntegerProperty("com.ibm.osg.smf.resman.threads.bundle.max.priority");
        if (threadgroup.getMaxPriority() > threadPriorityMax)
            threadgroup.setMaxPriority(threadPriorityMax);
        threads = new WeakHashMap();
        sockets = new WeakHashMap();
        bundles = new Hashtable();
        if (isEnabled) {
            // Memory spaces are only used when the VM reports a valid current memory space.
            // Otherwise no adapter, user space or remnants space is set up, but the quarantine
            // space is still attempted below.
            MemorySpaceWrapper msc = MemorySpaceWrapper.getCurrentMemorySpace();
            if (msc != null && msc.isValid()) {
                // The adapter is installed before any space is created. A positive
                // memoryspace.user count selects numbered user spaces. Zero (the default) or a
                // negative value selects a single remnants space, which removed bundles' spaces
                // are merged into.
                ResourceManager
                        .setMemorySpaceAdapter(new MultiMemorySpaceAdapter());

                initializeClasses(); // Make sure all classes are initialized

                // Create user specified memory spaces only when
                // multiple(!=0) user memory spaces are to be used
                if (getIntegerProperty("com.ibm.osg.smf.resman.memoryspace.user") > 0)
                    createUserMemorySpaces();
                else
                    createRemnantsMemorySpace();
            }
            createDeathRowMemorySpace();
        }
        // Registration happens even when management is disabled, so the trace hooks in the check
        // methods stay active while all limits are skipped.
        VM.setResourceManager(this);
    }

    /**
     * The file name comes from a system property and defaults to smfres.properties. A plain file
     * relative to the working directory is tried first. Then the name is tried as a class
     * resource, which a relative name resolves against this class's package.
     */
    private void loadProperties() {
        String propDefPropertiesFileName = "smfres.properties";
        String propPropertiesFileName = System.getProperty(
                "com.ibm.osg.smf.resman.properties", propDefPropertiesFileName);

        Properties use = new Properties();

        // Load default properties
        try {
            InputStream inputSteram = null;
            // First look for an external file
            File f = new File(propPropertiesFileName);
            // An existing file wins over the resource. If opening it fails, the IOException jumps
            // to the catch below and the resource lookup is skipped.
            if (f.exists())
                inputSteram = new FileInputStream(f);
            // If not found, look for it as a class resource
            if (inputSteram == null)
                inputSteram = getClass().getResourceAsStream(propPropertiesFileName);
            if (inputSteram != null) {
                try {
                    use.load(new BufferedInputStream(inputSteram));
                } finally {
                    // Closing in finally releases the stream even if load throws. A failure to
                    // close is swallowed, so it cannot replace a load error.
                    try {
                        inputSteram.close();
                    } catch (IOException e) {
                        // Nothing to do
                    }
                }
            } else
                System.err.println("Unable to find " + propPropertiesFileName);
        } catch (IOException e) {
            // A read failure only prints a warning; the defaults below still supply every listed
            // key.
            System.err.println("Unable to load " + propPropertiesFileName
                    + "; " + e.getMessage());
        }

        // Create a default set for any unspecified properties
        String[] defaultPropertyDefaults = {
        		"com.ibm.osg.smf.resman.enabled", String.valueOf(true),
                "com.ibm.osg.smf.resman.memoryspace.default.enforced", String.valueOf(false),
                "com.ibm.osg.smf.resman.memoryspace.default.newspacesize", String.valueOf(128000),
                "com.ibm.osg.smf.resman.memoryspace.default.oldspacesize", String.valueOf(128000),
                "com.ibm.osg.smf.resman.memoryspace.user", String.valueOf(0),
                "com.ibm.osg.smf.resman.memoryspace.user.default", String.valueOf(0),
                "com.ibm.osg.smf.resman.memoryspace.remnantsspace.name", "Base",
                "com.ibm.osg.smf.resman.memoryspace.remnantsspace.newspacesize", String.valueOf(128000),
                "com.ibm.osg.smf.resman.memoryspace.remnantsspace.oldspacesize", String.valueOf(128000),
                "com.ibm.osg.smf.resman.threads.max",String.valueOf(-1),
                "com.ibm.osg.smf.resman.threads.bundle.max", String.valueOf(-1),
                "com.ibm.osg.smf.resman.threads.bundle.max.default", String.valueOf(-1),
                "com.ibm.osg.smf.resman.threads.bundle.max.priority", String.valueOf(10),
                "com.ibm.osg.smf.resman.threads.bundle.start.priority", String.valueOf(5),
                "com.ibm.osg.smf.resman.threads.bundle.start.timeout", String.valueOf(0),
                "com.ibm.osg.smf.resman.threads.bundle.stop.priority", String.valueOf(5),
                "com.ibm.osg.smf.resman.threads.bundle.stop.timeout", String.valueOf(0),
                "com.ibm.osg.smf.resman.sockets.max", String.valueOf(-1),
                "com.ibm.osg.smf.resman.sockets.bundle.max", String.valueOf(-1),
                "com.ibm.osg.smf.resman.sockets.bundle.max.default", String.valueOf(-1),
                "com.ibm.osg.smf.resman.files.bundle.max", String.valueOf(-1),
                "com.ibm.osg.smf.resman.files.bundle.max.default", String.valueOf(-1),
                "com.ibm.osg.smf.resman.files.bundle.quota", String.valueOf(-1),
                "com.ibm.osg.smf.resman.files.bundle.quota.default", String.valueOf(-1)
        };
        // The array holds key/value pairs, so stepping by 2 reads the key at i and its value at
        // i+1. A default is used only where the loaded file left the key out. For example, a file
        // with threads.max=20 keeps 20, while threads.bundle.max gets -1, which turns that check
        // off.
        for (int i = 0; i < defaultPropertyDefaults.length; i += 2) {
            if (use.get(defaultPropertyDefaults[i]) == null)
                use.put(defaultPropertyDefaults[i], defaultPropertyDefaults[i + 1]);
        }

        // Any property that is not set as a system property will be set to
        // the loaded or default value; system properties take precedence
        Properties oSProperties = System.getProperties();
        // System properties take precedence, so -Dcom.ibm.osg.smf.resman.enabled=false beats a
        // file value of true. Only keys still missing are copied into the global system
        // properties.
        for (Enumeration e = use.propertyNames(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            String value = oSProperties.getProperty(key);
            if (value == null)
                oSProperties.put(key,use.getProperty(key));
        }
    }

    /**
     * Forces currently referenced classes to be initialized ahead of time so
     * they can be used later from other memory spaces
     */
    private void initializeClasses() {
        // Constructing one instance forces the exception class to be loaded and initialized now
        // rather than later.
        new InterruptedException();

        // Initialize class Print ahead of time
        try {
            // Calling these Print methods initializes Print and what it depends on. Any failure is
            // printed and startup continues.
            Print.timeZone(Calendar.getInstance());
            Print.day(1);
            Print.month(1);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The four memory space checks are empty, so access, thread assignment, creation and removal
     * are all allowed.
     */
    public void checkMemorySpaceAccess(MemorySpace mscToAccess) {
    }

    public void checkMemorySpaceAssigment(MemorySpace mscToAccess,
            Thread threadToMove) {
    }

    public void checkMemorySpaceCreation(String name, int initialNewSpaceSize,
            int initialOldSpaceSize) {
    }

    public void checkMemorySpaceRemoval(MemorySpace mscRemoved, MemorySpace mscRemovedTo) {
    }

    /**
     * Only traces and never rejects a read. The bytes become a String using the platform default
     * charset, and address must be non-null while socket input tracing is on.
     */
    public void checkRead(InetAddress address, int port, byte[] data,
            int index, int length) throws IOException {
        if (Trace.traceSocketInput)
            writeTrace("Received from", address.toString(), port, new String(
                    data, index, length));
    }

    public void checkReceive(DatagramPacket dp) throws IOException {
        if (Trace.traceSocketInput)
            writeTrace("Received from", dp.getAddress().toString(),
                    dp.getPort(), new String(dp.getData(), 0, dp.getLength()));
    }

    public void checkReplacementWith(com.ibm.oti.vm.ResourceManager oldRM) {
        // Always throws, so every replacement request passed here is rejected.
        throw new SecurityException("Can't replace " + this);
    }

    public void checkSend(DatagramPacket dp) throws IOException {
        if (Trace.traceSocketOutput)
            writeTrace("Sent to", dp.getAddress().toString(), dp.getPort(),
                    new String(dp.getData(), 0, dp.getLength()));
    }

    public void checkSocketCreation(Socket socket, String host, int port)
            throws IOException {
        if (Trace.traceSocketCreation)
            writeTrace("Socket created for", host, port, null);
        // The trace above runs even when management is off. Limits apply only to calls made from a
        // managed bundle's memory space; calls with no matching bundle pass unchecked.
        if (isResourceManagementEnabled()) {
            BundleResourceManager brm = getCurrentBundleResourceManager();
            if (brm != null) {
                // Platform-wide cap over all sockets that bundles create. A value of -1 skips both
                // the check and the registration, so the map only grows while a cap is set.
                int maxSockets = getIntegerProperty("com.ibm.osg.smf.resman.sockets.max");
                if (maxSockets != -1) {
                    // Holding the map's lock makes the size check and the put atomic, so two
                    // threads cannot both claim the last free slot.
                    synchronized (sockets) {
                        // Keys are weak, so unreachable sockets leave the map only after
                        // collection, and gc() forces that before the recount. With a cap of 10,
                        // ten entries and two of them garbage, the recount finds 8 and creation
                        // goes on.
                        if (sockets.size() >= maxSockets) {
                            gc();
                            if (sockets.size() >= maxSockets) {
                                String msg;
                                synchronized (traceBuffer) {
                                    traceBuffer.setLength(0);
                                    traceBuffer.append("Total number of sockets (")
                                            .append(maxSockets).append(
                                                    ") exceeded");
                                    msg = traceBuffer.toString();
                                }
                                if (Trace.traceSocketCreation)
                                    writeTrace(brm.getBundle(), msg, null);
                                // The socket is not recorded when the cap is hit, and the
                                // bundle-level check is not reached.
                                throw new IOException(msg);
                            }
                        }
                        sockets.put(socket, null);
                    }
                }
                // Bundle-specific socket limits are applied last, after the socket has been
                // counted toward the platform total.
                brm.checkSocketCreation(socket, host, port);
            }
        }
    }

    /**
     * Thread creation follows the same order as socket creation: trace, platform-wide cap, then
     * the bundle's own check.
     */
    public void checkThreadCreation(Thread thread, ThreadGroup tg) {
        // Let bundle activation threads bypass all security checks
        if (thread instanceof BundleActivatorThread)
            return;
        if (Trace.traceThreadCreation) {
            synchronized (traceBuffer) {
                traceBuffer.setLength(0);
                traceBuffer.append(Thread.currentThread()).append(
                        " creating Thread \"").append(thread.getName()).append(
                        "\" in ").append(tg);
                Trace.appendStackTrace(traceBuffer, 5, 6);
                writeTrace(traceBuffer.toString(), null);
            }
        }

        // Unlike the socket limit, exceeding the thread cap throws ResourceException rather than
        // IOException.
        if (isResourceManagementEnabled()) {
            BundleResourceManager brm = getCurrentBundleResourceManager();
            if (brm != null) {
                // Check platform resource limit
                int maxThreads = getIntegerProperty("com.ibm.osg.smf.resman.threads.max");
                if (maxThreads != -1) {
                    synchronized (threads) {
                        if (threads.size() >= maxThreads) {
                            gc();
                            if (threads.size() >= maxThreads) {
                                String msg;
                                synchronized (traceBuffer) {
                                    traceBuffer.setLength(0);
                                    traceBuffer.append(
                                            "Total number of threads (").append(
                                            maxThreads).append(") exceeded");
                                    msg = traceBuffer.toString();
                                }
                                if (Trace.traceThreadCreation)
                                    writeTrace(brm.getBundle(), msg, null);
                                throw new ResourceException(msg);
                            }
                        }
                        // The new thread is counted toward the platform total before the bundle
                        // check runs. It leaves the weak map once the Thread object is collected.
                        threads.put(thread, null);
                    }
                }
                // Delegate to bundle's resource manager
                brm.checkThreadCreation(thread, tg);
            }
        }
    }

    public void checkWrite(File f, long size) throws IOException {
        // Writes to the trace file itself are excluded from the trace, so writing a trace entry
        // does not produce another one.
        if (Trace.traceFileOutput
                && !f.getAbsolutePath().equals(Trace.traceFileName)) {
            synchronized (traceBuffer) {
                traceBuffer.setLength(0);
                traceBuffer.append("Writing ").append(size).append(" bytes to ")
                        .append(f);
                writeTrace(traceBuffer.toString(), null);
            }
        }
        // Only the bundle's manager checks file writes; there is no platform-wide file limit here.
        if (isResourceManagementEnabled()) {
            BundleResourceManager brm = getCurrentBundleResourceManager();
            if (brm != null)
                brm.checkWrite(f, size);
        }
    }

    public void checkWrite(InetAddress address, int port, byte[] data,
            int index, int length) throws IOException {
        if (Trace.traceSocketOutput)
            writeTrace("Writing to", address.toString(), port, new String(data,
                    index, length));
    }

    /**
     * An existing "Quarantine" space is reused, otherwise one is created with sizes 0 and 0. If
     * creation fails, the field keeps the invalid wrapper returned by the lookup.
     */
    private void createDeathRowMemorySpace() {
        // Look for an already created one
        deathRowMemorySpace = MemorySpaceWrapper
                .getMemorySpace("Quarantine");
        if (!deathRowMemorySpace.isValid())
            try {
                deathRowMemorySpace = MemorySpaceWrapper.createMemorySpace(
                        "Quarantine", 0, 0);
            } catch (MemorySpaceException e) {
                System.err.println("Cannot create death row memory space: "
                        + e);
            }
    }

    /**
     * The name defaults to "Base". An existing space of that name is reused. If creation fails,
     * the field keeps the invalid wrapper from the lookup.
     */
    private void createRemnantsMemorySpace() {
        String remnantsName = getProperty("com.ibm.osg.smf.resman.memoryspace.remnantsspace.name");
        if (remnantsName != null) {
            remnantsMemorySpace = MemorySpaceWrapper
                    .getMemorySpace(remnantsName);
            if (!remnantsMemorySpace.isValid()) {
                // Didn't find one, create a new one
                int oldSpaceSize = getIntegerProperty("com.ibm.osg.smf.resman.memoryspace.remnantsspace.oldspacesize");
                int newSpaceSize = getIntegerProperty("com.ibm.osg.smf.resman.memoryspace.remnantsspace.newspacesize");
                try {
                    remnantsMemorySpace = MemorySpaceWrapper
                            .createMemorySpace(remnantsName, newSpaceSize,
                                    oldSpaceSize);
                } catch (MemorySpaceException e) {
                    System.err
                            .println("Cannot create remnants memory space: "
                                    + e);
                }
            }
        }
    }

    /**
     * Slot 0 of the array is the default space, and slots 1..N are the created spaces. For
     * memoryspace.user=3 the array has length 4, and the loop builds User.1, User.2 and User.3,
     * unless memoryspace.user.name.N supplies a name.
     */
    private void createUserMemorySpaces() {
        int nbrOfMSCs = getIntegerProperty("com.ibm.osg.smf.resman.memoryspace.user");
        if (nbrOfMSCs <= 0)
            return;
        userMemorySpaces = new MemorySpaceWrapper[++nbrOfMSCs];
        // Get the default user msc
        int defMSC = getIntegerProperty("com.ibm.osg.smf.resman.memoryspace.user.default");
        for (int i = 1; i < nbrOfMSCs; i++) {
            // Construct the default name
            String nameSuffix = "." + String.valueOf(i);
            String defName = "User" + nameSuffix;
            // Look for a user specified name
            String userMSCName = getProperty("com.ibm.osg.smf.resman.memoryspace.user.name" + nameSuffix);
            if (userMSCName == null) //No, use the default name
                userMSCName = defName;
            // Check the memory space with userMSCName
            // does not already exist
            while (MemorySpaceWrapper.getMemorySpace(userMSCName).isValid()) {
                System.err.println(userMSCName
                        + " memory space already exists, "
                        + "default will be used instead:" + defName);
                userMSCName = defName;
                defName += nameSuffix;
            }
            // Create a memory space
            int oldSpaceSize = 128000;
            String osSizeStr = getProperty("com.ibm.osg.smf.resman.memoryspace.user.oldspacesize" + nameSuffix);
            if (osSizeStr != null)
                oldSpaceSize = new Integer(osSizeStr).intValue();
            int newSpaceSize = 128000;
            String nsSizeStr = getProperty("com.ibm.osg.smf.resman.memoryspace.user.newspacesize" + nameSuffix);
            if (nsSizeStr != null)
                newSpaceSize = new Integer(nsSizeStr).intValue();
            try {
                MemorySpaceWrapper msp = MemorySpaceWrapper.createMemorySpace(
                        userMSCName, newSpaceSize, oldSpaceSize);
                userMemorySpaces[i] = msp;
                // With user.default=2, slot 0 becomes the same object as slot 2. The default of 0
                // never matches a loop index. If creation fails, the slot stays null.
                if (i == defMSC) //Set the default one
                    userMemorySpaces[0] = msp;
            } catch (MemorySpaceException e) {
                System.err.println("Cannot create user memory space "
                        + userMSCName + ": " + e);
            }
        }
        // Slot 0 is never left null; it falls back to the base memory space when no default was
        // chosen or created.
        if (userMemorySpaces[0] == null)
            userMemorySpaces[0] = MemorySpaceWrapper.getBaseMemorySpace();
    }

    /**
     * Two full collections, then finalization, then a 100 ms pause give the weak maps a chance to
     * drop dead threads and sockets before a limit is rechecked.
     */
    void gc() {
        System.gc();
        System.gc();
        System.runFinalization();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Ignore
        }
    }

    /**
     * Get the bundle that is in the current thread's MemorySpace
     */
    Bundle getCurrentBundle() {
        BundleResourceManager bm = getCurrentBundleResourceManager();
        return bm != null ? bm.getBundle() : null;
    }

    /**
     * Get the bundle resource manager for the bundle in the current thread's
     * MemorySpace
     */
    BundleResourceManager getCurrentBundleResourceManager() {
        // Returns null unless the calling thread is in the Bundles group or one of its
        // descendants; parentOf is also true for the group itself.
        ThreadGroup frameworkTG = getThreadGroup();
        if (frameworkTG == null
                || !frameworkTG
                        .parentOf(Thread.currentThread().getThreadGroup()))
            return null;
        MemorySpaceWrapper msc = MemorySpaceWrapper.getCurrentMemorySpace();
        // The scan is linear over all managed bundles and compares memory spaces by reference, not
        // equals. The first match wins.
        for (Enumeration bundleManagers = bundles.elements(); bundleManagers
                .hasMoreElements();) {
            BundleResourceManager brm = (BundleResourceManager) bundleManagers
                    .nextElement();
            if ((MemorySpaceWrapper) brm.getMemorySpace() == msc)
                return brm;
        }
        return null;
    }

    File getBundleDataDir(Bundle bundle) {
        // An empty name asks the platform for the bundle's data directory itself.
        return platform == null ? null : platform.getDataFile(bundle, "");
    }

    MemorySpaceWrapper getDefaultUserMemorySpace() {
        return userMemorySpaces == null ? null : userMemorySpaces[0];
    }

    ThreadGroup getThreadGroup() {
        return threadgroup;
    }

    /**
     * Valid indexes run from 1 to the configured count; slot 0 is reached only through
     * getDefaultUserMemorySpace. With count 3, indexes 1 to 3 are accepted. A slot whose creation
     * failed returns null, and any index returns null when no user spaces were set up.
     */
    MemorySpaceWrapper getUserMemorySpace(int index) {
        if (userMemorySpaces == null)
            return null;
        if (index >= 1 && index < userMemorySpaces.length)
            return userMemorySpaces[index];
        throw new IllegalArgumentException(
                "User memory space id out of range");
    }

    /**
     * activeCount is only an estimate, so only the entries that enumerate actually filled are
     * counted. Bundle activator threads are subtracted.
     */
    private int getCurrentNumberOfThreadsIn(ThreadGroup tg) {
        Thread[] tarray = new Thread[tg.activeCount()];
        int size = tg.enumerate(tarray);
        int newSize = size;
        for (int i = 0; i < size; i++) {
            if (tarray[i] instanceof BundleActivatorThread)
                newSize--;
        }
        return newSize;
    }

    MemorySpaceWrapper getRemnantsMemorySpace() {
        return remnantsMemorySpace;
    }

    String getProperty(final String key) {
        // doPrivileged stops the permission check at this class's frames, so bundle code on the
        // stack does not itself need permission to read properties.
        return (String) AccessController.doPrivileged(new GetProperty(key));
    }
    String getProperty(final String key, String defaultValue) {
        return (String) AccessController.doPrivileged(new GetProperty(key,defaultValue));
    }

    int getIntegerProperty(String key) {
        // The keys given defaults in loadProperties are always present. An unset key passes null
        // to the Integer constructor, which throws NumberFormatException.
        return new Integer(getProperty(key)).intValue();
    }

    boolean isResourceManagementEnabled() {
        return isEnabled;
    }

    public com.ibm.pvc.resman.BundleResourceManager manage(Bundle bundle,
            Properties properties) {
        // If the bundle manager's constructor throws, null is returned and nothing is registered.
        // Managing the same bundle again replaces its earlier entry.
        try {
            BundleResourceManager brm = new BundleResourceManager(this, bundle,
                    properties);
            bundles.put(bundle, brm);
            return brm;
        } catch (Exception e) {
            return null;
        }
    }

    void removeMemorySpace(MemorySpaceWrapper msc) throws MemorySpaceException {
        // Only remove the memory space when user memory spaces are not in use
        int ums = getIntegerProperty("com.ibm.osg.smf.resman.memoryspace.user");
        // Any nonzero user-space count, negative included, makes this a no-op. Otherwise the space
        // is merged into the remnants space, and a failure propagates to the caller.
        if (ums != 0)
            return;

        MemorySpaceWrapper.removeMemorySpace(msc, getRemnantsMemorySpace());
    }

    void uncaughtException(Thread t, Throwable te) {
        // The bundle is looked up from the current thread. The memory space reported is the one
        // holding this manager object.
        Bundle b = getCurrentBundle();
        MemorySpace msc = MemorySpace.selectMemorySpaceOf(this);
        String msg;
        // Check if the uncaughtException was called because the thread died
        if (te instanceof ThreadDeath) {
            if (Trace.traceThreadCreation) {
                synchronized (traceBuffer) {
                    traceBuffer.setLength(0);
                    traceBuffer.append(t).append(" terminated in ").append(msc);
                    msg = traceBuffer.toString();
                    writeTrace(b, msg, null);
                }
            }
        } else {
            synchronized (traceBuffer) {
                traceBuffer.setLength(0);
                traceBuffer.append("Uncaught ").append(te).append(" in ").append(
                        t).append(" running in ").append(msc);
                msg = traceBuffer.toString();
            }
            if (Trace.traceThreadCreation) {
                writeTrace(b, msg, null);
                Trace.trace(te);
            }
            // Report the uncaught exception even if trace is disabled
            System.err.println(msg);
            te.printStackTrace(System.err);
        }
    }

    public void unmanage(Bundle bundle) {
        // After removal, getCurrentBundleResourceManager no longer finds this bundle, so its
        // threads bypass every limit.
        bundles.remove(bundle);
    }

    void writeTrace(String prefix, String host, int port, String data) {
        // Builds "prefix host:port". toString() copies the text before the nested writeTrace
        // clears the shared buffer. Re-entering the monitor in the same thread is allowed.
        synchronized (traceBuffer) {
            traceBuffer.setLength(0);
            traceBuffer.append(prefix).append(" ").append(host).append(":").append(
                    port);
            writeTrace(getCurrentBundle(), traceBuffer.toString(), data);
        }
    }

    void writeTrace(String msg1, String msg2) {
        writeTrace(getCurrentBundle(), msg1, msg2);
    }

    /**
     * The output is "bundle -- msg1", and when msg2 is present " (length):\r\n" plus msg2 follows.
     * For msg1 "Writing 5 bytes to a.txt" and msg2 "hello", the tail is " (5):\r\nhello". The
     * buffer itself goes to Trace while the lock is held.
     */
    void writeTrace(Bundle b, String msg1, String msg2) {
        synchronized (traceBuffer) {
            traceBuffer.setLength(0);
            if (b != null)
                traceBuffer.append(b).append(" -- ");
            traceBuffer.append(msg1);
            if (msg2 != null) {
                traceBuffer.append(" (").append(msg2.length()).append("):\r\n")
                        .append(msg2);
            }
            Trace.trace(traceBuffer);
        }
    }
}
