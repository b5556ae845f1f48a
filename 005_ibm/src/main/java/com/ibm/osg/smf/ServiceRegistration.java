/*
 * Holds one registered service together with a use count for each context that has obtained it.
 * getService finds or creates the context's ServiceUse, asking a ServiceFactory only when that use
 * is created. ungetService decrements the count, and on the last use it removes the entry and
 * calls the factory's ungetService outside the lock. unregister removes the registration from
 * framework.services, publishes UNREGISTERING, releases every context's use and finally sets
 * bundle to null. A null bundle is what marks the registration as unregistered.
 */
package com.ibm.osg.smf;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;

/**
 * A registered service: its classes, properties and the bundles that use it.
 */
public class ServiceRegistration implements org.osgi.framework.ServiceRegistration {
    protected Framework framework;

    /** The context that registered the service. */
    protected BundleContext context;

    /** The registering bundle; null once unregistered. */
    protected Bundle bundle;

    protected String[] clazzes;

    protected Object service;

    /** The properties, with the keys as given. */
    protected Hashtable properties;

    protected long serviceid;

    protected ServiceReference reference;

    /** The uses by context: BundleContext to ServiceUse. */
    protected Hashtable users;

    /**
     * createProperties reads clazzes and serviceid, so both are set before properties is built.
     */
    protected ServiceRegistration(BundleContext context, String[] clazzes, Object service, Dictionary props, long serviceid) {
	this.context = context;
	this.framework = context.framework;
	this.bundle = context.bundle;
	this.clazzes = clazzes;
	this.service = service;
	this.serviceid = serviceid;
	users = new Hashtable(5);
	properties = createProperties(props);
	// One reference is made per registration; getReference and every service event pass this same
	// object.
	reference = new ServiceReference(this);
    }

    protected Hashtable createProperties(Dictionary props) {
	Hashtable result = new Hashtable();
	if (props != null) {
	    for (Enumeration e = props.keys(); e.hasMoreElements();) {
		Object key = e.nextElement();
		result.put(key, props.get(key));
	    }
	}
	// objectClass and service.id are put after the caller's entries, so they replace any equal
	// keys the caller gave.
	result.put(Constants.OBJECTCLASS, clazzes.clone());
	result.put(Constants.SERVICE_ID, new Long(serviceid));
	return result;
    }

    public org.osgi.framework.ServiceReference getReference() {
	if (bundle == null)
	    throw new IllegalStateException(Msg.formatter.getString("SERVICE_UNREGISTERED_EXCEPTION"));
	return reference;
    }

    public void setProperties(Dictionary props) {
	synchronized (this) {
	    if (bundle == null)
		throw new IllegalStateException(Msg.formatter.getString("SERVICE_UNREGISTERED_EXCEPTION"));
	    // The whole table is replaced, so keys missing from props disappear; the MODIFIED event is
	    // published after the lock is released.
	    properties = createProperties(props);
	}
	framework.publishServiceEvent(ServiceEvent.MODIFIED, reference);
    }

    public void unregister() {
	// lookups no longer find the service while UNREGISTERING is delivered; held references still get it
	if (bundle == null || !framework.services.removeElement(this))
	    throw new IllegalStateException(Msg.formatter.getString("SERVICE_UNREGISTERED_EXCEPTION"));
	framework.publishServiceEvent(ServiceEvent.UNREGISTERING, reference);
	// The contexts are copied under the lock, so factory callbacks in releaseService run without
	// holding it.
	Object[] contexts;
	synchronized (this) {
	    contexts = new Object[users.size()];
	    int i = 0;
	    for (Enumeration e = users.keys(); e.hasMoreElements();)
		contexts[i++] = e.nextElement();
	}
	for (int i = 0; i < contexts.length; i++)
	    releaseService((BundleContext) contexts[i]);
	// From here on, getService returns null and getReference, setProperties and unregister throw
	// IllegalStateException.
	bundle = null;
    }

    protected boolean hasClass(String clazz) {
	for (int i = 0; i < clazzes.length; i++)
	    if (clazzes[i].equals(clazz))
		return true;
	return false;
    }

