package com.ibm.osg.smf;

import com.ibm.osg.smf.console.Console;
import com.ibm.osg.smf.platform.DefaultPlatform;
import com.ibm.osg.smf.platform.Platform;
import com.ibm.osg.smf.protocol.SMFHandlerFactory;
import com.ibm.pvc.resman.ResourceManager;

import java.net.URL;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Starts the framework from the command line: creates the platform and the framework, installs
 * the URL handler factory, launches, installs and starts each bundle given (a URL or a file
 * path) that is not installed yet, then runs the console on standard input. The console
 * command <code>close</code>, or stopping the system bundle, ends the program.
 */
public class SMFLauncher {

    /** The resource manager; its console commands are added only when it is on. */
    protected static final String RESOURCE_MANAGER = "com.ibm.osg.smf.resman.impl.SystemResourceManager";

    /**
     * Creates the resource manager if it is on the class path. It publishes its settings
     * (smfres.properties) as system properties; when they enable it, the framework has it manage
     * each bundle it starts.
     *
     * @return true if resource management is on.
     */
    protected static boolean startResourceManager(SMF smf, Platform platform) {
	Object manager = create(RESOURCE_MANAGER, new Class[] { Platform.class }, new Object[] { platform });
	if (manager == null || !Boolean.getBoolean("com.ibm.osg.smf.resman.enabled"))
	    return false;
	smf.framework.resourceManager = (ResourceManager) manager;
	return true;
    }

    /**
     * Creates an object of a class that comes with the framework, if it is on the class path;
     * null if it is not, or if it fails (printed).
     */
    protected static Object create(String className, Class[] types, Object[] args) {
	try {
	    return Class.forName(className).getConstructor(types).newInstance(args);
	} catch (ClassNotFoundException e) {
	    return null;
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    public static void main(String[] args) {
	Platform platform = new DefaultPlatform(null);
	SMF smf = new SMF(platform);
	boolean resman = startResourceManager(smf, platform);
	BundleContext context = smf.getBundleContext();
	URL.setURLStreamHandlerFactory(new SMFHandlerFactory(context, platform));
	smf.launch();

	for (int i = 0; i < args.length; i++) {
	    String location = args[i];
	    if (smf.framework.getBundle(location) != null)
		continue;
	    try {
		context.installBundle(location).start();
	    } catch (BundleException e) {
		System.out.println(e.getMessage());
		if (e.getNestedException() != null)
		    e.getNestedException().printStackTrace(System.out);
	    }
	}

	// the console command providers that come with the framework register themselves
	create("com.ibm.osg.smf.smfbd.SnapShotCommandProvider", new Class[] { SMF.class, Platform.class }, new Object[] { smf, platform });
	if (resman)
	    create("com.ibm.osg.smf.resman.console.ResmanCommandProvider", new Class[] { SMF.class }, new Object[] { smf });

	// stopping the system bundle closes the framework: its event dispatcher ends, and so does the
	// program, as after the console's close
	final Thread dispatcher = smf.framework.eventThread;
	Thread watcher = new Thread(new Runnable() {
	    public void run() {
		try {
		    dispatcher.join();
		    System.exit(0);
		} catch (InterruptedException e) {
		    // the program goes on
		}
	    }
	}, "SMF Exit");
	watcher.setDaemon(true);
	watcher.start();

	Console console = new Console(smf, System.in, System.out);
	console.run();
	if (console.isClosed())
	    System.exit(0);
    }
}
