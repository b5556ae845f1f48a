package com.ibm.osg.smf;

import com.ibm.osg.smf.console.Console;
import com.ibm.osg.smf.platform.DefaultPlatform;
import com.ibm.osg.smf.platform.Platform;
import com.ibm.osg.smf.protocol.SMFHandlerFactory;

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

    public static void main(String[] args) {
	Platform platform = new DefaultPlatform(null);
	SMF smf = new SMF(platform);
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
