package com.ibm.osg.smf;

import com.ibm.osg.smf.platform.BundleEntry;
import com.ibm.osg.smf.platform.BundleFile;
import com.ibm.osg.smf.platform.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Locale;
import java.util.Vector;

import org.osgi.framework.AdminPermission;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.SynchronousBundleListener;

/**
 * The framework: the installed bundles (the system bundle first), the service registry, the
 * listeners and the delivery of events. Service events and synchronous bundle listeners are
 * called on the publishing thread; the other bundle and framework events are delivered in order
 * by the "SMF Event Dispatcher" thread.
 */
public class Framework {
    protected Platform platform;

    protected SystemBundle systemBundle;

    protected PackageAdmin packageAdmin;

    protected PermissionAdmin permissionAdmin;

    /** Manages the resources of the bundles it starts, when the launcher set one. */
    protected com.ibm.pvc.resman.ResourceManager resourceManager;

    protected StartLevel startLevel;

    /** All bundles, the system bundle included. Also the lock of the bundle table. */
    protected Vector bundles;

    /** The registered services (ServiceRegistration). */
    protected Vector services;

    protected long nextServiceId;

    /** Listener entries (Object[] {context, listener, filter}). */
    protected Vector serviceListeners;

    protected Vector bundleListeners;

    protected Vector frameworkListeners;

    protected boolean active;

    /** Events waiting for the dispatcher: Object[] {listener entries, event}. */
    protected Vector eventQueue;

    protected Thread eventThread;

    protected boolean closed;

    /** The frameworks of this VM, used to find the entries of bundle: URLs read from text. */
    protected static Vector frameworks = new Vector(2);

    public Framework(Platform platform) {
	this.platform = platform;
	initializeProperties();
	bundles = new Vector(10, 10);
	services = new Vector(20, 10);
	nextServiceId = 1;
	serviceListeners = new Vector();
	bundleListeners = new Vector();
	frameworkListeners = new Vector();
	eventQueue = new Vector();
	packageAdmin = new PackageAdmin(this);
	InputStream in = Framework.class.getResourceAsStream(Constants.SMF_SYSTEMBUNDLE_MANIFEST);
	try {
	    systemBundle = new SystemBundle(new BundleManifest(in), this);
	} catch (BundleException e) {
	    throw new IllegalStateException(e.toString());
	}
	permissionAdmin = new PermissionAdmin(this);
	startLevel = new StartLevel(this);
	bundles.addElement(systemBundle);
	long[] ids = platform.getBundleIds();
	for (int i = 0; i < ids.length; i++) {
	    try {
		bundles.addElement(createBundle(ids[i], platform.getLocation(ids[i])));
	    } catch (BundleException e) {
		publishFrameworkEvent(FrameworkEvent.ERROR, systemBundle, e);
	    }
	}
	eventThread = createThread(new Runnable() {
	    public void run() {
		dispatchEvents();
	    }
	}, "SMF Event Dispatcher");
	eventThread.start();
	frameworks.addElement(this);
    }

    /**
     * Points org.osgi.framework.FrameworkUtil at this package and adds the framework's URL
     * handlers (bundle:) to the VM's handler packages.
     */
    protected void initializeProperties() {
	if (System.getProperty("org.osgi.vendor.framework") == null)
	    System.setProperty("org.osgi.vendor.framework", "com.ibm.osg.smf");
	String pkgs = System.getProperty("java.protocol.handler.pkgs");
	if (pkgs == null)
	    System.setProperty("java.protocol.handler.pkgs", "com.ibm.osg.smf.protocol");
	else if (pkgs.indexOf("com.ibm.osg.smf.protocol") == -1)
	    System.setProperty("java.protocol.handler.pkgs", pkgs + "|com.ibm.osg.smf.protocol");
    }

