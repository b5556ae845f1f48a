/*
 * Checks that the simple driver locator registers its DriverLocator service only while a
 * SAXParserFactory is available, here supplied by the 006_ibm bundle. It also checks that
 * findDrivers and loadDriver answer from the bundle's drivers.xml table. The second test copies
 * the locator bundle's jar with the table rewritten to point a driver id at a temporary file URL,
 * so loadDriver can be shown to open that URL. locator, props and readAll are helpers shared by
 * both tests.
 */
package com.ibm.osg.sample.simpledriverlocator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.osg.smf.harness.SMFHarness;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.device.DriverLocator;

/** The DriverLocator, registered while a SAXParserFactory service (006's parser bundle) is. */
public class DriverLocatorTest {

    @Test
    public void findsDriversWhileAParserIsRegistered() throws Exception {
        SMFHarness smf = SMFHarness.launch(null);
        try {
            smf.start("013_simpledriverlocator");
            BundleContext ctx = smf.context();
            // The parser bundle has not started yet, so no locator is registered.
            assertNull(ctx.getServiceReference(DriverLocator.class.getName()));
            Bundle parser = smf.start("006_ibm");
            DriverLocator locator = locator(ctx);

            // The value Serial matches a table entry, which shows that the value is compared
            // without regard to case; both driver ids for that category come back in this order.
            assertArrayEquals(new String[] {"com.ibm.osg.sample.driver.serial", "com.ibm.osg.sample.driver.modem"},
                    locator.findDrivers(props("DEVICE_CATEGORY", "Serial")));
            // A lower-case key and value still match, so the key is also compared without regard
            // to case.
            Hashtable usb = props("device_category", "usb");
            // An extra property that no table entry names does not stop the match.
            usb.put("DEVICE_SERIAL", Integer.valueOf(5));
            assertArrayEquals(new String[] {"com.ibm.osg.sample.driver.usb"}, locator.findDrivers(usb));
            // A category with no drivers gives null, not an empty array.
            assertNull(locator.findDrivers(props("DEVICE_CATEGORY", "tape")));
            try {
                // An unknown id fails with an IOException that names the id.
                locator.loadDriver("com.ibm.osg.sample.driver.none");
                fail();
            } catch (IOException e) {
                assertEquals("Unable to create inputstream for DriverID com.ibm.osg.sample.driver.none", e.getMessage());
            }
            try {
                locator.loadDriver(null);
                fail();
            } catch (IOException e) {
            }

            // Stopping the parser bundle withdraws the factory, and the locator service goes with
            // it.
            parser.stop();
            assertNull(ctx.getServiceReference(DriverLocator.class.getName()));
        } finally {
            smf.shutdown();
        }
    }

    /** A bundle jar whose table names a driver at a file URL: loadDriver opens it. */
    @Test
    public void loadDriverOpensTheDriversUrl() throws Exception {
        File driver = File.createTempFile("driver", ".jar");
        File jar = File.createTempFile("locator", ".jar");
        SMFHarness smf = SMFHarness.launch(null);
        try {
            Files.write(driver.toPath(), "driver bytes".getBytes());
            String table = "<drivers><property name='DEVICE_CATEGORY' value='serial'><driver id='d1' url='"
                    + driver.toURI() + "'/></property></drivers>";
            try (JarFile in = new JarFile(SMFHarness.bundleJar("013_simpledriverlocator"));
                    JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()), in.getManifest())) {
                // META-INF entries are skipped because the JarOutputStream constructor already
                // writes the manifest; copying it again would add a duplicate entry.
                for (JarEntry e : java.util.Collections.list(in.entries())) {
                    if (e.getName().startsWith("META-INF/"))
                        continue;
                    out.putNextEntry(new JarEntry(e.getName()));
                    // Only drivers.xml is replaced, by the table that names d1 at the driver
                    // file's URL.
                    out.write(e.getName().equals("drivers.xml") ? table.getBytes() : readAll(in.getInputStream(e)));
                }
            }
            BundleContext ctx = smf.context();
            // The copied locator bundle is started before the parser bundle, just as in the first
            // test.
            ctx.installBundle(jar.toURI().toString()).start();
            smf.start("006_ibm");
            DriverLocator locator = locator(ctx);
            // The table's value serial matches SERIAL in the query.
            assertArrayEquals(new String[] {"d1"}, locator.findDrivers(props("DEVICE_CATEGORY", "SERIAL")));
            try (InputStream in = locator.loadDriver("d1")) {
                assertEquals("driver bytes", new String(readAll(in)));
            }
        } finally {
            smf.shutdown();
            driver.delete();
            jar.delete();
        }
    }

    private static DriverLocator locator(BundleContext ctx) {
        return (DriverLocator) ctx.getService(ctx.getServiceReference(DriverLocator.class.getName()));
    }

    private static Hashtable props(String key, String value) {
        Hashtable props = new Hashtable();
        props.put(key, value);
        return props;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The loop ends when read returns -1 at the end of the stream; with a 4096-byte buffer,
        // read never returns 0.
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        return out.toByteArray();
    }
}
