/*
 * Runs one bundle activator's start or stop on a dedicated thread, with the thread's current
 * memory space set to the bundle's while the activator runs. Any throwable the activator raises is
 * stored rather than propagated, so the creator can start the thread, join it and read
 * getException afterwards.
 */
package com.ibm.osg.smf.resman.impl;

import com.ibm.pvc.resman.MemorySpaceAdapter;
import com.ibm.pvc.resman.MemorySpaceReference;
import com.ibm.pvc.resman.ResourceManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

class BundleActivatorThread extends Thread {

    BundleContext bc;
    BundleActivator ba;
    MemorySpaceReference ms;
    /**
     * Null unless start or stop threw; written by run and meant to be read after join.
     */
    Throwable exception;
    int action;

    static int START = 0;
    static int STOP  = 1;

    protected BundleActivatorThread(ThreadGroup tg, BundleActivator ba, BundleContext bc, int action, int priority, MemorySpaceReference ms) {
        super(tg, (action == START ? "Start " : "Stop ") + bc.getBundle());
        if (action != START && action != STOP) {
            throw new IllegalArgumentException("Unknown action: " + action);
        }
        this.action = action;
        this.bc = bc;
        this.ba = ba;
        this.ms = ms;
        // The requested priority is clamped to the group's maximum, e.g. a group maximum of 5 and
        // a request of 8 gives 5.
        int maxPriority = getThreadGroup().getMaxPriority();
        if (maxPriority < priority) {
            priority = maxPriority;
        }
        if (getPriority() != priority) {
            setPriority(priority);
        }
    }

    public Throwable getException() {
        return exception;
    }

    public void run() {
        if (Trace.traceThreadCreation) {
            Trace.trace(this + " STARTED");
        }
        MemorySpaceAdapter adapter = ResourceManager.getMemorySpaceAdapter();
        MemorySpaceReference currentMS = adapter.getCurrentMemorySpace();

        // assigned to bundle memory space
        adapter.setCurrentMemorySpace(ms);
        try {
            if (action == START) {
                ba.start(bc);
            } else if (action == STOP) {
                ba.stop(bc);
            }
            if (Trace.traceThreadCreation) {
                adapter.setCurrentMemorySpace(currentMS);
                Trace.trace(this + " FINISHED");
            }
        } catch (Throwable t) {
            exception = t;
            // ThreadDeath is recorded and then rethrown so the thread still terminates.
            if (t instanceof ThreadDeath) {
                throw (ThreadDeath) t;
            }
            if (Trace.traceThreadCreation) {
                adapter.setCurrentMemorySpace(currentMS);
                Trace.trace(this + " FAILED");
                Trace.trace(t);
            }
        } finally {
            // Dropping these references lets the activator, context and memory space be collected
            // even while this Thread object is still referenced.
            ba = null;
            bc = null;
            ms = null;
        }
    }

}
