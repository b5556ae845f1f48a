/*
 * Tests the ECUService published by 019_service. The test reads the inventory from the service's
 * properties, feeds ECUUpdateService proxies into the framework to see which updates are applied,
 * and restarts the bundle to check that the applied update is kept in ecu.properties.
 */
package com.ibm.osg.service.ecuimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class ECUServiceTest {
    static final String ECU_SERVICE = "com.ibm.osg.service.osgiagent.ECUService";

    SMFHarness smf;

    /** Registers an ECUUpdateService of the given hardware type and version. */
    ServiceRegistration update(Bundle ecu, String type, String version) throws Exception {
        // The interface is loaded through the ecu bundle's loader; the proxy answers each method
        // by name from the map, and any other method gets null. For version "2" it names the image
        // "img-2" at version "1.2".
        Class<?> api = ecu.loadClass("com.ibm.osg.service.ecu.ECUUpdateService");
        Map<String, Object> answers = new HashMap<>();
        answers.put("getHWType", type);
        answers.put("getHWVersion", version);
        answers.put("getSoftwareName", "img-" + version);
        answers.put("getSoftwareVersion", "1." + version);
        answers.put("getDownloadFileName", "img.bin");
        answers.put("getDownload", new ByteArrayInputStream(new byte[1]));
        Object service = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] {api},
                (p, m, args) -> answers.get(m.getName()));
        return smf.context().registerService(api.getName(), service, null);
    }

    /**
     * Looks the reference up again on each call, so properties changed by an update are seen.
     */
    Object ecu(String key) {
        ServiceReference ref = smf.context().getServiceReference(ECU_SERVICE);
        return ref.getProperty(key);
    }

    @Test
    public void registersTheInventoryAppliesUpdatesAndKeepsThemAcrossRestarts() throws Exception {
        // ecu.properties lies in the working folder; it is deleted before and after so that a
        // previous run's state cannot leak in.
        File saved = new File("ecu.properties");
        saved.delete();
        smf = SMFHarness.launch(null);
        try {
            smf.start("stubs/cm");
            smf.start("015_deviceagent");
            Bundle ecu = smf.start("019_service");
            assertEquals("TCM", ecu("2/HW_Type"));
            assertEquals("1", ecu("2/HW_VERSION"));
            assertEquals("MAPM", ecu("4/HW_Type"));

            // An update for a version the ECU already has, or for a type no ECU has, leaves entry
            // 2 unchanged, with an empty image name.
            update(ecu, "TCM", "1");     // the version it has: no update
            update(ecu, "XYZ", "2");     // a type it has not
            assertEquals("1", ecu("2/HW_VERSION"));
            assertEquals("", ecu("2/IMAGE_LOAD_NAME"));

            // A new TCM version changes only entry 2; entry 1 keeps version "1".
            update(ecu, "TCM", "2");
            assertEquals("2", ecu("2/HW_VERSION"));
            assertEquals("img-2", ecu("2/IMAGE_LOAD_NAME"));
            assertEquals("1.2", ecu("2/IMAGE_LOAD_VERSION"));
            assertEquals("1", ecu("1/HW_VERSION"));

            // Stopping the bundle writes ecu.properties, and the start that follows reads the
            // update back.
            ecu.stop();
            assertTrue(saved.isFile());
            ecu.start();
            assertEquals("img-2", ecu("2/IMAGE_LOAD_NAME"));
        } finally {
            smf.shutdown();
            saved.delete();
        }
    }
}