    /**
     * Returns a framework property: the platform's value, or the framework's default.
     */
    protected String getProperty(String key) {
	String value = platform.getProperty(key);
	if (value != null)
	    return value;
	if (key.equals(Constants.FRAMEWORK_VERSION))
	    return Constants.SMF_FRAMEWORK_VERSION;
	if (key.equals(Constants.FRAMEWORK_VENDOR))
	    return Constants.SMF_FRAMEWORK_VENDOR;
	if (key.equals(Constants.SMF_VERSION_KEY))
	    return Constants.SMF_VERSION;
	if (key.equals(Constants.FRAMEWORK_LANGUAGE))
	    return Locale.getDefault().getLanguage();
	if (key.equals(Constants.FRAMEWORK_OS_NAME))
	    return System.getProperty(Constants.JVM_OS_NAME);
	if (key.equals(Constants.FRAMEWORK_OS_VERSION))
	    return System.getProperty(Constants.JVM_OS_VERSION);
	if (key.equals(Constants.FRAMEWORK_PROCESSOR))
	    return System.getProperty(Constants.JVM_OS_ARCH);
	return null;
    }

    /**
     * Starts the framework: loads the bundles and starts the persistently started ones.
     */
    protected synchronized void launch() {
	if (active || closed)
	    return;
	active = true;
	try {
	    systemBundle.resume();
	} catch (BundleException e) {
	    publishFrameworkEvent(FrameworkEvent.ERROR, systemBundle, e);
	}
    }

    /**
     * Stops the framework: stops and unloads every bundle. The bundles stay installed.
     */
    protected synchronized void shutdown() {
	if (!active)
	    return;
	try {
	    systemBundle.suspend();
	} catch (BundleException e) {
	    publishFrameworkEvent(FrameworkEvent.ERROR, systemBundle, e);
	}
	active = false;
    }

    protected boolean isActive() {
	return active;
    }

    /**
     * Shuts down and releases the framework; it cannot be launched again.
     */
    protected void close() {
	if (closed)
	    return;
	shutdown();
	synchronized (bundles) {
	    for (int i = 0; i < bundles.size(); i++)
		((Bundle) bundles.elementAt(i)).close();
	}
	synchronized (eventQueue) {
	    closed = true;
	    eventQueue.notifyAll();
	}
	frameworks.removeElement(this);
    }

    protected void checkAdminPermission() {
	SecurityManager sm = System.getSecurityManager();
	if (sm != null)
	    sm.checkPermission(new AdminPermission());
    }

    protected Thread createThread(Runnable target, String name) {
	return new Thread(target, name);
    }

    // Bundles

    protected Bundle createBundle(long id, String location) throws BundleException {
	BundleFile file = platform.getBundleFile(id);
	return new Bundle(id, file, null, new BundleManifest(file), location, this);
    }

    /**
     * Installs a bundle from the stream, or from the location when the stream is null. A bundle
     * already installed from the location is returned as it is.
     */
    protected Bundle installBundle(String location, InputStream in) throws BundleException {
	checkAdminPermission();
	Bundle bundle;
	synchronized (bundles) {
	    bundle = getBundle(location);
	    if (bundle != null) {
		if (in != null) {
		    try {
			in.close();
		    } catch (IOException e) {
			// ignore
		    }
		}
		return bundle;
	    }
	    long id = platform.installBundle(location, in);
	    try {
		bundle = createBundle(id, location);
		if (active)
		    bundle.load();
	    } catch (BundleException e) {
		platform.uninstallBundle(id);
		platform.compactStorage();
		throw e;
	    }
	    bundles.addElement(bundle);
	    startLevel.installed(bundle);
	}
	publishBundleEvent(BundleEvent.INSTALLED, bundle);
	return bundle;
    }

    protected Bundle getBundle(long id) {
	synchronized (bundles) {
	    for (int i = 0; i < bundles.size(); i++) {
		Bundle bundle = (Bundle) bundles.elementAt(i);
		if (bundle.id == id)
		    return bundle;
	    }
	}
	return null;
    }

    protected Bundle getBundle(String location) {
	synchronized (bundles) {
	    for (int i = 0; i < bundles.size(); i++) {
		Bundle bundle = (Bundle) bundles.elementAt(i);
		if (location.equals(bundle.location))
		    return bundle;
	    }
	}
	return null;
    }

