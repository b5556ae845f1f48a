/*
 * Enforces one bundle's resource limits and runs its activator. Thread and socket counts are kept
 * in weak maps filled by checkThreadCreation and checkSocketCreation, while file count and disk
 * quota are computed by scanning the bundle data directory in checkWrite. Each limit comes from
 * getResourceLimit, where -1 means no limit. When resource management is enabled the bundle gets
 * its own or a shared user memory space, activator start and stop run on a BundleActivatorThread
 * under a timeout, and stopping kills tracked threads and closes tracked sockets; close does the
 * same, then releases the memory space and detaches from the system manager.
 */
package com.ibm.osg.smf.resman.impl;

import com.ibm.oti.vm.MemorySpaceException;
import com.ibm.pvc.resman.MemorySpaceReference;
import com.ibm.pvc.resman.ResourceException;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.Properties;
import java.util.WeakHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class BundleResourceManager implements com.ibm.pvc.resman.BundleResourceManager, ResmanConstants {

    private Bundle                bundle;

    private SystemResourceManager resman;

    /**
     * Supplies the per-bundle keys read here (Files, Sockets, Threads, Quota, NewSpaceSize,
     * OldSpaceSize, UserMemorySpace), each parsed as an integer string.
     */
    private Properties            resourceRequirements;

    /** the memory space allocated to this bundle (null if there isn't one yet) */
    private MemorySpaceWrapper    memorySpace;

    /** monitors threads created by the bundle and implements the thread limit */
    private WeakHashMap           threads;

    /** used to implement the maximum connections limit */
    private WeakHashMap           sockets;

    /**
     * An arbitrary object used to implement the maximum files and directories limit.
     */
    private Object                files = new Object();

    /**
     * Root of the file-count and quota scans; when null, checkWrite performs neither check.
     */
    private File                  dataDir;

    /**
     * used to implement the quota limit; {@link #lastFileChecked} remembers the file name from the last
     * {@link BundleResourceManager#checkWrite(File, long)} call
     */
    private long                  currentQuota;

    /**
     * Absolute path of the last file passed to checkQuota; a repeat write to the same path adds to
     * currentQuota instead of rescanning the directory.
     */
    private String                lastFileChecked;

    /**
     * Create a new bundle resource manager for the specified bundle and resource requirements.
     * 
     * @param resman the system resource manager
     * @param bundle the bundle
     * @param resourceRequirements the resource requirements
     * @throws BundleException if the bundle's memory space cannot be set up
     */
    BundleResourceManager(SystemResourceManager resman, Bundle bundle, Properties resourceRequirements) throws BundleException {
        this.resman = resman;
        this.bundle = bundle;
        this.resourceRequirements = resourceRequirements;
        initialize();
    }



    /**
     * Initialize the bundle resource manager.
     * 
     * @throws BundleException if the bundle's memory space cannot be set up
     */
    private void initialize() throws BundleException {
        // With management disabled no memory space is set up and memorySpace stays null.
        if (resman.isResourceManagementEnabled()) {
            if (this.memorySpace != null) {
                throw new BundleException("MemorySpace already created for " + getBundle());
            }
            // A positive user property makes the bundle share a numbered user memory space instead
            // of getting its own.
            if (resman.getIntegerProperty("com.ibm.osg.smf.resman.memoryspace.user") > 0) {
                assignUserMemorySpace();
            } else {
                createMemorySpace();
            }
        }
        this.threads = new WeakHashMap();
        this.sockets = new WeakHashMap();
        this.dataDir = resman.getBundleDataDir(bundle);
        // Starts non-null so checkQuota can call equals on it before any file has been checked.
        this.lastFileChecked = "";
    }



    /**
     * Assign a user memory space to a bundle. The user memory space identifier is specified using the resource requirements of
     * the bundle.
     */
    private void assignUserMemorySpace() {
        int user = getUserMemorySpace();
        this.memorySpace = resman.getUserMemorySpace(user);
        // An id with no registered user space falls back to the default user space.
        if (this.memorySpace == null) {
            this.memorySpace = resman.getDefaultUserMemorySpace();
        }
    }



    /*
     * Registers a socket created by the bundle and enforces the bundle's socket limit.
     */
    void checkSocketCreation(Socket socket, String host, int port) throws IOException {
        // With a limit of -1 nothing is checked or recorded, so closeSockets only sees sockets
        // registered while a limit applied.
        int max = getMaxNumberOfSockets();
        if (max != -1) {
            synchronized (this.sockets) {
                if (this.sockets.size() >= max) {
                    // At the limit, resman.gc() is called and the size read again, so entries the
                    // weak map has dropped in between no longer count before the socket is
                    // refused.
                    this.resman.gc();
                    if (this.sockets.size() >= max) {
                        String message = new StringBuffer(80).append(this.bundle).append("'s number of sockets (").append(max).append(") reached").toString();
                        if (Trace.traceSocketCreation) {
                            this.resman.writeTrace(this.bundle, message, null);
                        }
                        throw new IOException(message);
                    }
                }
                // Only the keys matter; the map acts as a weak set, so a socket that becomes
                // unreachable stops counting toward the limit.
                this.sockets.put(socket, null);
            }
        }
    }



    void checkThreadCreation(Thread thread, ThreadGroup threadGroup) {
        // Activator threads started by callBundleActivator are neither counted nor tracked, so a
        // bundle at its thread limit can still be started or stopped.
        if (thread instanceof BundleActivatorThread) {
            return;
        }
        int max = getMaxNumberOfThreads();
        if (max != -1) {
            synchronized (this.threads) {
                // Same gc-and-recheck as for sockets; a refusal is reported with the unchecked
                // ResourceException instead of an IOException.
                if (this.threads.size() >= max) {
                    this.resman.gc();
                    if (this.threads.size() >= max) {
                        String message = new StringBuffer(80).append(this.bundle).append("'s number of threads (").append(max).append(") reached").toString();
                        if (Trace.traceThreadCreation) {
                            this.resman.writeTrace(this.bundle, message, null);
                        }
                        throw new ResourceException(message);
                    }
                }
                this.threads.put(thread, null);
            }
        }
    }



    void checkWrite(File file, long newBytes) throws IOException {
        // dataDir can be null if the bundle's data directory couldn't be obtained
        if (this.dataDir != null) {
            // The file count is checked before the quota; either may throw and stop the write.
            checkNumberOfFiles();
            checkQuota(file, newBytes);
        }
    }



    private void checkNumberOfFiles() throws IOException {
        int max = getMaxNumberOfFiles();
        if (max != -1) {
            synchronized (this.files) {
                // Counts every file and directory below dataDir on each call, under the files lock
                // shared with checkQuota.
                int files = getCurrentNumberOfFiles();
                // Only a count strictly above max fails, e.g. max 100 passes with 100 entries and
                // fails with 101.
                if (files > max) {
                    String message = new StringBuffer(80).append(this.bundle).append("'s number of files and directories (").append(files).append(") exceeds limit of ").append(max).toString();
                    if (Trace.traceFileOutput) {
                        this.resman.writeTrace(this.bundle, message, null);
                    }
                    throw new IOException(message);
                }
            }
        }
    }



    private void checkQuota(File file, long newBytes) throws IOException {
        int max = getQuota();
        if (max != -1) {
            synchronized (this.files) {
                String fileName = file.getAbsolutePath();
                // Example: dataDir holds 500 bytes, so writing 100 to a.txt rescans and gives 600;
                // writing 50 more to a.txt gives 650 without a scan; a write of 10 to b.txt
                // rescans the disk and adds 10.
                if (!this.lastFileChecked.equals(fileName)) {
                    this.lastFileChecked = fileName;
                    this.currentQuota = getCurrentQuota(this.dataDir) + newBytes;
                } else {
                    this.currentQuota = this.currentQuota + newBytes;
                }
                if (this.currentQuota > max) {
                    String message = new StringBuffer(80).append(this.bundle).append("'s maximum size of all files (").append(this.currentQuota).append(") exceeds limit of ").append(max).toString();
                    if (Trace.traceFileOutput) {
                        this.resman.writeTrace(this.bundle, message, null);
                    }
                    throw new IOException(message);
                }
            }
        }
    }



    /**
     * Close the bundle resource manager.
     * <p>
     * This method closes the bundle resource manager, essentially cleaning up resources owned by the bundle.
     * </p>
     */
    public void close() {
        killThreads(); // before threads is set to null
        this.threads = null;
        closeSockets(); // before sockets is set to null
        this.sockets = null;

        // resman is nulled at the end, so a second close skips memory space removal and unmanage.
        if (this.resman != null) {
            if (this.memorySpace != null) {
                try {
                    // On MemorySpaceException the field keeps its value, so the space is still
                    // reachable through getMemorySpace.
                    resman.removeMemorySpace(this.memorySpace);
                    this.memorySpace = null;
                } catch (MemorySpaceException e) {
                    System.err.println("Error removing bundle's memory space");
                    this.memorySpace.listReferences(3);
                }
            }
            if (this.bundle != null) {
                this.resman.unmanage(bundle);
                this.bundle = null;
            }
            this.resman = null;
        }
    }



    /**
     * Create a memory space based on the memory space identifier of the bundle and the resource requirements.
     * <p>
     * If a memory space with the bundle's memory space id already exists then some letters will be added to the memory space id
     * to make it unique.
     * </p>
     * 
     * @throws BundleException if the memory space cannot be created
     */
    private void createMemorySpace() throws BundleException {
        String prefix = "Bundle-" + getBundle().getBundleId();
        String msid = prefix;
        // Tries Bundle-<id>, then Bundle-<id>a, Bundle-<id>b and so on until an id has no valid
        // memory space; e.g. bundle 7 with Bundle-7 in use gets Bundle-7a, since c++ appends the
        // old letter and then advances.
        for (char c = 'a'; MemorySpaceWrapper.getMemorySpace(msid).isValid(); msid = prefix.concat(String.valueOf(c++))) {
            ;
        }
        try {
            // New and old space sizes come from properties, optionally overridden by the bundle's
            // requirements.
            this.memorySpace = MemorySpaceWrapper.createMemorySpace(msid, getNewSpaceSize(), getOldSpaceSize());
        } catch (MemorySpaceException e) {
            throw new BundleException("Cannot create memory space for " + getBundle(), e);
        }
    }



    /**
     * Returns the bundle that corresponds to this bundle resource manager.
     * 
     * @return the bundle that corresponds to this bundle resource manager
     */
    public Bundle getBundle() {
        return this.bundle;
    }



    private int getCurrentNumberOfFiles() {
        // dataDir can be null if the bundle's data directory couldn't be obtained
        return this.dataDir == null ? 0 : getCurrentNumberOfFiles(this.dataDir);
    }



    /**
     * Each entry counts once and directories add their contents recursively, e.g. a file x plus a
     * directory y holding z gives 3.
     */
    private int getCurrentNumberOfFiles(File dir) {
        int files = 0;
        String[] names = dir.list();
        for (int i = 0; i < names.length; i++) {
            ++files;
            File file = new File(dir, names[i]);
            if (file.isDirectory()) {
                files += getCurrentNumberOfFiles(file);
            }
        }
        return files;
    }



    private int getCurrentQuota(File dir) {
        long quota = 0;
        String[] names = dir.list();
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            if (file.isDirectory()) {
                quota += getCurrentQuota(file);
            } else {
                quota += file.length();
            }
        }
        // Sizes are summed as long and capped at Integer.MAX_VALUE so the int result does not
        // wrap; nested calls are capped the same way before being added.
        return (int) Math.min(quota, Integer.MAX_VALUE);
    }



    private int getMaxNumberOfFiles() {
        return getResourceLimit("com.ibm.osg.smf.resman.files.bundle.max", "Files",
                "com.ibm.osg.smf.resman.files.bundle.max.default");
    }



    private int getMaxNumberOfSockets() {
        return getResourceLimit("com.ibm.osg.smf.resman.sockets.bundle.max", "Sockets",
                "com.ibm.osg.smf.resman.sockets.bundle.max.default");
    }



    private int getMaxNumberOfThreads() {
        return getResourceLimit("com.ibm.osg.smf.resman.threads.bundle.max", "Threads",
                "com.ibm.osg.smf.resman.threads.bundle.max.default");
    }



    private int getQuota() {
        return getResourceLimit("com.ibm.osg.smf.resman.files.bundle.quota", "Quota",
                "com.ibm.osg.smf.resman.files.bundle.quota.default");
    }



    /**
     * Order: the system property wins unless it is -1, then the bundle's requirement if it parses,
     * then the default property. E.g. system -1 and Threads=5 gives 5; Threads=abc is ignored and
     * the default is returned.
     */
    private int getResourceLimit(String resmanPropertyName, String resourceRequirementsPropertyName, String defaultPropertyName) {
        int number = this.resman.getIntegerProperty(resmanPropertyName);
        if (number != -1) {
            return number;
        }
        String value = (String) getResourceRequirements().get(resourceRequirementsPropertyName);
        try {
            if (value != null) {
                return new Integer(value).intValue();
            }
        } catch (NumberFormatException e) {
        }
        return this.resman.getIntegerProperty(defaultPropertyName);
    }

    public MemorySpaceReference getMemorySpace() {
        return this.memorySpace;
    }

    private int getNewSpaceSize() {
        int result = this.resman.getIntegerProperty("com.ibm.osg.smf.resman.memoryspace.default.newspacesize");

        // Unless enforced is true, a parseable NewSpaceSize requirement replaces the default; a
        // missing or non-numeric value is swallowed and the default kept.
        String enforced = resman.getProperty("com.ibm.osg.smf.resman.memoryspace.default.enforced", "false");
        if (!enforced.equalsIgnoreCase("true")) {  
            try {
                result = (new Integer((String) getResourceRequirements().get("NewSpaceSize"))).intValue();
            } catch (Exception e) {
            }
        }
        return result;
    }



    private int getOldSpaceSize() {
        int result = this.resman.getIntegerProperty("com.ibm.osg.smf.resman.memoryspace.default.oldspacesize");

        String enforced = resman.getProperty("com.ibm.osg.smf.resman.memoryspace.default.enforced", "false");
        // Same override rule as getNewSpaceSize, using the OldSpaceSize requirement.
        if (!enforced.equalsIgnoreCase("true")) {
            try {
                result = (new Integer((String) getResourceRequirements().get("OldSpaceSize"))).intValue();
            } catch (Exception e) {
            }
        }
        return result;
    }



    /**
     * Returns the resource requirement dictionary.
     * 
     * @return the resource requirement dictionary
     */
    public Dictionary getResourceRequirements() {
        return this.resourceRequirements;
    }



    private int getUserMemorySpace() {
        try {
            // A missing value or one that is not a number string throws, and the user default
            // property is used instead.
            return new Integer((String) getResourceRequirements().get("UserMemorySpace")).intValue();
        } catch (Exception e) {
            return this.resman.getIntegerProperty("com.ibm.osg.smf.resman.memoryspace.user.default");
        }
    }



    /**
     * A null activator is ignored. With management enabled, start runs on a separate thread with
     * the start timeout and priority properties; otherwise it runs on the caller's thread with the
     * current memory space swapped in and restored in finally even if start throws.
     */
    public void startBundleActivator(BundleActivator ba, BundleContext bc) throws Exception {
        if (ba != null) {
            if (resman.isResourceManagementEnabled()) {
                int action = BundleActivatorThread.START;
                int timeout = this.resman.getIntegerProperty("com.ibm.osg.smf.resman.threads.bundle.start.timeout");
                callBundleActivator(ba, bc, action, this.resman.getIntegerProperty("com.ibm.osg.smf.resman.threads.bundle.start.priority"), timeout);
            } else {
                MemorySpaceWrapper oldies = MemorySpaceWrapper.getCurrentMemorySpace();
                MemorySpaceWrapper.setCurrentMemorySpace(getMemorySpace());
                try {
                    ba.start(bc);
                } finally {
                    MemorySpaceWrapper.setCurrentMemorySpace(oldies);
                }
            }
        }
    }



    public void stopBundleActivator(BundleActivator ba, BundleContext bc) throws Exception {
        if (resman.isResourceManagementEnabled()) {
            if (ba != null) {
                int action = BundleActivatorThread.STOP;
                int timeout = this.resman.getIntegerProperty("com.ibm.osg.smf.resman.threads.bundle.stop.timeout");
                callBundleActivator(ba, bc, action, this.resman.getIntegerProperty("com.ibm.osg.smf.resman.threads.bundle.stop.priority"), timeout);
            }
        } else {
            if (ba != null) {
                MemorySpaceWrapper oldies = MemorySpaceWrapper.getCurrentMemorySpace();
                MemorySpaceWrapper.setCurrentMemorySpace(getMemorySpace());
                try {
                    ba.stop(bc);
                } finally {
                    MemorySpaceWrapper.setCurrentMemorySpace(oldies);
                }
            }
        }

        // After the activator has stopped, threads and sockets the bundle left behind are
        // interrupted and closed and both maps cleared, so a restart counts from zero.
        if (resman.isResourceManagementEnabled()) {
            killThreads();
            closeSockets();
        }
    }



    private void closeSockets() {
        if (this.sockets != null) {
            synchronized (this.sockets) {
                // Keys are copied to an array first, because garbage collection can remove weak
                // map entries while iterating over the live key set.
                Object sockets[] = this.sockets.keySet().toArray();
                for (int i = 0; i < sockets.length; i++) {
                    try {
                        ((Socket) sockets[i]).close();
                    } catch (IOException e) {
                        System.err.println("Error closing bundle's socket " + sockets[i]);
                    }
                }
                this.sockets.clear();
            }
        }
    }



    /**
     * Moves the thread into the death-row memory space, interrupts it and waits 100 ms once; a
     * thread that ignores the interrupt is left running and only traced.
     */
    private void killThread(Thread thread) {
        if (thread.isAlive()) {
            if (Trace.traceThreadCreation) {
                Trace.trace("Killing " + thread);
            }
            // move the thread into the death row memory space
            MemorySpaceWrapper.setCurrentMemorySpaceFor(this.resman.deathRowMemorySpace, thread);
            thread.interrupt();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status, which catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            if (Trace.traceThreadCreation && thread.isAlive()) {
                Trace.trace("Could not kill " + thread);
            }
        }
    }



    private void killThreads() {
        if (this.threads != null) {
            synchronized (this.threads) {
                Object threads[] = this.threads.keySet().toArray();
                for (int i = 0; i < threads.length; i++) {
                    killThread((Thread) threads[i]);
                }
                this.threads.clear();
            }
        }
    }



    /**
     * A timeout of 0 waits without limit; a positive timeout waits that many milliseconds. The
     * finally block then decides the outcome: a recorded exception is thrown first, otherwise a
     * thread still alive after a positive timeout is killed together with all tracked threads and
     * a timeout BundleException is thrown.
     */
    private void callBundleActivator(final BundleActivator ba, final BundleContext bc, final int action, final int priority, final int timeout) throws BundleException {
        final ThreadGroup tg = resman.getThreadGroup();
        // Created in a privileged block so the thread is built with this code's permissions rather
        // than those of the code calling start or stop.
        BundleActivatorThread t = (BundleActivatorThread) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new BundleActivatorThread(tg, ba, bc, action, priority, getMemorySpace());
            }
        });
        t.start();
        try {
            if (timeout == 0) {
                t.join();
            } else {
                t.join(timeout);
            }
        } catch (InterruptedException e) {
            // The finally block still runs after this throw, so a recorded exception or a timeout
            // takes precedence.
            Thread.currentThread().interrupt();
            throw new BundleException("Interrupted while waiting for " + t, e);
        } finally {
            Throwable exception =  t.getException();
            if ( exception != null ) {
                // BundleExceptions from the activator pass through unchanged; any other throwable
                // is wrapped with the thread in the message.
                if ( exception instanceof BundleException ) {
                    throw ( BundleException ) exception;
                } else {
                    throw new BundleException( "Exception in " + t, exception );
                }
            }
            // join returned while the thread is still alive, which with a positive timeout means
            // the wait ran out.
            if (timeout > 0 && t.isAlive()) {
                killThread(t);
                killThreads();
                throw new BundleException("Timeout in " + t);
            }
            
        }
    }

}
