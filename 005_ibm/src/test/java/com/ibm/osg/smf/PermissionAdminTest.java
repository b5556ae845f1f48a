/*
 * Sets default and per-location permissions through the framework's PermissionAdmin service,
 * closes the framework, and reads them back from a new framework opened on the same storage
 * folder.
 */
package com.ibm.osg.smf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.osg.smf.harness.SMFHarness;
import com.ibm.osg.smf.platform.DefaultPlatform;

import java.util.Properties;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.permissionadmin.PermissionAdmin;
import org.osgi.service.permissionadmin.PermissionInfo;

public class PermissionAdminTest {

    /**
     * Looks up the PermissionAdmin reference and returns its service object; the tests rely on the
     * framework having registered it at launch.
     */
    static PermissionAdmin service(BundleContext ctx) {
        return (PermissionAdmin) ctx.getService(ctx.getServiceReference(PermissionAdmin.class.getName()));
    }

    /** The framework's PermissionAdmin service keeps default and per-location permissions across launches. */
    @Test
    public void permissionsAreKept() throws Exception {
        SMFHarness smf = SMFHarness.launch(null);
        try {
            PermissionAdmin pa = service(smf.context());
            // Fresh storage holds no per-location permissions, so getLocations gives null rather
            // than an empty array.
            assertNull(pa.getLocations());
            PermissionInfo[] defaults = { new PermissionInfo("java.util.PropertyPermission", "*", "read") };
            PermissionInfo[] own = { new PermissionInfo("java.security.AllPermission", "", "") };
            pa.setDefaultPermissions(defaults);
            pa.setPermissions("file:a.jar", own);
            pa.setPermissions("file:b.jar", own);
            // Setting null removes the entry for b.jar, which is why only a.jar is listed after
            // relaunch.
            pa.setPermissions("file:b.jar", null);
            smf.smf.close();

            Properties props = new Properties();
            props.put(Constants.KEY_BUNDLES_DATA_DIRECTORY, smf.storage.getPath());
            SMF again = new SMF(new DefaultPlatform(props));
            again.launch();
            pa = service(again.getBundleContext());
            assertArrayEquals(defaults, pa.getDefaultPermissions());
            assertArrayEquals(own, pa.getPermissions("file:a.jar"));
            assertEquals("[file:a.jar]", java.util.Arrays.toString(pa.getLocations()));
            again.close();
        } finally {
            smf.shutdown();
        }
    }
}
