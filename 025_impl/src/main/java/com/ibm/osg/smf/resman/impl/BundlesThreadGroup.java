/*
 * Thread group that hands every uncaught exception from its threads to the system resource manager
 * for handling.
 */
package com.ibm.osg.smf.resman.impl;

/*package*/class BundlesThreadGroup extends ThreadGroup {

    private SystemResourceManager resman;
    
    public BundlesThreadGroup(String name, SystemResourceManager resman) {
        super(name);
        this.resman = resman;
    }
    
    public void uncaughtException(Thread t, Throwable e) {
        resman.uncaughtException(t,e);
    }

}
