/*
 * Test bundle whose activator reads the first line of data.txt in the process's working folder
 * when it starts. It prints that line with its bundle id, or prints the refusal message when a
 * security manager denies the read.
 */
package test.filereader;

import java.io.BufferedReader;
import java.io.FileReader;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** Reads data.txt of the working folder at start, if its permissions let it. */
public class Activator implements BundleActivator {
    public void start(BundleContext context) throws Exception {
        String name = "bundle " + context.getBundle().getBundleId();
        try (BufferedReader in = new BufferedReader(new FileReader("data.txt"))) {
            System.out.println(name + " read " + in.readLine());
        } catch (SecurityException e) {
            System.out.println(name + " refused " + e.getMessage());
        }
    }

    public void stop(BundleContext context) {
    }
}
