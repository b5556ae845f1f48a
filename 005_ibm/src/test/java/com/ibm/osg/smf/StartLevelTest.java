/*
 * Uses the framework's StartLevel service to move the active start level and a bundle's level. A
 * queue filled by STARTLEVEL_CHANGED events shows when each change has finished its starts and
 * stops. It checks that a bundle runs only while its level is at or below the active one, and that
 * invalid levels are refused. A new framework on the same storage must keep the initial and bundle
 * levels while starting again at level 1.
 */
package com.ibm.osg.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.osg.smf.harness.SMFHarness;
import com.ibm.osg.smf.harness.TestBundles;
import com.ibm.osg.smf.platform.DefaultPlatform;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.service.startlevel.StartLevel;

public class StartLevelTest {

    /** The service: a bundle runs while its level is reached; changes end with STARTLEVEL_CHANGED; kept. */
    @Test
    public void startLevelsStartAndStopBundles() throws Exception {
        File jar = TestBundles.build("exporter");
        SMFHarness smf = SMFHarness.launch(null);
        try {
            BundleContext ctx = smf.context();
            StartLevel sl = (StartLevel) ctx.getService(ctx.getServiceReference(StartLevel.class.getName()));
            // Level changes finish in the background, so each listener call records the active
            // level and the test waits up to ten seconds per change.
            BlockingQueue<Integer> changed = new LinkedBlockingQueue<>();
            ctx.addFrameworkListener(e -> {
                if (e.getType() == FrameworkEvent.STARTLEVEL_CHANGED)
                    changed.add(sl.getStartLevel());
            });
            assertEquals(1, sl.getStartLevel());
            // The system bundle has level 0, and a new framework starts at level 1.
            assertEquals(0, sl.getBundleStartLevel(ctx.getBundle(0)));
            sl.setInitialBundleStartLevel(2);
            Bundle b = ctx.installBundle(jar.toURI().toString());
            assertEquals(2, sl.getBundleStartLevel(b));
            b.start();
            assertTrue(sl.isBundlePersistentlyStarted(b));
            // The bundle is recorded as started but stays INSTALLED, because its level 2 is above
            // the active level 1.
            assertEquals(Bundle.INSTALLED, b.getState());

            sl.setStartLevel(2);
            assertEquals(Integer.valueOf(2), changed.poll(10, TimeUnit.SECONDS));
            assertEquals(Bundle.ACTIVE, b.getState());

            // a level above the active one stops the bundle; the change after it waits for that
            sl.setBundleStartLevel(b, 3);
            // Setting the level already in force still posts STARTLEVEL_CHANGED, and that event
            // comes only after the level-3 bundle has stopped.
            sl.setStartLevel(2);
            assertEquals(Integer.valueOf(2), changed.poll(10, TimeUnit.SECONDS));
            assertEquals(Bundle.RESOLVED, b.getState());
            assertTrue(sl.isBundlePersistentlyStarted(b));
            sl.setStartLevel(3);
            assertEquals(Integer.valueOf(3), changed.poll(10, TimeUnit.SECONDS));
            assertEquals(Bundle.ACTIVE, b.getState());
            sl.setStartLevel(1);
            assertEquals(Integer.valueOf(1), changed.poll(10, TimeUnit.SECONDS));
            assertEquals(Bundle.RESOLVED, b.getState());

            try {
                // Level 0 is refused, and so is a new level for the system bundle.
                sl.setStartLevel(0);
                fail();
            } catch (IllegalArgumentException e) {
            }
            try {
                sl.setBundleStartLevel(ctx.getBundle(0), 2);
                fail();
            } catch (IllegalArgumentException e) {
            }

            // a new framework on the same storage keeps the levels: the bundle stays stopped
            smf.smf.close();
            Properties props = new Properties();
            props.put(Constants.KEY_BUNDLES_DATA_DIRECTORY, smf.storage.getPath());
            SMF again = new SMF(new DefaultPlatform(props));
            again.launch();
            BundleContext ctx2 = again.getBundleContext();
            StartLevel sl2 = (StartLevel) ctx2.getService(ctx2.getServiceReference(StartLevel.class.getName()));
            Bundle b2 = ctx2.getBundle(b.getBundleId());
            // The active level is back at 1 while the bundle's level 3 was kept, so the
            // persistently started bundle is not running.
            assertEquals(1, sl2.getStartLevel());
            assertEquals(2, sl2.getInitialBundleStartLevel());
            assertEquals(3, sl2.getBundleStartLevel(b2));
            assertEquals(Bundle.INSTALLED, b2.getState());
            again.close();
        } finally {
            smf.shutdown();
        }
    }
}
