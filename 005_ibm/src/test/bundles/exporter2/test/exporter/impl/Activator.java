/*
 * Activator of the replacement exporter: like the first, it registers a no-op Runnable with a
 * "greeting" property, now filled from the Greeter this bundle loads, and prints start and stop
 * lines.
 */
package test.exporter.impl;

import java.util.Hashtable;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        Hashtable props = new Hashtable();
        props.put("greeting", test.exporter.api.Greeter.greeting());
        context.registerService(Runnable.class.getName(), new Runnable() {
            public void run() {
            }
        }, props);
        System.out.println("exporter started");
    }

    public void stop(BundleContext context) {
        System.out.println("exporter stopped");
    }
}
