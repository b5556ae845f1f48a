/*
 * Exercises the smfbd snapshot support against a stub BundleServer whose files live in a fresh
 * temporary folder, with bundle jars under bundles/ and snapshots under snapshots/. Before each
 * test the server starts on a system-chosen port with user dev and password pw and gets a copy of
 * 012_simple.jar; after each test it is stopped. One test runs the launcher as a separate process
 * fed scripted console input, and the other drives SnapShotCommandProvider inside a harness
 * framework.
 */
package com.ibm.osg.smf.smfbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.Constants;
import com.ibm.osg.smf.harness.SMFHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;

import stubs.bundleserver.BundleServer;

public class SnapshotTest {
    File folder;
    BundleServer server;

    @Before
    public void startServer() throws Exception {
        folder = Files.createTempDirectory("bdserver").toFile();
        // Port 0 asks for a free port, read back later with getPort; the credentials must match
        // those the tests pass as properties.
        server = new BundleServer(0, folder, "dev", "pw");
        Files.copy(SMFHarness.bundleJar("012_simple").toPath(), new File(folder, "bundles/012_simple.jar").toPath());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The start command with the server set: the launcher installs smfbd:/012_simple.jar from
     * the server (download statistics shown) and creates the snapshot commands; loadsnapshot
     * relaunches the framework with the stored bundles, downloading again; a bundle the server
     * lacks is refused.
     */
    @Test
    public void startCommandInstallsFromTheServerAndLoadsSnapshots() throws Exception {
        File dir = Files.createTempDirectory("smf-start").toFile();
        // 256 bytes per dot makes even a small jar print dots; missing.jar is absent from the
        // folder, so the server answers 404 for it.
        Process p = SMFHarness.startCommand(dir, new String[] {
                "-D" + Constants.KEY_SERVER + "=localhost:" + server.getPort(),
                "-D" + Constants.KEY_INITIALUSER + "=dev", "-D" + Constants.KEY_INITIALUSERPW + "=pw",
                "-D" + Constants.KEY_SHOW_DOWNLOAD_STATISTICS + "=true", "-D" + Constants.KEY_BYTES_PER_DOT + "=256" },
                new String[] { "smfbd:/012_simple.jar", "smfbd:/missing.jar" },
                "storesnapshot s1\nloadsnapshot s1\nclose\n");
        String text = SMFHarness.output(p);
        long size = SMFHarness.bundleJar("012_simple").length();
        String stats = "012_simple.jar: " + size + " bytes";
        int first = text.indexOf(stats);
        // The statistics line must appear twice, once for the first install and once for the
        // download during loadsnapshot, with dots printed before the first one.
        assertTrue(text, first > 0 && text.indexOf("....") < first && text.indexOf(stats, first + 1) > first);
        assertTrue(text, text.contains("404"));
        // The load output lists the record with an empty replaces field, after the bundle has said
        // goodbye while the framework shut down.
        int load = text.indexOf("RequiredBundle= smfbd:/012_simple.jar replaces= ");
        assertTrue(text, load > 0 && text.indexOf("Simple Bundle Bye") < load);
        // After that line the bundle is started again and greets once more.
        assertTrue(text, text.indexOf("Starting smfbd:/012_simple.jar") > load && text.lastIndexOf("Simple Bundle Hi") > load);
        assertEquals(text, 0, p.exitValue());
    }

    /**
     * In-process: loadsnapshot brings back the stored set (a bundle uninstalled since comes
     * back active, one not in the snapshot goes), skips records that replace another bundle,
     * relaunches the framework when a bundle fails to install, and leaves the framework as it is
     * when the server has no such snapshot.
     */
    @Test
    public void loadSnapshotRestoresTheStoredBundles() throws Exception {
        Properties props = new Properties();
        props.put(Constants.KEY_SERVER, "localhost:" + server.getPort());
        props.put(Constants.KEY_CURRENTUSER, "dev");
        // Only the password is given here; the user comes from currentUser, which ServerConnection
        // prefers over initialUser.
        props.put(Constants.KEY_INITIALUSERPW, "pw");
        SMFHarness smf = SMFHarness.launch(props);
        try {
            // The provider is created directly; the help check that follows shows that its
            // commands reached the console.
            new SnapShotCommandProvider(smf.smf, smf.platform);
            assertTrue(smf.command("help").contains("storesnapshot"));
            assertTrue(smf.command("storesnapshot").contains("Usage: storesnapshot"));
            assertTrue(smf.command("loadsnapshot").contains("Usage: loadsnapshot"));

            Bundle log = smf.start("stubs/logservice");
            Bundle simple = smf.start("012_simple");
            String location = simple.getLocation();
            smf.command("storesnapshot s1");
            String stored = new String(Files.readAllBytes(new File(folder, "snapshots/s1").toPath()));
            // storeSnapshot writes each bundle except the system bundle (id 0) as its location, a
            // tab and a newline, so every replaces field is empty.
            assertEquals(log.getLocation() + "\t\n" + location + "\t\n", stored);

            simple.uninstall();
            smf.command("loadsnapshot s1");
            Bundle[] bundles = smf.context().getBundles();
            // Three bundles: the system bundle plus the two from the snapshot, in their stored
            // order.
            assertEquals(3, bundles.length);
            assertEquals(log.getLocation(), bundles[1].getLocation());
            assertEquals(location, bundles[2].getLocation());
            assertEquals(Bundle.ACTIVE, bundles[1].getState());
            assertEquals(Bundle.ACTIVE, bundles[2].getState());
            assertTrue(smf.smf.isActive());

            // s2 holds a record that replaces smfbd:/old.jar, which is skipped, and a record for a
            // jar that does not exist, which fails to install.
            Files.write(new File(folder, "snapshots/s2").toPath(), (location + "\tsmfbd:/old.jar\nfile:/no/such.jar\t\n").getBytes());
            assertTrue(smf.command("loadsnapshot s2").contains("Error installing bundle"));
            // After the failed install the framework is relaunched and only the system bundle is
            // left.
            assertEquals(1, smf.context().getBundles().length);
            assertTrue(smf.smf.isActive());

            String error = smf.command("loadsnapshot nosuch");
            // ServerConnection.getInputStream reports a failed answer as "name: code message", so
            // a missing snapshot shows as "nosuch: 404".
            assertTrue(error, error.contains("nosuch: 404"));
            assertTrue(smf.smf.isActive());
        } finally {
            smf.shutdown();
        }
    }
}
