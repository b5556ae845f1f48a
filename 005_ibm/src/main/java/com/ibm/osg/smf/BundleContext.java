/*
 * Gives one started bundle its handle on the framework. Bundle creates it; start runs the bundle's
 * activator, or for the system bundle registers the framework's own services. stop reverses that,
 * and close then invalidates the context. Each public method first checks validity, directly or
 * through the array form of registerService. Most calls then go to the framework with this context
 * as the owner, so close can remove the listeners, registrations and service uses tied to it.
 */
package com.ibm.osg.smf;

import java.io.File;
import java.io.InputStream;
import java.util.Dictionary;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceListener;

/**
 * The context of a started bundle. Starting it runs the bundle's activator; for the system
 * bundle it registers the framework's own services (PackageAdmin, PermissionAdmin, StartLevel).
 * Closing it unregisters the bundle's services, releases the services it uses and removes its
 * listeners.
 */
public class BundleContext implements org.osgi.framework.BundleContext {
    protected Bundle bundle;

    protected Framework framework;

    /**
     * True from construction until close and never set back. A bundle started again gets a new
     * context from Bundle.resume.
     */
    protected boolean valid;

    /**
     * Kept from a successful start until stop, so stop calls the same instance that was started.
     */
    protected BundleActivator activator;

    /** The framework's own services, registered by the system bundle's context. */
    protected org.osgi.framework.ServiceRegistration[] frameworkServices;

    protected BundleContext(Bundle bundle) {
	this.bundle = bundle;
	this.framework = bundle.framework;
	valid = true;
    }

    /**
     * Calls the bundle activator's start method.
     */
    protected void start() throws BundleException {
	// The system bundle skips the activator lookup. Its three registrations are kept so that stop
	// can unregister them.
	if (bundle == framework.systemBundle) {
	    frameworkServices = new org.osgi.framework.ServiceRegistration[] {
		registerService(Constants.SMF_PACKAGEADMIN_NAME, framework.packageAdmin, null),
		registerService(Constants.SMF_PERMISSIONADMIN_NAME, framework.permissionAdmin, null),
		registerService(Constants.SMF_STARTLEVEL_NAME, framework.startLevel, null) };
	    return;
	}
	String name = bundle.manifest.BundleActivator;
	// A bundle without an activator name starts with nothing to call.
	if (name == null)
	    return;
	try {
	    // Bundle.loadClass resolves the bundle first if it is unresolved. newInstance needs a
	    // public no-argument constructor.
	    Class clazz = bundle.loadClass(name);
	    activator = (BundleActivator) clazz.newInstance();
	    // When the resource manager took the bundle on, it runs the activator's start; otherwise
	    // start runs directly on this thread.
	    if (bundle.resources != null)
		bundle.resources.startBundleActivator(activator, this);
	    else
		activator.start(this);
	} catch (Throwable t) {
	    // Any Throwable, such as a missing class, a failed cast or an error from start, clears the
	    // activator and is wrapped with the activator's name. Bundle.resume then closes this
	    // context and puts the bundle back to RESOLVED.
	    activator = null;
	    throw new BundleException(Msg.formatter.getString("BUNDLE_ACTIVATOR_EXCEPTION", name), t);
	}
    }

    /**
     * Calls the bundle activator's stop method.
     */
    protected void stop() throws BundleException {
	if (frameworkServices != null) {
	    for (int i = 0; i < frameworkServices.length; i++) {
		try {
		    // An IllegalStateException from a registration that is already gone is ignored, so the
		    // remaining ones are still unregistered.
		    frameworkServices[i].unregister();
		} catch (IllegalStateException e) {
		    // already gone
		}
	    }
	    frameworkServices = null;
	}
	BundleActivator a = activator;
	// Cleared before calling stop, so a later stop on this context finds no activator to call
	// again.
	activator = null;
	if (a != null) {
	    try {
		if (bundle.resources != null)
		    bundle.resources.stopBundleActivator(a, this);
		else
		    a.stop(this);
	    } catch (Throwable t) {
		// Bundle.suspend catches this, still closes the context and publishes STOPPED, then
		// rethrows it.
		throw new BundleException(Msg.formatter.getString("BUNDLE_ACTIVATOR_EXCEPTION", a.getClass().getName()), t);
	    }
	}
    }

