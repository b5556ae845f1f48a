/*
 * Watches the OSGi registry for the HTTP service and the OSGi agent service, and sets the system
 * property "OSGiRuntimeStartComplete" to true once both are present and the agent servlet bundle
 * is active. start resets three flags and opens one tracker per interface. Both trackers use this
 * object as customizer, so every arrival goes through addingService, which updates the shared
 * flags. The interface names are resolved once, when the class is initialized.
 */
package com.ibm.osg.servlet.startcheck;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The main plugin class to be used in the desktop.
 */
public class StartChecker extends AbstractUIPlugin implements
		ServiceTrackerCustomizer {
	
	// The shared instance.
	private static StartChecker plugin;

	// Resource bundle.
	private ResourceBundle resourceBundle;

	ServiceTracker httpTracker = null;
	ServiceTracker agentTracker = null;
	private static String agentClass;
	private static String httpClass;
	private static BundleContext bundleContext;

	boolean agentServiceUp;
	boolean httpServiceUp;
	boolean bothServiceUp;

	static Class agentClassRef;
	static Class httpClassRef;

	// Resolves the names of the two tracked service interfaces.
	static {
		Class agentCls;
		// A missing class is rethrown as NoClassDefFoundError, so class initialization fails and
		// the plug-in cannot load without both interfaces on its class path.
		if ((agentCls = agentClassRef) == null) {
			try {
				agentCls = Class
						.forName("com.ibm.pvc.osgiagent.core.OSGiAgentService");

			} catch (ClassNotFoundException e) {
				throw new java.lang.NoClassDefFoundError(e.getMessage());
			}
			agentClassRef = agentCls;
		}
		agentClass = agentCls.getName();
		Class httpCls;
		if ((httpCls = httpClassRef) == null) {
			try {
				httpCls = Class.forName("org.osgi.service.http.HttpService");

			} catch (ClassNotFoundException e) {
				throw new java.lang.NoClassDefFoundError(e.getMessage());
			}
			httpClassRef = httpCls;
		}
		httpClass = httpCls.getName();
	}

	/**
	 * The constructor.
	 */
	public StartChecker() {
		plugin = this;
		try {
			resourceBundle = ResourceBundle
					.getBundle("com.ibm.osg.servlet.startcheck.StartCheckerResources");
		} catch (MissingResourceException x) {
			resourceBundle = null;
		}
	}

	/*
	 * Tracks the http service and the osgiagent service. When both are up,
	 * the property "OSGiRuntimeStartComplete" is set to true.
	 */
	public void start(BundleContext context) throws Exception {
		bundleContext = context;
		// Flags must be reset before the trackers open, because open calls addingService right
		// away for services that are already registered.
		bothServiceUp = false;
		agentServiceUp = false;
		httpServiceUp = false;
		super.start(context);
		httpTracker = new ServiceTracker(context, httpClass, this);
		agentTracker = new ServiceTracker(context, agentClass, this);
		httpTracker.open();
		agentTracker.open();
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static StartChecker getDefault() {
		return plugin;
	}

	/**
	 * Returns the string from the plugin's resource bundle, or 'key' if not
	 * found.
	 */
	public static String getResourceString(String key) {
		ResourceBundle bundle = StartChecker.getDefault().getResourceBundle();
		try {
			// Falls back to the key itself, both when no bundle loaded in the constructor and when
			// the key is absent.
			return (bundle != null) ? bundle.getString(key) : key;
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Returns the plugin's resource bundle,
	 */
	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	/**
	 * Synchronized because both trackers call in here and share the three flags. Arrival order
	 * does not matter: if HTTP arrives first, it sets httpServiceUp, then the agent sets
	 * agentServiceUp, sees HTTP up and sets bothServiceUp.
	 */
	public synchronized Object addingService(ServiceReference reference) {
		Object tracked = null;
		String[] objectClasses = (String[]) reference
				.getProperty(Constants.OBJECTCLASS);
		int count = objectClasses.length;
		for (int i = 0; i < count; i++) {
			if (objectClasses[i].equals(agentClass)) {
				agentServiceUp = true;
				if (httpServiceUp) {
					bothServiceUp = true;
				}
			} else if (objectClasses[i].equals(httpClass)) {
				httpServiceUp = true;
				if (agentServiceUp) {
					bothServiceUp = true;
				}
			}
		}
		if (bothServiceUp) {
			Bundle bundle = Platform.getBundle("com.ibm.osg.servlet.osgiagentservlet");
			// If the servlet bundle is not yet active, the property stays unset, and only a later
			// service arrival checks again.
			if(bundle != null && bundle.getState() == Bundle.ACTIVE){
				System.setProperty("OSGiRuntimeStartComplete","true");
			}
		}
		// Returns null, so the tracker does not keep the service.
		return tracked;
	}

	/**
	 * Changes to service properties leave the flags as they are.
	 */
	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		bundleContext.ungetService(reference);

	}
}
