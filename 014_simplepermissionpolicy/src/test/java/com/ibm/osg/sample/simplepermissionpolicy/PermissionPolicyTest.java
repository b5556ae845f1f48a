package com.ibm.osg.sample.simplepermissionpolicy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.jar.JarEntry;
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
                out.write("# reads properties\n(java.util.PropertyPermission \"*\" \"read\")\n// bad:\n(nonsense\n".getBytes());
            }
            BundleContext ctx = smf.context();
            PermissionAdmin pa = (PermissionAdmin) ctx.getService(ctx.getServiceReference(PermissionAdmin.class.getName()));
            PermissionInfo[] some = {new PermissionInfo("(java.io.FilePermission \"/x\" \"read\")")};
            pa.setPermissions("gone:location", some);

            Bundle policy = smf.start("014_simplepermissionpolicy");
            String out = smf.output();
            assertTrue(out, out.contains("Info: Set permissions for bundle id: " + policy.getBundleId()));
            assertTrue(out, out.contains("Info: Set default permissions"));
            assertTrue(out, out.contains("Info: Cleared permissions for location: gone:location"));
            assertArrayEquals(new PermissionInfo[] {new PermissionInfo("(java.security.AllPermission)")},
                    pa.getPermissions(policy.getLocation()));
            assertEquals(3, pa.getDefaultPermissions().length);
            assertNull(pa.getPermissions("gone:location"));

            Bundle reader = ctx.installBundle(jar.toURI().toString());
            out = smf.output();
            assertTrue(out, out.contains("Info: Set permissions for bundle id: " + reader.getBundleId()));
            assertTrue(out, out.contains("Warning: Permission incorrectly encoded: (nonsense"));
            assertArrayEquals(new PermissionInfo[] {new PermissionInfo("(java.util.PropertyPermission \"*\" \"read\")")},
                    pa.getPermissions(reader.getLocation()));

            reader.uninstall();
            assertTrue(smf.output(), smf.output().contains("Info: Cleared permissions for location: " + reader.getLocation()));
            assertNull(pa.getPermissions(reader.getLocation()));
        } finally {
            smf.shutdown();
            jar.delete();
        }
    }
}
