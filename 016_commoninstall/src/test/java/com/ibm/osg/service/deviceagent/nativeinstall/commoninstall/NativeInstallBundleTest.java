/*
 * Tests the 016_commoninstall installer bundle end to end in an SMFHarness framework that runs
 * config-admin and eclipse stubs. Each test points the installer at an output folder and a default
 * update site through system properties, starts it, and then checks four things: the files it
 * unpacked or copied, the bundles it installed, the agent events caught by a proxy EventService
 * listener, and the NativeInstallBundle configuration record. launch runs before every test, so
 * the listener is registered before the installer sends anything. shutdown clears both system
 * properties so one test's settings cannot reach the next.
 */
package com.ibm.osg.service.deviceagent.nativeinstall.commoninstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.cm.ConfigurationAdmin;

public class NativeInstallBundleTest {
    static final String FEATURE = "com.ibm.osg.service.deviceagent.nativeinstall.feature";
    static final String PLUGIN = "com.ibm.osg.service.deviceagent.nativeinstall.plugin_1.0.0.jar";

    File out;
    File site;
    SMFHarness smf;
    /**
     * A Vector is synchronized, so the listener can add to it from framework threads while the
     * test thread polls and reads it.
     */
    List<String> events = new Vector<>();

    @Before
    public void launch() throws Exception {
        // A new temporary folder for each test, so the out folder starts absent and the site
        // folder starts empty.
        File tmp = Files.createTempDirectory("nativeinstall").toFile();
        out = new File(tmp, "out");
        site = new File(tmp, "site");
        site.mkdirs();
        // The output path is set before launch, so the installer sees it whenever it starts.
        System.setProperty("com.ibm.osg.service.deviceagent.nativeinstall.outputPath", out.getPath());
        Properties props = new Properties();
        // The site folder is the framework's configured update site, and the tests' default-site
        // property is compared against it.
        props.put("org.eclipse.update.configuredSites", site.getPath());
        smf = SMFHarness.launch(props);
        // The stubs start before 015 and the installer, so the services those bundles look up are
        // already registered.
        smf.start("stubs/cm");
        smf.start("stubs/eclipse");
        // an EventService listener that keeps the messages it is sent
        Class<?> es = smf.start("015_deviceagent").loadClass("com.ibm.pvc.osgiagent.core.EventService");
        // EventService is loaded through the 015 bundle's class loader, so the listener has to be
        // a reflective proxy, and the event's getMessage is called by reflection for the same
        // reason; every proxied call returns null.
        Object listener = Proxy.newProxyInstance(es.getClassLoader(), new Class<?>[] {es}, (p, m, args) -> {
            if (m.getName().equals("eventCallBack"))
                events.add((String) args[0].getClass().getMethod("getMessage").invoke(args[0]));
            return null;
        });
        smf.context().registerService(es.getName(), listener, null);
    }

    @After
    public void shutdown() {
        smf.shutdown();
        System.getProperties().remove("com.ibm.osg.service.deviceagent.nativeinstall.outputPath");
        System.getProperties().remove("com.ibm.osg.service.deviceagent.nativeinstall.default");
    }

    /** Starts the installer and waits until it has uninstalled itself. */
    void runInstaller() throws Exception {
        Bundle installer = smf.start("016_commoninstall");
        // Polls up to 300 times at 100 ms, about 30 s, and stops as soon as the installer has
        // uninstalled itself; the assert fails the test on timeout.
        for (int i = 0; i < 300 && installer.getState() != Bundle.UNINSTALLED; i++)
            Thread.sleep(100);
        assertEquals(Bundle.UNINSTALLED, installer.getState());
    }

    Dictionary<?, ?> record() throws Exception {
        // The record is the properties of the ConfigurationAdmin configuration with pid
        // NativeInstallBundle.
        ConfigurationAdmin cm = (ConfigurationAdmin) smf.context().getService(
                smf.context().getServiceReference(ConfigurationAdmin.class.getName()));
        return cm.getConfiguration("NativeInstallBundle").getProperties();
    }

