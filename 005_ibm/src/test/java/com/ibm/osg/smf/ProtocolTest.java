/*
 * Installs the launcher's URL stream handler factory and checks that a custom protocol handler and
 * bundle: URLs resolve, both for a URL built by hand and for one returned by getEntry.
 */
package com.ibm.osg.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ibm.osg.smf.harness.SMFHarness;
import com.ibm.osg.smf.harness.TestBundles;
import com.ibm.osg.smf.protocol.SMFHandlerFactory;

import java.net.URL;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class ProtocolTest {

    /** With the launcher's factory installed, com.ibm.osg.smf.protocol.<p>.Handler and bundle: resolve. */
    @Test
    public void handlerFactory() throws Exception {
        SMFHarness smf = SMFHarness.launch(null);
        try {
            // The JDK accepts a URL stream handler factory only once per JVM and throws an Error
            // on a second call, so this setup runs once per test JVM.
            URL.setURLStreamHandlerFactory(new SMFHandlerFactory(smf.context(), smf.platform));
            assertEquals("0", ClassLoadingTest.read(new URL("smftest:/x")));
            // The factory passes its platform to the handler it creates, which keeps it in a
            // static field.
            assertSame(smf.platform, com.ibm.osg.smf.protocol.smftest.Handler.platform);

            Bundle b = smf.context().installBundle(TestBundles.build("exporter").toURI().toString());
            URL url = new URL("bundle://" + b.getBundleId() + ":0/test/exporter/api/greeting.txt");
            assertEquals("greeting resource", ClassLoadingTest.read(url));
            assertEquals("greeting resource", ClassLoadingTest.read(b.getEntry("test/exporter/api/greeting.txt")));
        } finally {
            smf.shutdown();
        }
    }
}