    /**
     * Invalidates the context: its listeners go, its services are unregistered and the services
     * it uses are released.
     */
    protected void close() {
	// Cleared first, so any call made through this context during the teardown below is refused.
	valid = false;
	framework.removeListeners(this);
	framework.unregisterServices(this);
	framework.releaseServices(this);
    }

    protected void checkValid() {
	if (!valid)
	    throw new IllegalStateException(Msg.formatter.getString("BUNDLE_CONTEXT_INVALID_EXCEPTION"));
    }

    public String getProperty(String key) {
	checkValid();
	return framework.getProperty(key);
    }

    public org.osgi.framework.Bundle getBundle() {
	checkValid();
	return bundle;
    }

    public org.osgi.framework.Bundle installBundle(String location) throws BundleException {
	checkValid();
	return framework.installBundle(location, null);
    }

    public org.osgi.framework.Bundle installBundle(String location, InputStream in) throws BundleException {
	checkValid();
	return framework.installBundle(location, in);
    }

    public org.osgi.framework.Bundle getBundle(long id) {
	checkValid();
	return framework.getBundle(id);
    }

    public org.osgi.framework.Bundle[] getBundles() {
	checkValid();
	return framework.getBundles();
    }

    public void addServiceListener(ServiceListener listener, String filter) throws InvalidSyntaxException {
	checkValid();
	// A null filter string adds the listener with no Filter. A malformed one throws
	// InvalidSyntaxException from the Filter constructor before anything is added.
	framework.addListener(framework.serviceListeners, this, listener, filter == null ? null : new Filter(filter));
    }

    public void addServiceListener(ServiceListener listener) {
	checkValid();
	framework.addListener(framework.serviceListeners, this, listener, null);
    }

    public void removeServiceListener(ServiceListener listener) {
	checkValid();
	framework.removeListener(framework.serviceListeners, this, listener);
    }

    public void addBundleListener(BundleListener listener) {
	checkValid();
	framework.addListener(framework.bundleListeners, this, listener, null);
    }

    public void removeBundleListener(BundleListener listener) {
	checkValid();
	framework.removeListener(framework.bundleListeners, this, listener);
    }

    public void addFrameworkListener(FrameworkListener listener) {
	checkValid();
	framework.addListener(framework.frameworkListeners, this, listener, null);
    }

    public void removeFrameworkListener(FrameworkListener listener) {
	checkValid();
	framework.removeListener(framework.frameworkListeners, this, listener);
    }

    public org.osgi.framework.ServiceRegistration registerService(String[] clazzes, Object service, Dictionary properties) {
	checkValid();
	return framework.registerService(this, clazzes, service, properties);
    }

    public org.osgi.framework.ServiceRegistration registerService(String clazz, Object service, Dictionary properties) {
	// The single class name is wrapped in a one-element array; the validity check happens in that
	// overload.
	return registerService(new String[] { clazz }, service, properties);
    }

    public org.osgi.framework.ServiceReference[] getServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
	checkValid();
	return framework.getServiceReferences(clazz, filter);
    }

    public org.osgi.framework.ServiceReference[] getAllServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
	checkValid();
	// Makes the same framework call as getServiceReferences, so both return the same references.
	return framework.getServiceReferences(clazz, filter);
    }

    public org.osgi.framework.ServiceReference getServiceReference(String clazz) {
	checkValid();
	return framework.getServiceReference(clazz);
    }

    public Object getService(org.osgi.framework.ServiceReference reference) {
	checkValid();
	// The reference must be this framework's ServiceReference; its registration hands out the
	// service to this context.
	return ((ServiceReference) reference).registration.getService(this);
    }

    public boolean ungetService(org.osgi.framework.ServiceReference reference) {
	checkValid();
	return ((ServiceReference) reference).registration.ungetService(this);
    }

    public File getDataFile(String name) {
	checkValid();
	return framework.platform.getDataFile(bundle, name);
    }

    public org.osgi.framework.Filter createFilter(String filter) throws InvalidSyntaxException {
	checkValid();
	// The filter string is parsed at once, so a syntax error is thrown here rather than at first
	// use.
	return new Filter(filter);
    }
}
