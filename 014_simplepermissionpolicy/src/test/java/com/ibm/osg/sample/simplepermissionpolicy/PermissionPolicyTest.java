/*
 * Runs the permission policy bundle against PermissionAdmin, first in process and then through the
 * start command under a security manager. The first test prepares a stale entry for an unknown
 * location and a jar holding a permission.info file. It then checks what the policy sets when it
 * starts, when another bundle is installed and when that bundle is uninstalled, through
 * PermissionAdmin and the messages in the framework output. The second test builds the filereader
 * bundle with and without its permission.info and shows that only the granted copy may read
 * data.txt.
 */
package com.ibm.osg.sample.simplepermissionpolicy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;
import com.ibm.osg.smf.harness.TestBundles;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.permissionadmin.PermissionAdmin;
import org.osgi.service.permissionadmin.PermissionInfo;

/** Permissions set from each bundle's /META-INF/permission.info through PermissionAdmin. */
public class PermissionPolicyTest {

    @Test
    public void appliesAndClearsPermissionInfo() throws Exception {
        File jar = File.createTempFile("perm", ".jar");
        SMFHarness smf = SMFHarness.launch(null);
        try {
            Manifest mf = new Manifest();
            mf.getMainAttributes().putValue("Manifest-Version", "1.0");
            mf.getMainAttributes().putValue("Bundle-Name", "Reader");
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()), mf)) {
                out.putNextEntry(new JarEntry("META-INF/permission.info"));
                // The resource holds a comment line starting with #, one valid permission, a line
                // starting with // and one malformed entry. Only the valid entry is to be set, and
                // the malformed one is to be reported.
                out.write("# reads properties\n(java.util.PropertyPermission \"*\" \"read\")\n// bad:\n(nonsense\n".getBytes());
            }
            BundleContext ctx = smf.context();
            PermissionAdmin pa = (PermissionAdmin) ctx.getService(ctx.getServiceReference(PermissionAdmin.class.getName()));
            PermissionInfo[] some = {new PermissionInfo("(java.io.FilePermission \"/x\" \"read\")")};
            // No installed bundle has this location, so the policy's start must clear it.
            pa.setPermissions("gone:location", some);

            Bundle policy = smf.start("014_simplepermissionpolicy");
            String out = smf.output();
            assertTrue(out, out.contains("Info: Set permissions for bundle id: " + policy.getBundleId()));
            assertTrue(out, out.contains("Info: Set default permissions"));
            assertTrue(out, out.contains("Info: Cleared permissions for location: gone:location"));
            // The policy bundle itself is given AllPermission.
            assertArrayEquals(new PermissionInfo[] {new PermissionInfo("(java.security.AllPermission)")},
                    pa.getPermissions(policy.getLocation()));
            // Three default permissions are set when the policy starts.
            assertEquals(3, pa.getDefaultPermissions().length);
            assertNull(pa.getPermissions("gone:location"));

            // Installing alone sets the permissions; the bundle is never started.
            Bundle reader = ctx.installBundle(jar.toURI().toString());
            out = smf.output();
            assertTrue(out, out.contains("Info: Set permissions for bundle id: " + reader.getBundleId()));
            assertTrue(out, out.contains("Warning: Permission incorrectly encoded: (nonsense"));
            assertArrayEquals(new PermissionInfo[] {new PermissionInfo("(java.util.PropertyPermission \"*\" \"read\")")},
                    pa.getPermissions(reader.getLocation()));

            // Uninstalling clears the permissions stored for the bundle's location.
            reader.uninstall();
            assertTrue(smf.output(), smf.output().contains("Info: Cleared permissions for location: " + reader.getLocation()));
            assertNull(pa.getPermissions(reader.getLocation()));
        } finally {
            smf.shutdown();
            jar.delete();
        }
    }

    /**
     * The start command under a security manager, with 012 and 014: a bundle reads the file that
     * its permission.info grants; the same bundle without permission.info is refused.
     */
    @Test
    public void enforcedUnderSecurityManager() throws Exception {
        File dir = Files.createTempDirectory("smfsecurity").toFile();
        Files.write(new File(dir, "data.txt").toPath(), "hello".getBytes());
        File policy = new File(dir, "all.policy");
        // A Java policy granting AllPermission, passed to the JVM so that the framework can start
        // under the security manager.
        Files.write(policy.toPath(), "grant { permission java.security.AllPermission; };".getBytes());
        File granted = TestBundles.build("filereader").getAbsoluteFile();
        File plain = new File(dir, "plain.jar");
        // The plain copy keeps the same classes but has no permission.info; its manifest is
        // supplied again through the constructor.
        try (JarFile in = new JarFile(granted);
             JarOutputStream out = new JarOutputStream(Files.newOutputStream(plain.toPath()), in.getManifest())) {
            for (JarEntry entry : Collections.list(in.entries())) {
                if (!entry.getName().startsWith("META-INF/")) {
                    out.putNextEntry(new JarEntry(entry.getName()));
                    SMFHarness.copy(in.getInputStream(entry), out);
                }
            }
        }
        // The bundle order sets the ids: the policy bundle, then 012, then the granted reader,
        // then the plain copy. That is why the reader lines below expect bundle 3 and bundle 4.
        Process p = SMFHarness.startCommand(dir,
                new String[] {"-Djava.security.manager", "-Djava.security.policy=" + policy},
                new String[] {SMFHarness.bundleJar("014_simplepermissionpolicy").getPath(),
                        SMFHarness.bundleJar("012_simple").getPath(), granted.getPath(), plain.getPath()},
                "close\n");
        String out = SMFHarness.output(p);
        // " Hi" shows that the simple bundle started under the security manager.
        assertTrue(out, out.contains(" Hi"));
        assertTrue(out, out.contains("bundle 3 read hello"));
        assertTrue(out, out.contains("bundle 4 refused"));
        assertEquals(0, p.exitValue());
    }
}