    protected org.osgi.framework.Bundle[] getBundles() {
	synchronized (bundles) {
	    org.osgi.framework.Bundle[] result = new org.osgi.framework.Bundle[bundles.size()];
	    bundles.copyInto(result);
	    return result;
	}
    }

    /**
     * Stops an active bundle without changing its persistent status. The system bundle is left
     * alone.
     *
     * @param lockStateChange if true, the bundle's state change stays held; the caller completes
     * it.
     * @return true if the bundle was stopped.
     */
    protected boolean suspendBundle(Bundle bundle, boolean lockStateChange) {
	// A bundle still starting in another thread is waited for (beginStateChange), then stopped.
	if (bundle == systemBundle || (!bundle.isActive() && bundle.state != Bundle.STARTING))
	    return false;
	try {
	    bundle.beginStateChange();
	} catch (BundleException e) {
	    publishFrameworkEvent(FrameworkEvent.ERROR, bundle, e);
	    return false;
	}
	try {
	    bundle.suspend();
	} catch (BundleException e) {
	    publishFrameworkEvent(FrameworkEvent.ERROR, bundle, e);
	} finally {
	    if (!lockStateChange)
		bundle.completeStateChange();
	}
	// false for a bundle still starting in this very thread, which suspend leaves as it is
	return bundle.state == Bundle.RESOLVED;
    }

    /**
     * Starts the bundle if its persistent status says it is started. The system bundle and
     * active bundles are left alone.
     */
    protected void resumeBundle(Bundle bundle) {
	if (bundle == systemBundle || bundle.isActive() || bundle.state == Bundle.UNINSTALLED)
	    return;
	try {
	    if ((platform.getStatus(bundle) & Constants.BUNDLE_STARTED) == 0)
		return;
	    bundle.beginStateChange();
	    try {
		bundle.resume();
	    } finally {
		bundle.completeStateChange();
	    }
	} catch (BundleException e) {
	    publishFrameworkEvent(FrameworkEvent.ERROR, bundle, e);
	}
    }

    // Services

    protected ServiceRegistration registerService(BundleContext context, String[] clazzes, Object service, Dictionary properties) {
	if (clazzes == null || clazzes.length == 0 || service == null)
	    throw new IllegalArgumentException(Msg.formatter.getString("SERVICE_ARGUMENT_EXCEPTION"));
	if (!(service instanceof ServiceFactory) && !isInstance(service, clazzes))
	    throw new IllegalArgumentException(Msg.formatter.getString("SERVICE_NOT_INSTANCEOF_CLASS_EXCEPTION", service.getClass().getName()));
	ServiceRegistration registration;
	synchronized (services) {
	    registration = new ServiceRegistration(context, (String[]) clazzes.clone(), service, properties, nextServiceId++);
	    services.addElement(registration);
	}
	publishServiceEvent(ServiceEvent.REGISTERED, registration.reference);
	return registration;
    }

    /**
     * Returns true if the object's class or one of its superclasses or interfaces has each of
     * the names.
     */
    protected static boolean isInstance(Object object, String[] clazzes) {
	for (int i = 0; i < clazzes.length; i++)
	    if (!hasType(object.getClass(), clazzes[i]))
		return false;
	return true;
    }

    protected static boolean hasType(Class clazz, String name) {
	if (clazz == null)
	    return false;
	if (clazz.getName().equals(name) || hasType(clazz.getSuperclass(), name))
	    return true;
	Class[] interfaces = clazz.getInterfaces();
	for (int i = 0; i < interfaces.length; i++)
	    if (hasType(interfaces[i], name))
		return true;
	return false;
    }

    protected ServiceRegistration[] getServices() {
	synchronized (services) {
	    ServiceRegistration[] result = new ServiceRegistration[services.size()];
	    services.copyInto(result);
	    return result;
	}
    }

