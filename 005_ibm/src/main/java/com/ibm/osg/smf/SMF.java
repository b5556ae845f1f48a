package com.ibm.osg.smf;

import com.ibm.osg.smf.platform.DefaultPlatform;
import com.ibm.osg.smf.platform.Platform;

/**
 * Creates and initializes the Service Management Framework.
 *
 * <p>SMF is implemented by the com.ibm.osg.smf.Framework class,
 * which is created by the createFramework method.
 *
 * @see Framework
 * @see Platform
 */
public class SMF {

    /**
     * The main entry point of the framework. The framework is started
     * using this method from the command line.
     */
    public static void main(String[] args) {
	SMFLauncher.main(args);
    }

    /**
     * Framework object
     */
    protected Framework framework;

    /**
     * Construct the SMF object using a DefaultPlatform. Displays the
     * banner and creates the framework object.
     */
    public SMF() {
	// The platform is built with a null argument.
	this(new DefaultPlatform(null));
    }

    /**
     * Construct the SMF object. Displays the banner and creates the
     * framework object hosted by the passed in platform object.
     *
     * @param platform the Platform object to use to host the framework.
     */
    public SMF(Platform platform) {
	// The banner is printed before the framework exists, so displayBanner must not use the
	// framework field.
	displayBanner();

	// createFramework is called from the constructor, so an override runs before the subclass's
	// own fields are initialized.
	this.framework = createFramework(platform);
    }
    /**
     * Closes the framework implementation.
     */
    public void close() {
        framework.close();
    }

    /**
     * Launch the framework implementation.
     */
    public void launch() {
	framework.launch();
    }

    /**
     * Shutdown the framework implementation.
     */
    public void shutdown() {
	framework.shutdown();
    }

    /**
     * Return the active status value
     */
    public boolean isActive() {
	return framework.isActive();
    }

    /**
     * Get the bundle context associated with the system bundle
     */
    public org.osgi.framework.BundleContext getBundleContext() {
	// This returns null once the system bundle has been closed, because close clears its context.
	return framework.systemBundle.getContext();
    }

    /**
     * This is an override hook for supplying a different Framework for the given platform.
     */
    protected Framework createFramework(Platform platform) {
	return new Framework(platform);
    }

    protected void displayBanner() {
	// SMF Banner Message 
        System.out.println();
	System.out.print(Msg.formatter.getString("SMF_NAME"));
	System.out.print(" ");
        System.out.println(Msg.formatter.getString("SMF_VERSION"));
        System.out.println();
	System.out.println(Msg.formatter.getString("SMF_OSGI_VERSION"));
	System.out.println();
	System.out.println(Msg.formatter.getString("SMF_COPYRIGHT"));
    }
}