    /**
     * Linear scan by exact location string; returns null when no bundle has that location.
     */
    Bundle bundleAt(String location) {
        for (Bundle b : smf.context().getBundles())
            if (b.getLocation().equals(location))
                return b;
        return null;
    }

    @Test
    public void installsThePackedFeaturesTheControlBundleAndRemovesItself() throws Exception {
        // The default site is the configured site's URL, so it matches and the install goes ahead.
        System.setProperty("com.ibm.osg.service.deviceagent.nativeinstall.default", site.toURI().toURL().toString());
        runInstaller();

        File extracted = new File(out, "features/" + FEATURE + "/feature.xml");
        assertTrue(extracted.isFile());
        // The feature is copied into the site under its id with the _1.0.0 suffix.
        assertTrue(new File(site, "features/" + FEATURE + "_1.0.0/feature.xml").isFile());
        File plugin = new File(site, "plugins/" + PLUGIN);
        assertNotNull(bundleAt(plugin.toURI().toURL().toString()));
        assertNotNull(bundleAt("smfbd:/NativeInstallControl.jar"));
        // The expected text has getMessage's id:status:data shape: id ECLIPSE_INSTALL_BUNDLE,
        // status 0000, and data the feature id with its version.
        assertEquals(Arrays.asList("ECLIPSE_INSTALL_BUNDLE:0000:" + FEATURE + ":1.0.0"), events);
        Dictionary<?, ?> record = record();
        assertEquals("done", record.get("NativeInstallBundle/DeviceID"));
        assertEquals(site.toURI().toURL().toString(), record.get("NativeInstallBundle/UpdateSite"));
        assertEquals(FEATURE + ":1.0.0", record.get("NativeInstallBundle/InstalledFeatures"));
        // ProgramList holds the extracted feature.xml path followed by a comma; the message
        // argument prints the whole list on failure.
        assertTrue((String) record.get("NativeInstallBundle/ProgramList"), ((String) record.get("NativeInstallBundle/ProgramList"))
                .contains(extracted.getPath() + ","));

        // installed already: a second run only removes itself
        runInstaller();
        // The record now says done, so the second run sends no further event.
        assertEquals(1, events.size());
    }

    @Test
    public void withNoMatchingSiteItSaysSoAndInstallsNoFeature() throws Exception {
        // "/elsewhere/" is not the configured site, so status 0002 is sent with that value as its
        // data.
        System.setProperty("com.ibm.osg.service.deviceagent.nativeinstall.default", "/elsewhere/");
        runInstaller();

        assertEquals(Arrays.asList("ECLIPSE_INSTALL_BUNDLE:0002:/elsewhere/"), events);
        // File.list returns null for a folder that does not exist, so no feature folder was
        // created in the site.
        assertEquals(null, new File(site, "features").list());
        assertEquals("done", record().get("NativeInstallBundle/DeviceID"));
    }

    @Test
    public void whenTheArchiveCannotBeUnpackedItSaysSoAndStaysToInstallAgain() throws Exception {
        System.setProperty("com.ibm.osg.service.deviceagent.nativeinstall.default", site.toURI().toURL().toString());
        // With a zero-byte file where out should be, unpacking fails with a java.io exception,
        // which becomes the data of the 0001 event.
        Files.write(out.toPath(), new byte[0]); // a file where the output folder should be
        // Started directly rather than through runInstaller, because here the installer is
        // expected to stay ACTIVE; the loop waits for the first event instead.
        Bundle installer = smf.start("016_commoninstall");
        for (int i = 0; i < 300 && events.isEmpty(); i++)
            Thread.sleep(100);

        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("ECLIPSE_INSTALL_BUNDLE:0001:java.io."));
        assertEquals(null, new File(site, "features").list());
        assertEquals(Bundle.ACTIVE, installer.getState());
        // DeviceID stays "none", so the install is still pending.
        assertEquals("none", record().get("NativeInstallBundle/DeviceID"));
    }
}
