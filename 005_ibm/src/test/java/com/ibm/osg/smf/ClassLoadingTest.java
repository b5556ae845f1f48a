/*
 * Runs the framework in-process through SMFHarness and checks class and resource loading: package
 * wiring between the test bundles and its rewiring after update and refresh, nested
 * Bundle-ClassPath jars with dynamic imports, bundle: URLs, the rejection of JXE bundles and
 * native library lookup. Each test builds its jars with TestBundles, launches a fresh harness and
 * shuts it down in a finally block, so a failed assertion leaves no framework running; output() is
 * searched for the lines the test activators print.
 */
package com.ibm.osg.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.osg.smf.harness.SMFHarness;
import com.ibm.osg.smf.harness.TestBundles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

public class ClassLoadingTest {

    /** Import-Package wired to the exporter; update keeps the old wiring until refreshPackages rewires. */
    @Test
    public void importExportAndRefresh() throws Exception {
        File exporterJar = TestBundles.build("exporter");
        File importerJar = TestBundles.build("importer", "exporter");
        File exporter2Jar = TestBundles.build("exporter2");
        SMFHarness smf = SMFHarness.launch(null);
        try {
            BundleContext ctx = smf.context();
            Bundle importer = ctx.installBundle(importerJar.toURI().toString());
            try {
                // With no exporter installed the import cannot resolve, and the exception message
                // must name the missing package.
                importer.start();
                fail("resolved without exporter");
            } catch (BundleException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("test.exporter.api"));
            }
            Bundle exporter = ctx.installBundle(exporterJar.toURI().toString());
            importer.start();
            assertTrue(smf.output().contains("importer sees hello 1"));
            Class<?> greeter = importer.loadClass("test.exporter.api.Greeter");
            // Both loaders must hand out the very same Class object, proving the importer
            // delegates to the exporter rather than loading its own copy.
            assertSame(exporter.loadClass("test.exporter.api.Greeter"), greeter);

            PackageAdmin pa = (PackageAdmin) ctx.getService(ctx.getServiceReference(PackageAdmin.class.getName()));
            ExportedPackage ep = pa.getExportedPackage("test.exporter.api");
            assertSame(exporter, ep.getExportingBundle());
            assertEquals(Arrays.asList(importer), Arrays.asList(ep.getImportingBundles()));
            assertEquals(1, pa.getExportedPackages(exporter).length);
            // A null bundle asks for every exported package, so the count lies well above the
            // exporter's single one.
            assertTrue(pa.getExportedPackages((Bundle) null).length > 20);

            // After the update the old package is only marked removal pending; the importer keeps
            // its old wiring and still sees the first Greeter.
            exporter.update(new FileInputStream(exporter2Jar));
            assertTrue(ep.isRemovalPending());
            assertSame(greeter, importer.loadClass("test.exporter.api.Greeter"));

            CountDownLatch refreshed = new CountDownLatch(1);
            // The listener is added before refreshPackages because the refresh finishes
            // asynchronously and could otherwise fire its event unseen.
            ctx.addFrameworkListener(e -> {
                if (e.getType() == FrameworkEvent.PACKAGES_REFRESHED)
                    refreshed.countDown();
            });
            // A null argument refreshes all bundles touched by pending removals; the importer is
            // stopped, rewired to the new exporter and restarted, hence the second "importer sees"
            // line.
            pa.refreshPackages(null);
            assertTrue(refreshed.await(10, TimeUnit.SECONDS));
            Class<?> greeter2 = importer.loadClass("test.exporter.api.Greeter");
            assertNotSame(greeter, greeter2);
            assertEquals("hello 2", greeter2.getMethod("greeting").invoke(null));
            assertEquals(Bundle.ACTIVE, importer.getState());
            assertTrue(smf.output().contains("importer sees hello 2"));
            assertEquals("2.0", pa.getExportedPackage("test.exporter.api").getSpecificationVersion());
        } finally {
            smf.shutdown();
        }
    }

    /** Bundle-ClassPath with a nested jar, DynamicImport-Package, bundle: resource URLs. */
    @Test
    public void bundleClassPathAndResources() throws Exception {
        File exporterJar = TestBundles.build("exporter");
        File classpathJar = TestBundles.build("classpath", "exporter");
        SMFHarness smf = SMFHarness.launch(null);
        try {
            BundleContext ctx = smf.context();
            CountDownLatch error = new CountDownLatch(1);
            // Registered before installing, since the error about the missing.jar classpath entry
            // is reported as a framework event during install, not thrown.
            ctx.addFrameworkListener(e -> {
                if (e.getType() == FrameworkEvent.ERROR && e.getThrowable().getMessage().contains("missing.jar"))
                    error.countDown();
            });
            Bundle exporter = ctx.installBundle(exporterJar.toURI().toString());
            exporter.start();
            Bundle cp = ctx.installBundle(classpathJar.toURI().toString());
            assertTrue(error.await(10, TimeUnit.SECONDS));

            // The class comes from the nested jar, and its Greeter reference resolves through the
            // dynamic import to the exporter, giving "inner hello 1".
            assertEquals("inner hello 1", cp.loadClass("test.inner.Inner").newInstance().toString());
            assertSame(exporter.loadClass("test.exporter.api.Greeter"), cp.loadClass("test.exporter.api.Greeter"));

            URL top = cp.getResource("x.txt");
            // The port holds the Bundle-ClassPath index: 0 is the bundle jar itself.
            assertEquals("bundle://" + cp.getBundleId() + ":0/x.txt", top.toExternalForm());
            // A URL rebuilt from text has a Handler without an entry, so openConnection looks the
            // entry up through Framework.findBundleEntry.
            assertEquals("top resource", read(new URL(top.toExternalForm())));
            URL inner = cp.getResource("/inner.txt");
            // Index 1 means the resource was found in the nested jar, the second classpath entry.
            assertEquals(1, inner.getPort());
            assertEquals("inner resource", read(new URL(inner.toExternalForm())));
            assertEquals(1, Collections.list(cp.getResources("x.txt")).size());
            URL imported = cp.getResource("test/exporter/api/greeting.txt");
            // A resource in an imported package is served by the exporter, so the host carries the
            // exporter's id.
            assertEquals(String.valueOf(exporter.getBundleId()), imported.getHost());
            assertEquals("greeting resource", read(imported));
        } finally {
            smf.shutdown();
        }
    }

    /** A JXE bundle can't be loaded without the J9 VM. */
    @Test
    public void jxeBundleFailsToLoad() throws Exception {
        File jxe = TestBundles.build("jxe");
        SMFHarness smf = SMFHarness.launch(null);
        try {
            smf.context().installBundle(jxe.toURI().toString());
            fail("JXE loaded");
        } catch (BundleException e) {
            // MessageFormat returns the key itself when the bundle lacks it, so this comparison
            // holds either way.
            assertEquals(Msg.formatter.getString("BUNDLE_JXE_LOAD_EXCEPTION"), e.getMessage());
            // Only the system bundle remains: a failed install leaves no bundle behind.
            assertEquals(1, smf.context().getBundles().length);
        } finally {
            smf.shutdown();
        }
    }

    /** A Bundle-NativeCode clause naming several osnames serves this system when one of them is its name. */
    @Test
    public void nativeCodeClauseWithSeveralOsNames() throws Exception {
        String lib = System.mapLibraryName("smftest");
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The first clause names an unknown system; the library must still match through the
        // second osname.
        mf.getMainAttributes().putValue("Bundle-NativeCode",
                "lib/" + lib + "; osname=NoSuchOS; osname=\"" + System.getProperty("os.name") + "\"");
        File jar = File.createTempFile("native", ".jar");
        jar.deleteOnExit();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
            out.putNextEntry(new JarEntry("lib/" + lib));
            // Arbitrary bytes: the test only checks that the library file is extracted, never
            // loads it.
            out.write(new byte[] { 1, 2, 3 });
        }
        SMFHarness smf = SMFHarness.launch(null);
        try {
            Bundle b = smf.context().installBundle(jar.toURI().toString());
            String path = smf.platform.findLibrary(b, "smftest");
            assertTrue(path, path != null && path.endsWith(lib) && new File(path).isFile());
        } finally {
            smf.shutdown();
        }
    }

    static String read(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            // The "\A" delimiter makes the whole stream a single token; trim drops any trailing
            // newline.
            return new java.util.Scanner(in).useDelimiter("\\A").next().trim();
        }
    }
}
