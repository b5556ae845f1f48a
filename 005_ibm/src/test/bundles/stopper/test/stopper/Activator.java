/*
 * Exercises a framework shutdown begun inside an activator's start; its own stop prints "stopper
 * stopped" so the output shows it ran.
 */
package test.stopper;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** Stops the system bundle as it starts. */
public class Activator implements BundleActivator {
    public void start(BundleContext context) throws Exception {
        context.getBundle(0).stop();
    }

    public void stop(BundleContext context) {
        System.out.println("stopper stopped");
    }
}
