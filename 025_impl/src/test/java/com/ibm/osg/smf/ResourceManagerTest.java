/*
 * Tests that start the resman bundle under the resource manager. launch sets the enabling
 * property, builds the bundle, starts the manager and registers the framework's manager as the
 * ResourceManager service that the activator looks up. Each test sets PREFIX and test.resman
 * system properties before starting the bundle and resets them in finally, because the framework
 * and the properties outlive the test. The activator's printed lines, read from smf.output(), show
 * which thread and memory space it ran in.
 */
package com.ibm.osg.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.osg.smf.harness.SMFHarness;
import com.ibm.osg.smf.harness.TestBundles;
import com.ibm.oti.vm.MemorySpace;
import com.ibm.pvc.resman.ResourceException;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * The framework with the resource manager on, as the launcher starts it. The VM takes one
 * resource manager, so the tests share one framework.
 */
public class ResourceManagerTest {
    static final String PREFIX = "com.ibm.osg.smf.resman.";

    static SMFHarness smf;

    static File jar;

    @BeforeClass
    public static void launch() throws Exception {
        // Set before launching, so it is in place when the framework starts.
        System.setProperty(PREFIX + "enabled", "true");
        jar = TestBundles.build("resman");
        smf = SMFHarness.launch(null);
        // startResourceManager must report success, or no test below can run.
        assertTrue(SMFLauncher.startResourceManager(smf.smf, smf.platform));
        // the VM's checks come from the test bundle through this service
        smf.context().registerService(com.ibm.oti.vm.ResourceManager.class.getName(), smf.smf.framework.resourceManager, null);
    }

    @AfterClass
    public static void shutdown() {
        smf.shutdown();
    }

    /**
     * Installs the built jar by its file URI and starts it; the caller uninstalls it.
     */
    static Bundle start() throws Exception {
        Bundle b = smf.context().installBundle(jar.toURI().toString());
        b.start();
        return b;
    }

    /** The activator runs in a thread of its own in the Bundles group, with the configured priority, in the bundle's space. */
    @Test
    public void bundleStartsInItsMemorySpace() throws Exception {
        // Thread.toString gives name, priority and group, so a priority of 3 appears as
        // Thread[Start <bundle>,3,Bundles] in the activator's output.
        System.setProperty(PREFIX + "threads.bundle.start.priority", "3");
        try {
            Bundle b = start();
            String space = "Bundle-" + b.getBundleId();
            assertTrue(smf.output(), smf.output().contains("started in Thread[Start " + b + ",3,Bundles] of Bundles in " + space));
            assertNotNull(MemorySpace.getMemorySpace(space));
            // Uninstalling removes the Bundle-<id> space, which the next assertion checks.
            b.uninstall();
            assertNull(MemorySpace.getMemorySpace(space));
        } finally {
            // Reset because the property outlives this test in the shared framework.
            System.setProperty(PREFIX + "threads.bundle.start.priority", "5");
        }
    }

    @Test
    public void activatorOverrunningItsTimeoutFailsItsStart() throws Exception {
        // A 300 ms start timeout against a 5000 ms sleep in the activator makes the start overrun.
        System.setProperty(PREFIX + "threads.bundle.start.timeout", "300");
        System.setProperty("test.resman.sleep", "5000");
        Bundle b = smf.context().installBundle(jar.toURI().toString());
        try {
            b.start();
            fail();
        } catch (BundleException e) {
            // The nested exception's message names the Start thread that overran, and the bundle
            // stays RESOLVED, not ACTIVE.
            assertTrue(e.getNestedException().getMessage(), e.getNestedException().getMessage().startsWith("Timeout in Thread[Start " + b));
            assertEquals(Bundle.RESOLVED, b.getState());
        } finally {
            // The timeout goes back to 0, and the sleep property is removed so later starts do not
            // sleep.
            System.setProperty(PREFIX + "threads.bundle.start.timeout", "0");
            System.getProperties().remove("test.resman.sleep");
            b.uninstall();
        }
    }

    /** Threads that the bundle leaves go to the Quarantine space and are interrupted; the thread limit holds. */
    @Test
    public void threadsLeftAreStoppedAfterStop() throws Exception {
        // With threads.bundle.max at 1, one worker starts; the second start asks for two, and the
        // test expects that to be refused.
        System.setProperty(PREFIX + "threads.bundle.max", "1");
        System.setProperty("test.resman.workers", "1");
        try {
            Bundle b = start();
            // After stop, the worker that is still sleeping is interrupted, and its catch prints
            // the Quarantine space it is then in.
            b.stop();
            assertTrue(smf.output(), smf.output().contains("worker 0 interrupted in Quarantine"));
            System.setProperty("test.resman.workers", "2");
            try {
                b.start();
                fail();
            } catch (BundleException e) {
                // The ResourceException sits two levels down, inside a BundleException that is
                // nested in the one thrown by start.
                Throwable cause = ((BundleException) e.getNestedException()).getNestedException();
                assertTrue(String.valueOf(cause), cause instanceof ResourceException);
            }
            b.uninstall();
        } finally {
            // Restored to -1, and the workers property is removed so later starts make no workers.
            System.setProperty(PREFIX + "threads.bundle.max", "-1");
            System.getProperties().remove("test.resman.workers");
        }
    }
}
