/*
 * Tests the 018_watchdog bundle in an SMFHarness framework that runs config-admin and eclipse
 * stubs. The first two tests run the real installer so that there is a native install to undo.
 * They then uninstall a control bundle and follow the NativeInstallBundle and
 * NativeInstallWatchDog configuration records through the watchdog's first pass, and through a
 * second pass after the watchdog is stopped and started again. The third test seeds RestartActions
 * under the watchdog's pid before the watchdog starts. The temporary folder and the
 * ConfigurationAdmin reference are set in launch and used by every test.
 */
package com.ibm.osg.service.deviceagent.nativeinstall.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;

public class BundleWatchDogTest {
    static final String PLUGIN = "com.ibm.osg.service.deviceagent.nativeinstall.plugin";

    File tmp;
    SMFHarness smf;
    ConfigurationAdmin cm;

    @Before
    public void launch() throws Exception {
        tmp = Files.createTempDirectory("watchdog").toFile();
        Properties props = new Properties();
        // The configured site is tmp/site, the same folder the first two tests create and fill.
        props.put("org.eclipse.update.configuredSites", new File(tmp, "site").getPath());
        smf = SMFHarness.launch(props);
        smf.start("stubs/cm");
        smf.start("stubs/eclipse");
        // The ConfigurationAdmin reference is fetched once here; every item call reads through it.
        cm = (ConfigurationAdmin) smf.context().getService(
                smf.context().getServiceReference(ConfigurationAdmin.class.getName()));
    }

    @After
    public void shutdown() {
        smf.shutdown();
        System.getProperties().remove("com.ibm.osg.service.deviceagent.nativeinstall.outputPath");
        System.getProperties().remove("com.ibm.osg.service.deviceagent.nativeinstall.default");
    }

    /**
     * Polls up to 300 times at 100 ms; the final assertTrue calls the condition again, so success
     * on the last poll passes and a timeout fails.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++)
            Thread.sleep(100);
        assertTrue(condition.call());
    }

    /**
     * Reads one key of the pid's configuration properties as a String.
     */
    String item(String pid, String key) throws Exception {
        return (String) cm.getConfiguration(pid, null).getProperties().get(key);
    }

    @Test
    public void undoesTheNativeInstallWhenItsControlBundleIsUninstalled() throws Exception {
        File site = new File(tmp, "site");
        site.mkdirs();
        File out = new File(tmp, "out");
        System.setProperty("com.ibm.osg.service.deviceagent.nativeinstall.outputPath", out.getPath());
        System.setProperty("com.ibm.osg.service.deviceagent.nativeinstall.default", site.toURI().toURL().toString());
        // The watchdog starts before the installer, so it is running when the installer's control
        // bundle comes and goes.
        smf.start("015_deviceagent");
        Bundle watchdog = smf.start("018_watchdog");
        Bundle installer = smf.start("016_commoninstall");
        await(() -> installer.getState() == Bundle.UNINSTALLED);
        // Replacing "plugin" with "feature" in PLUGIN gives the feature id,
        // com.ibm.osg.service.deviceagent.nativeinstall.feature.
        File extracted = new File(out, "features/" + PLUGIN.replace("plugin", "feature") + "/feature.xml");
        assertTrue(extracted.isFile());

        // a control bundle of the install, with an uninstall program
        File ran = new File(tmp, "ran");
        // The control bundle's headers: nativeInstallWatchDog marks it for the watchdog,
        // bundleName names the record's pid, and uninstallPgm is a command whose only trace is the
        // ran file.
        Manifest mf = new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        mf.getMainAttributes().putValue("nativeInstallWatchDog", "yes");
        mf.getMainAttributes().putValue("bundleName", "NativeInstallBundle");
        mf.getMainAttributes().putValue("uninstallPgm", "touch " + ran.getPath());
        File control = new File(tmp, "control.jar");
        // A jar that holds only the manifest.
        new JarOutputStream(new FileOutputStream(control), mf).close();
        // Installing and at once uninstalling the jar is what sets off the watchdog's first pass.
        smf.context().installBundle(control.toURI().toURL().toString()).uninstall();

        // DeviceID goes back to "none", the value the installer test sees while an install is
        // still pending.
        await(() -> "none".equals(item("NativeInstallBundle", "NativeInstallBundle/DeviceID")));
        assertTrue(ran.isFile());
        assertFalse(extracted.exists());
        for (Bundle b : smf.context().getBundles())
            assertFalse(b.getLocation(), b.getLocation().contains(PLUGIN));
        // After the first pass storeProps is "true" and the feature folder is still in the site;
        // the site uninstall is left for the restart pass.
        assertEquals("true", item("NativeInstallWatchDog", "storeProps"));
        File feature = new File(site, "features/" + PLUGIN.replace("plugin", "feature") + "_1.0.0");
        assertTrue(feature.isDirectory());

        // after a restart the feature is uninstalled from the site
        watchdog.stop();
        watchdog.start();
        await(() -> "false".equals(item("NativeInstallWatchDog", "storeProps")));
        assertFalse(feature.exists());
        assertFalse(new File(site, "plugins/" + PLUGIN + "_1.0.0.jar").exists());
    }

    @Test
    public void theRestartPassRunsNoProgramWhereTheControlBundleNamedNone() throws Exception {
        // The log stub starts first, so the watchdog's messages reach a LogReaderService this test
        // can read.
        smf.start("stubs/logservice");
        File site = new File(tmp, "site");
        site.mkdirs();
        System.setProperty("com.ibm.osg.service.deviceagent.nativeinstall.outputPath", new File(tmp, "out").getPath());
        System.setProperty("com.ibm.osg.service.deviceagent.nativeinstall.default", site.toURI().toURL().toString());
        smf.start("015_deviceagent");
        Bundle watchdog = smf.start("018_watchdog");
        Bundle installer = smf.start("016_commoninstall");
        await(() -> installer.getState() == Bundle.UNINSTALLED);
        // 016's own control bundle names no uninstall program
        for (Bundle b : smf.context().getBundles())
            if (b.getLocation().equals("smfbd:/NativeInstallControl.jar"))
                b.uninstall();
        await(() -> "true".equals(item("NativeInstallWatchDog", "storeProps")));

        watchdog.stop();
        watchdog.start();
        await(() -> "false".equals(item("NativeInstallWatchDog", "storeProps")));
        // No log message may contain "exec", which is how the test checks that the restart pass
        // ran no program.
        LogReaderService reader = (LogReaderService) smf.context().getService(
                smf.context().getServiceReference(LogReaderService.class.getName()));
        for (Enumeration e = reader.getLog(); e.hasMoreElements();) {
            String message = ((LogEntry) e.nextElement()).getMessage();
            assertFalse(message, message.contains("exec"));
        }
    }

    @Test
    public void runsThePendingRestartActionsWhenConfigurationAdminAppears() throws Exception {
        File file = new File(tmp, "x.jar");
        file.createNewFile();
        Hashtable<String, String> props = new Hashtable<>();
        // RestartActions is a comma-separated list, here a single deletefile action after a
        // leading comma; once it runs the value must become "".
        props.put("RestartActions", ",deletefile:" + file.getPath());
        // Written before the watchdog starts, so the action is already pending when the watchdog
        // finds ConfigurationAdmin.
        cm.getConfiguration("com.ibm.osg.service.deviceagent.nativeinstall.watchdog", null).update(props);

        smf.start("018_watchdog");
        await(() -> "".equals(item("com.ibm.osg.service.deviceagent.nativeinstall.watchdog", "RestartActions")));
        assertFalse(file.exists());
    }
}
