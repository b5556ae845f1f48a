package com.ibm.osg.smf.protocol.smfbd;

import com.ibm.osg.smf.platform.Platform;
import com.ibm.osg.smf.protocol.ProtocolActivator;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.osgi.framework.BundleContext;

/**
 * The main handler for the bundle developer protocol
 */
public class Handler
	extends URLStreamHandler
	implements ProtocolActivator {
	// The context & platform that we are attached to
	protected BundleContext context;
	protected Platform platform;

	public  Handler() {
		super();
	}

	/**
	 * Kept so that connections opened later can be given them.
	 */
	public void start(BundleContext context,Platform platform) {
		this.context = context;
		this.platform = platform;
	}
	
	public void stop(BundleContext context,Platform platform) {
		this.context = context;
		this.platform = platform;
	}

	/*
	 * Called when a connection for this protocol is requested. The URLConnection
	 * object is given the context and platform from which all requests will be generated.
	 */
	protected URLConnection openConnection(URL url) throws IOException { 
		// Every connection gets the context and platform stored by the latest start or stop.
		// Before either call, both are null.
		return new BundleDeveloperURLConnection(url,context,platform);
	}
}
