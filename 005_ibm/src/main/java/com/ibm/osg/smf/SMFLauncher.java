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
 * command <code>close</code> ends the program.
 */
public class SMFLauncher {

    /**
     * The console command providers that come with the framework, if they are on the class path:
     * class name and whether it takes the platform.
     */
    protected static final String[][] PROVIDERS = {
	{ "com.ibm.osg.smf.smfbd.SnapShotCommandProvider", "platform" },
	{ "com.ibm.osg.smf.resman.console.ResmanCommandProvider", "" } };

    /** The resource manager; its console commands are added only when it is on. */
    protected static final String RESOURCE_MANAGER = "com.ibm.osg.smf.resman.impl.SystemResourceManager";

    protected static final String RESMAN_COMMANDS = "com.ibm.osg.smf.resman.console.ResmanCommandProvider";

    /**
     * Creates the resource manager if it is on the class path. It publishes its settings
     * (smfres.properties) as system properties; when they enable it, the framework has it manage
     * each bundle it starts.
     *
     * @return true if resource management is on.
     */
    protected static boolean startResourceManager(SMF smf, Platform platform) {
	try {
	    Object manager = Class.forName(RESOURCE_MANAGER).getConstructor(new Class[] { Platform.class }).newInstance(new Object[] { platform });
	    if (!Boolean.getBoolean("com.ibm.osg.smf.resman.enabled"))
		return false;
	    smf.framework.resourceManager = (ResourceManager) manager;
	    return true;
	} catch (ClassNotFoundException e) {
	    return false;
	} catch (Exception e) {
	    e.printStackTrace();
	    return false;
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

	for (int i = 0; i < PROVIDERS.length; i++) {
	    if (!resman && PROVIDERS[i][0].equals(RESMAN_COMMANDS))
		continue;
	    try {
		Class clazz = Class.forName(PROVIDERS[i][0]);
		if (PROVIDERS[i][1].length() > 0)
		    clazz.getConstructor(new Class[] { SMF.class, Platform.class }).newInstance(new Object[] { smf, platform });
		else
		    clazz.getConstructor(new Class[] { SMF.class }).newInstance(new Object[] { smf });
	    } catch (ClassNotFoundException e) {
		// not on the class path
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	Console console = new Console(smf, System.in, System.out);
	console.run();
	if (console.isClosed())
	    System.exit(0);
    }
}
