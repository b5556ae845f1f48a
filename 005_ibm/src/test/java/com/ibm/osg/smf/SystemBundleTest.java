/*
 * Checks the system bundle, id 0: update relaunches the framework and starts the installed bundles
 * again, uninstall is refused with the formatted message, and stop shuts the framework down. The
 * second test runs the launcher in a separate JVM with a bundle that stops the system bundle, and
 * expects the process to end with status 0.
 */
package com.ibm.osg.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.osg.smf.harness.SMFHarness;
import com.ibm.osg.smf.harness.TestBundles;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;

public class SystemBundleTest {

    /** update() relaunches (bundles started again), stop() shuts down, uninstall() is refused. */
    @Test
    public void updateRelaunchesAndStopShutsDown() throws Exception {
        SMFHarness smf = SMFHarness.launch(null);
        try {
            BundleContext ctx = smf.context();
            Bundle exporter = ctx.installBundle(TestBundles.build("exporter").toURI().toString());
            exporter.start();
            Bundle system = ctx.getBundle(0);
            assertEquals(Constants.SYSTEM_BUNDLE_LOCATION, system.getLocation());
            assertEquals(Constants.SYSTEM_BUNDLE_SYMBOLICNAME, system.getSymbolicName());
            assertEquals(Bundle.ACTIVE, system.getState());

            CountDownLatch started = new CountDownLatch(1);
            ctx.addFrameworkListener(e -> {
                if (e.getType() == FrameworkEvent.STARTED)
                    started.countDown();
            });
            // update may return before the relaunch completes, so the test waits for the STARTED
            // event.
            system.update();
            assertTrue(started.await(10, TimeUnit.SECONDS));
            assertTrue(smf.smf.isActive());
            // The exporter's stop message must come before its last start message, showing it was
            // stopped and started again.
            assertTrue(smf.output().indexOf("exporter stopped") < smf.output().lastIndexOf("exporter started"));
            assertEquals(Bundle.ACTIVE, ctx.getBundle(exporter.getBundleId()).getState());

            try {
                system.uninstall();
                fail("system bundle uninstalled");
            } catch (BundleException e) {
                assertEquals(Msg.formatter.getString("BUNDLE_SYSTEMBUNDLE_UNINSTALL_EXCEPTION"), e.getMessage());
            }

            // stop may return before the framework is down, so isActive is polled up to 100 times,
            // 100 ms apart.
            system.stop();
            for (int i = 0; i < 100 && smf.smf.isActive(); i++)
                Thread.sleep(100);
            assertFalse(smf.smf.isActive());
            assertTrue(exporter.getState() != Bundle.ACTIVE);
        } finally {
            smf.shutdown();
        }
    }

    /** The start command ends with status 0 once a bundle has stopped the system bundle. */
    @Test
    public void stoppingTheSystemBundleEndsTheProgram() throws Exception {
        File dir = Files.createTempDirectory("smf-stop").toFile();
        // The stopper jar is the only argument and no console lines are typed; output waits up to
        // 60 seconds for the process to end.
        Process p = SMFHarness.startCommand(dir, new String[0],
                new String[] { TestBundles.build("stopper").getAbsolutePath() }, "");
        String text = SMFHarness.output(p);
        assertEquals(text, 0, p.exitValue());
        assertTrue(text, text.contains("stopper stopped"));
    }
}
