/*
 * Checks the simple bundle's greetings three ways: through the start command run as a separate
 * process, in process with output captured by SMFHarness, and with a LogService present, where the
 * messages go to the log instead of standard output.
 */
package com.ibm.osg.sample.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

public class SimpleBundleTest {

    /** The start command, given the bundle: banner, greeting, close ends with status 0. */
    @Test
    public void startCommandRunsTheBundleAndCloseEndsTheProgram() throws Exception {
        File dir = Files.createTempDirectory("smf-start").toFile();
        // No JVM options, the bundle jar as the only argument, and "close\n" fed to the console so
        // the process ends by itself.
        Process p = SMFHarness.startCommand(dir, new String[0],
                new String[] { SMFHarness.bundleJar("012_simple").getPath() }, "close\n");
        String text = SMFHarness.output(p);
        assertEquals(text, 0, p.exitValue());
        assertTrue(text, text.contains("SMF 3.5.0"));
        int hi = text.indexOf("Simple Bundle Hi");
        // The Bye greeting must come after Hi in the output.
        assertTrue(text, hi >= 0 && text.indexOf("Simple Bundle Bye") > hi);
    }

    /** In-process: start greets, the console's close stops the bundle, which says Bye. */
    @Test
    public void greetsOnStartAndStop() throws Exception {
        SMFHarness smf = SMFHarness.launch(null);
        try {
            smf.start("012_simple");
            assertTrue(smf.output(), smf.output().contains("Simple Bundle Hi"));
            // The console's close stops the bundle, and its stop prints Bye.
            smf.command("close");
            assertTrue(smf.output(), smf.output().contains("Simple Bundle Bye"));
        } finally {
            smf.shutdown();
        }
    }

    /** With a LogService the greetings go to the log at LOG_INFO instead of System.out. */
    @Test
    public void logsToTheLogService() throws Exception {
        SMFHarness smf = SMFHarness.launch(null);
        try {
            smf.start("stubs/logservice");
            Bundle simple = smf.start("012_simple");
            // The bundle is stopped before the log is read, so Bye is the newest entry;
            // LogReaderService.getLog lists the most recent entry first.
            simple.stop();
            BundleContext ctx = smf.context();
            LogReaderService reader = (LogReaderService) ctx.getService(ctx.getServiceReference(LogReaderService.class.getName()));
            LogEntry bye = (LogEntry) reader.getLog().nextElement();
            assertEquals("Simple Bundle Bye", bye.getMessage());
            assertEquals(LogService.LOG_INFO, bye.getLevel());
            assertEquals(simple, bye.getBundle());
            // Neither greeting reaches System.out when a LogService is used.
            assertTrue(smf.output(), !smf.output().contains("Simple Bundle"));
        } finally {
            smf.shutdown();
        }
    }
}
