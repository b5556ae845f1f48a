/*
 * Drives one bundle jar through install, start, stop, update and uninstall on a harness-launched
 * framework, recording bundle and service events in order and checking states, headers, printed
 * output and registered services. The first framework is then closed and a new SMF is opened on
 * the same storage folder, so later checks show what was stored: the bundle, its id, location and
 * started state. A second test shows that a failed update from a non-jar stream leaves the bundle
 * active, both now and after relaunch.
 */
package com.ibm.osg.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.osg.smf.harness.SMFHarness;
import com.ibm.osg.smf.harness.TestBundles;
import com.ibm.osg.smf.platform.DefaultPlatform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.SynchronousBundleListener;

public class LifecycleTest {

    /** install, start (activator, service), stop, update, uninstall; events; kept by the platform. */
    @Test
    public void bundleLifeCycle() throws Exception {
        File jar = TestBundles.build("exporter");
        Properties given = new Properties();
        given.put("org.osgi.service.http.port", "1234");
        SMFHarness smf = SMFHarness.launch(given);
        try {
            BundleContext ctx = smf.context();
            // Properties passed to launch are returned by getProperty, and getDataFile places
            // files under the harness storage folder.
            assertEquals("1234", ctx.getProperty("org.osgi.service.http.port"));
            assertTrue(ctx.getDataFile("x").getPath().startsWith(smf.storage.getPath()));
            List<String> events = new ArrayList<>();
            // A synchronous listener is called during the operation that causes the event, so the
            // list is complete when asserted; the service filter keeps only the exporter's
            // greeting service.
            ctx.addBundleListener((SynchronousBundleListener) e -> events.add("B" + e.getType()));
            ctx.addServiceListener(e -> events.add("S" + e.getType()), "(greeting=hello*)");

            Bundle b = ctx.installBundle(jar.toURI().toString());
            assertEquals(Bundle.INSTALLED, b.getState());
            assertEquals("Exporter", b.getHeaders().get("bundle-name"));
            b.start();
            assertEquals(Bundle.ACTIVE, b.getState());
            // The activator's print reaches the captured output because the harness copies
            // System.out there.
            assertTrue(smf.output().contains("exporter started"));
            assertEquals("hello 1", ctx.getServiceReference(Runnable.class.getName()).getProperty("greeting"));
            assertEquals(1, b.getRegisteredServices().length);

            b.stop();
            assertEquals(Bundle.RESOLVED, b.getState());
            // Stopping unregisters the bundle's service, so no reference is found.
            assertNull(ctx.getServiceReference(Runnable.class.getName()));

            b.start();
            b.update();
            assertEquals(Bundle.ACTIVE, b.getState());
            // INSTALLED, RESOLVED, REGISTERED, STARTED; UNREGISTERING, STOPPED; start; stop, UPDATED, start
            assertEquals("[B1, B32, S1, B2, S4, B4, S1, B2, S4, B4, B8, B32, S1, B2]", events.toString());

            // a new framework on the same storage finds the bundle installed and started
            smf.smf.close();
            // A new SMF given the same data directory reads the bundle back under the same id,
            // with its location and its started state.
            Properties props = new Properties();
            props.put(Constants.KEY_BUNDLES_DATA_DIRECTORY, smf.storage.getPath());
            SMF again = new SMF(new DefaultPlatform(props));
            again.launch();
            Bundle b2 = again.getBundleContext().getBundle(b.getBundleId());
            assertEquals(Bundle.ACTIVE, b2.getState());
            assertEquals(jar.toURI().toString(), b2.getLocation());
            b2.uninstall();
            assertEquals(Bundle.UNINSTALLED, b2.getState());
            assertNull(again.getBundleContext().getBundle(b.getBundleId()));

            // while shut down, bundles can be installed and started; they start at launch
            again.shutdown();
            // After shutdown the context still accepts installs; start only marks the bundle to
            // run, and it becomes active when launch is called again.
            Bundle b3 = again.getBundleContext().installBundle(jar.toURI().toString());
            b3.start();
            assertEquals(Bundle.INSTALLED, b3.getState());
            again.launch();
            assertEquals(Bundle.ACTIVE, b3.getState());
            again.close();
        } finally {
            smf.shutdown();
        }
    }

    /** An update from a stream that is not a jar fails; the original stays installed, stored and started. */
    @Test
    public void failedUpdateKeepsTheOriginal() throws Exception {
        File jar = TestBundles.build("exporter");
        SMFHarness smf = SMFHarness.launch(null);
        try {
            Bundle b = smf.context().installBundle(jar.toURI().toString());
            b.start();
            try {
                b.update(new ByteArrayInputStream("not a jar".getBytes()));
                fail("updated from a non-jar");
            } catch (BundleException e) {
                // The rejected update leaves the running bundle active.
                assertEquals(Bundle.ACTIVE, b.getState());
            }
            smf.smf.close();
            Properties props = new Properties();
            props.put(Constants.KEY_BUNDLES_DATA_DIRECTORY, smf.storage.getPath());
            SMF again = new SMF(new DefaultPlatform(props));
            again.launch();
            assertEquals(Bundle.ACTIVE, again.getBundleContext().getBundle(b.getBundleId()).getState());
            again.close();
        } finally {
            smf.shutdown();
        }
    }
}
