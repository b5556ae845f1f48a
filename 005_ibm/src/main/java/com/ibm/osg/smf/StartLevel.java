package com.ibm.osg.smf;

import com.ibm.osg.smf.platform.DefaultPlatform;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;

/**
 * Implements <code>org.osgi.service.startlevel</code>: the active start level of the framework
 * and the start level of each bundle (the system bundle's is 0). A persistently started bundle
 * runs only while its start level is not above the active start level. The levels are kept in
 * the system bundle's data area (startlevel.properties).
 *
 * <p>A new active start level, and the starting or stopping that a bundle's new start level
 * calls for, are carried out in order by the "SMF Start Level" thread. The active level moves
 * one level at a time, starting the bundles of each level reached (by id) or stopping those of
 * each level left (in reverse), and the change ends with a STARTLEVEL_CHANGED framework event.
 */
public class StartLevel implements org.osgi.service.startlevel.StartLevel {
    protected static final String ACTIVE_KEY = "active";

    protected static final String INITIAL_KEY = "initial";

    protected static final String BUNDLE_PREFIX = "bundle.";

    protected Framework framework;

    protected int activeLevel;

    protected int initialLevel;

    /** The start levels of the bundles by id (Long to Integer). */
    protected Hashtable levels;

    /** The changes waiting for the worker thread (Runnable). */
    protected Vector requests;

    protected Thread worker;

    protected StartLevel(Framework framework) {
	this.framework = framework;
	levels = new Hashtable();
	requests = new Vector();
	activeLevel = 1;
	initialLevel = 1;
	load();
    }

    public int getStartLevel() {
	return activeLevel;
    }

    public void setStartLevel(final int level) {
	framework.checkAdminPermission();
	checkLevel(level);
	queue(new Runnable() {
	    public void run() {
		moveTo(level);
	    }
	});
    }

    public int getBundleStartLevel(org.osgi.framework.Bundle bundle) {
	if (bundle.getBundleId() == 0)
	    return 0;
	Integer level = (Integer) levels.get(new Long(bundle.getBundleId()));
	return (level == null) ? 1 : level.intValue();
    }

    public void setBundleStartLevel(org.osgi.framework.Bundle bundle, int level) {
	framework.checkAdminPermission();
	if (bundle.getBundleId() == 0)
	    throw new IllegalArgumentException(Msg.formatter.getString("STARTLEVEL_SYSTEMBUNDLE_EXCEPTION"));
	checkLevel(level);
	levels.put(new Long(bundle.getBundleId()), new Integer(level));
	save();
	final Bundle b = (Bundle) bundle;
	queue(new Runnable() {
	    public void run() {
		if (!framework.isActive())
		    return;
		if (isLevelActive(b))
		    framework.resumeBundle(b);
		else
		    framework.suspendBundle(b, false);
	    }
	});
    }

    public int getInitialBundleStartLevel() {
	return initialLevel;
    }

    public void setInitialBundleStartLevel(int level) {
	framework.checkAdminPermission();
	checkLevel(level);
	initialLevel = level;
	save();
    }

    public boolean isBundlePersistentlyStarted(org.osgi.framework.Bundle bundle) {
	try {
	    return (framework.platform.getStatus(bundle) & Constants.BUNDLE_STARTED) != 0;
	} catch (BundleException e) {
	    return false;
	}
    }

    /**
     * Gives a newly installed bundle the initial bundle start level.
     */
    protected void installed(Bundle bundle) {
	levels.put(new Long(bundle.id), new Integer(initialLevel));
	save();
    }

    /**
     * Returns true if the bundle's start level is not above the active start level.
     */
    protected boolean isLevelActive(Bundle bundle) {
	return getBundleStartLevel(bundle) <= activeLevel;
    }

    protected void checkLevel(int level) {
	if (level < 1)
	    throw new IllegalArgumentException(Msg.formatter.getString("STARTLEVEL_INVALID_EXCEPTION", new Integer(level)));
    }

    /**
     * Moves the active start level to the level, one level at a time.
     */
    protected void moveTo(int level) {
	while (activeLevel < level) {
	    activeLevel++;
	    Bundle[] bundles = getBundles(activeLevel);
	    for (int i = 0; i < bundles.length && framework.isActive(); i++)
		framework.resumeBundle(bundles[i]);
	}
	while (activeLevel > level) {
	    activeLevel--;
	    Bundle[] bundles = getBundles(activeLevel + 1);
	    for (int i = bundles.length - 1; i >= 0 && framework.isActive(); i--)
		framework.suspendBundle(bundles[i], false);
	}
	save();
	framework.publishFrameworkEvent(FrameworkEvent.STARTLEVEL_CHANGED, framework.systemBundle, null);
    }

    /**
     * Returns the installed bundles of the start level, sorted by id.
     */
    protected Bundle[] getBundles(int level) {
	Vector found = new Vector();
	synchronized (framework.bundles) {
	    for (int i = 0; i < framework.bundles.size(); i++) {
		Bundle bundle = (Bundle) framework.bundles.elementAt(i);
		if (getBundleStartLevel(bundle) == level)
		    found.addElement(bundle);
	    }
	}
	Bundle[] result = new Bundle[found.size()];
	found.copyInto(result);
	Util.sort(result, 0, result.length);
	return result;
    }

    /**
     * Hands the change to the worker thread, starting one if none is running.
     */
    protected void queue(Runnable request) {
	synchronized (requests) {
	    requests.addElement(request);
	    if (worker == null) {
		worker = framework.createThread(new Runnable() {
		    public void run() {
			work();
		    }
		}, "SMF Start Level");
		worker.start();
	    }
	}
    }

    /**
     * The worker thread: carries out the changes in order until none is left.
     */
    protected void work() {
	for (;;) {
	    Runnable request;
	    synchronized (requests) {
		if (requests.size() == 0) {
		    worker = null;
		    return;
		}
		request = (Runnable) requests.elementAt(0);
		requests.removeElementAt(0);
	    }
	    request.run();
	}
    }

    protected File getFile() {
	return framework.platform.getDataFile(framework.systemBundle, "startlevel.properties");
    }

    protected void load() {
	Properties props = new Properties();
	if (!DefaultPlatform.load(props, getFile()))
	    return;
	for (Enumeration e = props.keys(); e.hasMoreElements();) {
	    String key = (String) e.nextElement();
	    try {
		int level = Integer.parseInt(props.getProperty(key));
		if (key.equals(ACTIVE_KEY))
		    activeLevel = level;
		else if (key.equals(INITIAL_KEY))
		    initialLevel = level;
		else if (key.startsWith(BUNDLE_PREFIX))
		    levels.put(new Long(Long.parseLong(key.substring(BUNDLE_PREFIX.length()))), new Integer(level));
	    } catch (NumberFormatException ex) {
		// skip a damaged entry
	    }
	}
    }

    protected synchronized void save() {
	Properties props = new Properties();
	props.put(ACTIVE_KEY, Integer.toString(activeLevel));
	props.put(INITIAL_KEY, Integer.toString(initialLevel));
	for (Enumeration e = levels.keys(); e.hasMoreElements();) {
	    Long id = (Long) e.nextElement();
	    props.put(BUNDLE_PREFIX + id, levels.get(id).toString());
	}
	try {
	    DefaultPlatform.store(props, getFile());
	} catch (IOException e) {
	    framework.publishFrameworkEvent(FrameworkEvent.ERROR, framework.systemBundle, e);
	}
    }
}