    protected org.osgi.framework.ServiceReference[] getServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
	Filter f = (filter == null) ? null : new Filter(filter);
	ServiceRegistration[] registrations = getServices();
	Vector result = new Vector();
	for (int i = 0; i < registrations.length; i++) {
	    ServiceRegistration registration = registrations[i];
	    if ((clazz == null || registration.hasClass(clazz)) && (f == null || f.match(registration.reference)))
		result.addElement(registration.reference);
	}
	return toArray(result);
    }

    /**
     * Returns the service of the class with the highest ranking (then the lowest id), or null.
     */
    protected org.osgi.framework.ServiceReference getServiceReference(String clazz) {
	ServiceRegistration[] registrations = getServices();
	ServiceRegistration best = null;
	for (int i = 0; i < registrations.length; i++) {
	    ServiceRegistration registration = registrations[i];
	    if (registration.hasClass(clazz) && (best == null || registration.reference.compareTo(best.reference) < 0))
		best = registration;
	}
	return (best == null) ? null : best.reference;
    }

    protected org.osgi.framework.ServiceReference[] getRegisteredServices(Bundle bundle) {
	ServiceRegistration[] registrations = getServices();
	Vector result = new Vector();
	for (int i = 0; i < registrations.length; i++)
	    if (registrations[i].bundle == bundle)
		result.addElement(registrations[i].reference);
	return toArray(result);
    }

    protected org.osgi.framework.ServiceReference[] getServicesInUse(Bundle bundle) {
	BundleContext context = bundle.context;
	if (context == null)
	    return null;
	ServiceRegistration[] registrations = getServices();
	Vector result = new Vector();
	for (int i = 0; i < registrations.length; i++)
	    if (registrations[i].isUsedBy(context))
		result.addElement(registrations[i].reference);
	return toArray(result);
    }

    protected static org.osgi.framework.ServiceReference[] toArray(Vector references) {
	if (references.size() == 0)
	    return null;
	org.osgi.framework.ServiceReference[] result = new org.osgi.framework.ServiceReference[references.size()];
	references.copyInto(result);
	return result;
    }

    /**
     * Unregisters the services registered by the context.
     */
    protected void unregisterServices(BundleContext context) {
	ServiceRegistration[] registrations = getServices();
	for (int i = 0; i < registrations.length; i++) {
	    if (registrations[i].context == context) {
		try {
		    registrations[i].unregister();
		} catch (IllegalStateException e) {
		    // already unregistered
		}
	    }
	}
    }

    /**
     * Releases the services used by the context.
     */
    protected void releaseServices(BundleContext context) {
	ServiceRegistration[] registrations = getServices();
	for (int i = 0; i < registrations.length; i++)
	    registrations[i].releaseService(context);
    }

    // Listeners and events

    protected void addListener(Vector listeners, BundleContext context, Object listener, Filter filter) {
	synchronized (listeners) {
	    removeListener(listeners, context, listener);
	    listeners.addElement(new Object[] { context, listener, filter });
	}
    }

    protected void removeListener(Vector listeners, BundleContext context, Object listener) {
	synchronized (listeners) {
	    for (int i = listeners.size() - 1; i >= 0; i--) {
		Object[] entry = (Object[]) listeners.elementAt(i);
		if (entry[0] == context && entry[1] == listener)
		    listeners.removeElementAt(i);
	    }
	}
    }

    protected void removeListeners(BundleContext context) {
	Vector[] all = { serviceListeners, bundleListeners, frameworkListeners };
	for (int j = 0; j < all.length; j++) {
	    synchronized (all[j]) {
		for (int i = all[j].size() - 1; i >= 0; i--)
		    if (((Object[]) all[j].elementAt(i))[0] == context)
			all[j].removeElementAt(i);
	    }
	}
    }

    protected static Object[] snapshot(Vector listeners) {
	synchronized (listeners) {
	    Object[] result = new Object[listeners.size()];
	    listeners.copyInto(result);
	    return result;
	}
    }

    protected void publishFrameworkEvent(int type, org.osgi.framework.Bundle bundle, Throwable throwable) {
	queueEvent(snapshot(frameworkListeners), new FrameworkEvent(type, bundle, throwable));
    }

    protected void publishBundleEvent(int type, org.osgi.framework.Bundle bundle) {
	BundleEvent event = new BundleEvent(type, bundle);
	Object[] entries = snapshot(bundleListeners);
	Vector async = new Vector(entries.length);
	for (int i = 0; i < entries.length; i++) {
	    Object[] entry = (Object[]) entries[i];
	    if (entry[1] instanceof SynchronousBundleListener)
		deliver(entry, event);
	    else
		async.addElement(entry);
	}
	Object[] rest = new Object[async.size()];
	async.copyInto(rest);
	queueEvent(rest, event);
    }

    protected void publishServiceEvent(int type, org.osgi.framework.ServiceReference reference) {
	ServiceEvent event = new ServiceEvent(type, reference);
	Object[] entries = snapshot(serviceListeners);
	for (int i = 0; i < entries.length; i++) {
	    Object[] entry = (Object[]) entries[i];
	    Filter filter = (Filter) entry[2];
	    if (filter == null || filter.match(reference))
		deliver(entry, event);
	}
    }

    protected void queueEvent(Object[] entries, Object event) {
	if (entries.length == 0)
	    return;
	synchronized (eventQueue) {
	    eventQueue.addElement(new Object[] { entries, event });
	    eventQueue.notifyAll();
	}
    }

    /**
     * The dispatcher thread: delivers the queued events until the framework is closed.
     */
    protected void dispatchEvents() {
	for (;;) {
	    Object[] item;
	    synchronized (eventQueue) {
		while (eventQueue.size() == 0) {
		    if (closed)
			return;
		    try {
			eventQueue.wait();
		    } catch (InterruptedException e) {
			return;
		    }
		}
		item = (Object[]) eventQueue.elementAt(0);
		eventQueue.removeElementAt(0);
	    }
	    Object[] entries = (Object[]) item[0];
	    for (int i = 0; i < entries.length; i++)
		deliver((Object[]) entries[i], item[1]);
	}
    }

    /**
     * Calls the listener of the entry, if it is still registered. A failing listener is
     * reported as a framework ERROR event (except framework listeners).
     */
    protected void deliver(Object[] entry, Object event) {
	Object listener = entry[1];
	BundleContext context = (BundleContext) entry[0];
	try {
	    if (event instanceof ServiceEvent) {
		if (serviceListeners.contains(entry))
		    ((ServiceListener) listener).serviceChanged((ServiceEvent) event);
	    } else if (event instanceof BundleEvent) {
		if (bundleListeners.contains(entry))
		    ((BundleListener) listener).bundleChanged((BundleEvent) event);
	    } else if (frameworkListeners.contains(entry)) {
		((FrameworkListener) listener).frameworkEvent((FrameworkEvent) event);
	    }
	} catch (Throwable t) {
	    if (!(event instanceof FrameworkEvent))
		publishFrameworkEvent(FrameworkEvent.ERROR, context.bundle, t);
	}
    }

    // bundle: URLs

    /**
     * Returns the entry that a bundle: URL names: host is the bundle id, port the classpath index
     * (-1 for the bundle file itself) and the path the entry name. Null if there is none.
     */
    public static BundleEntry findBundleEntry(URL url) {
	long id;
	try {
	    id = Long.parseLong(url.getHost());
	} catch (NumberFormatException e) {
	    return null;
	}
	String path = url.getPath();
	if (path.length() > 1 && path.charAt(0) == '/')
	    path = path.substring(1);
	int index = url.getPort();
	for (int i = frameworks.size() - 1; i >= 0; i--) {
	    Bundle bundle = ((Framework) frameworks.elementAt(i)).getBundle(id);
	    BundleLoader loader = (bundle == null) ? null : bundle.loader;
	    if (loader == null)
		continue;
	    if (index == -1)
		return bundle.file.getEntry(path);
	    if (loader.classpath == null)
		return (index == 0) ? loader.bcl.findEntry(path) : null;
	    if (index < loader.classpath.length && loader.classpath[index] != null)
		return loader.classpath[index].findEntry(path);
	    return null;
	}
	return null;
    }
}
