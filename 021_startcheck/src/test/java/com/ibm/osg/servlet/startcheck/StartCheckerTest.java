/*
 * Checks that the 021_startcheck bundle sets the system property OSGiRuntimeStartComplete to
 * "true" only when it starts after the HTTP service stub, the agent stub and an active
 * 020_osgiagentservlet bundle. Each test launches a fresh framework on a free HTTP port with the
 * log, eclipse and device agent bundles already started.
 */
package com.ibm.osg.servlet.startcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.osg.smf.harness.SMFHarness;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class StartCheckerTest {
    SMFHarness smf;

    @Before
    public void launch() throws Exception {
        // The property is process-wide, so it is cleared before launch and again after shutdown so
        // that one test's result cannot leak into the next.
        System.getProperties().remove("OSGiRuntimeStartComplete");
        Properties props = new Properties();
        props.put("org.osgi.service.http.port", String.valueOf(SMFHarness.freePort()));
        smf = SMFHarness.launch(props);
        smf.start("stubs/logservice");
        smf.start("stubs/eclipse");
        smf.start("015_deviceagent");
    }

    @After
    public void shutdown() {
        smf.shutdown();
        System.getProperties().remove("OSGiRuntimeStartComplete");
    }

    @Test
    public void startIsCompleteWithTheHttpServiceTheAgentAndItsServlet() throws Exception {
        smf.start("stubs/httpservice");
        smf.start("stubs/osgiagent");
        smf.start("020_osgiagentservlet");
        smf.start("021_startcheck");
        assertEquals("true", System.getProperty("OSGiRuntimeStartComplete"));
    }

    @Test
    public void startIsNotCompleteWhileTheServletIsNotActive() throws Exception {
        smf.start("stubs/httpservice");
        smf.start("stubs/osgiagent");
        // Installed but not started, the servlet bundle is not active, and the checker must then
        // leave the property unset.
        smf.install("020_osgiagentservlet");
        smf.start("021_startcheck");
        assertNull(System.getProperty("OSGiRuntimeStartComplete"));
    }

    @Test
    public void startsAndStaysIncompleteWithoutTheServlet() throws Exception {
        smf.start("stubs/httpservice");
        smf.start("stubs/osgiagent");
        // The checker itself still reaches ACTIVE without the servlet; it only withholds the
        // property.
        assertEquals(Bundle.ACTIVE, smf.start("021_startcheck").getState());
        assertNull(System.getProperty("OSGiRuntimeStartComplete"));
    }
}
