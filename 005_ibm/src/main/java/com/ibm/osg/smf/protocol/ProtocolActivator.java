package com.ibm.osg.smf.protocol;

import com.ibm.osg.smf.platform.Platform;

import org.osgi.framework.BundleContext;

/**
 * A URL stream handler that needs the framework. SMFHandlerFactory starts it when it creates it.
 */
public interface ProtocolActivator {

    public void start(BundleContext context, Platform platform);

    public void stop(BundleContext context, Platform platform);
}