    protected int getRanking() {
	Object ranking = getProperty(Constants.SERVICE_RANKING);
	// Only an Integer counts; a Long 5 or a missing value both give ranking 0.
	return (ranking instanceof Integer) ? ((Integer) ranking).intValue() : 0;
    }

    protected synchronized Object getProperty(String key) {
	return Filter.getIgnoreCase(properties, key);
    }

    protected synchronized String[] getPropertyKeys() {
	String[] keys = new String[properties.size()];
	int i = 0;
	for (Enumeration e = properties.keys(); e.hasMoreElements();)
	    keys[i++] = (String) e.nextElement();
	return keys;
    }

    /**
     * Returns the service object for the context, counting the use. A ServiceFactory is asked
     * once per bundle.
     */
    protected Object getService(BundleContext user) {
	synchronized (this) {
	    if (bundle == null)
		return null;
	    ServiceUse use = (ServiceUse) users.get(user);
	    if (use == null) {
		Object object = service;
		if (service instanceof ServiceFactory) {
		    try {
			// The factory runs under this registration's lock and is given the using bundle. If it
			// throws, an ERROR event is published against the registering bundle, no use is
			// recorded, and the next call asks the factory again.
			object = ((ServiceFactory) service).getService(user.bundle, this);
		    } catch (Throwable t) {
			framework.publishFrameworkEvent(FrameworkEvent.ERROR, bundle, t);
			return null;
		    }
		    // A null result, or one that Framework.isInstance rejects for clazzes, is reported and
		    // not cached.
		    if (object == null || !Framework.isInstance(object, clazzes)) {
			framework.publishFrameworkEvent(FrameworkEvent.ERROR, bundle, new IllegalArgumentException(Msg.formatter.getString("SERVICE_FACTORY_EXCEPTION", service.getClass().getName())));
			return null;
		    }
		}
		use = new ServiceUse(object);
		users.put(user, use);
	    }
	    // Two getService calls leave count at 2, so two ungetService calls are needed before the
	    // service is released.
	    use.count++;
	    return use.service;
	}
    }

    /**
     * Counts one use less; the last one releases the service.
     *
     * @return false if the context did not use the service.
     */
    protected boolean ungetService(BundleContext user) {
	ServiceUse use;
	synchronized (this) {
	    use = (ServiceUse) users.get(user);
	    if (use == null)
		return false;
	    // With count 2, the first call leaves 1 and returns true; the second reaches 0, removes
	    // the entry and then releases the factory's object.
	    if (--use.count > 0)
		return true;
	    users.remove(user);
	}
	ungetFactoryService(user, use);
	return true;
    }

    /**
     * Releases every use by the context.
     */
    protected void releaseService(BundleContext user) {
	ServiceUse use;
	synchronized (this) {
	    // The entry is removed whatever its count, so a single call ends all of the context's
	    // uses.
	    use = (ServiceUse) users.remove(user);
	}
	if (use != null)
	    ungetFactoryService(user, use);
    }

    protected void ungetFactoryService(BundleContext user, ServiceUse use) {
	// A plain service object needs no release; errors from the factory are published as ERROR
	// events.
	if (service instanceof ServiceFactory) {
	    try {
		((ServiceFactory) service).ungetService(user.bundle, this, use.service);
	    } catch (Throwable t) {
		framework.publishFrameworkEvent(FrameworkEvent.ERROR, context.bundle, t);
	    }
	}
    }

    protected synchronized boolean isUsedBy(BundleContext user) {
	return users.get(user) != null;
    }

    protected synchronized org.osgi.framework.Bundle[] getUsingBundles() {
	// When no context uses the service, the result is null, not an empty array.
	if (users.size() == 0)
	    return null;
	Vector result = new Vector();
	for (Enumeration e = users.keys(); e.hasMoreElements();)
	    result.addElement(((BundleContext) e.nextElement()).bundle);
	org.osgi.framework.Bundle[] bundles = new org.osgi.framework.Bundle[result.size()];
	result.copyInto(bundles);
	return bundles;
    }

    /**
     * The use of the service by one bundle.
     */
    protected static class ServiceUse {
	protected Object service;

	/**
	 * The number of getService calls not yet matched by ungetService.
	 */
	protected int count;

	protected ServiceUse(Object service) {
	    this.service = service;
	}
    }
}
