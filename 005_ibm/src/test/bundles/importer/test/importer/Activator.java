/*
 * Activator that prints the greeting of whichever Greeter it is wired to, such as "importer sees
 * hello 1".
 */
package test.importer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        System.out.println("importer sees " + test.exporter.api.Greeter.greeting());
    }

    public void stop(BundleContext context) {
    }
}
