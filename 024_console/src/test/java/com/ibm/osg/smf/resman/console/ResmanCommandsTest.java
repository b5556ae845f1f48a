/*
 * Tests the memory-space console commands of ResmanCommandProvider in a harness framework launched
 * without properties: creating, switching, listing and deleting a space, the messages given for
 * bad input, and whether the launcher offers the commands at all. A fresh framework and provider
 * are set up for each test and shut down afterwards. run starts the launcher in a given folder
 * with 012_simple installed and types memory, then close.
 */
package com.ibm.osg.smf.resman.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;
import com.ibm.oti.vm.MemorySpace;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResmanCommandsTest {
    SMFHarness smf;

    @Before
    public void launch() throws Exception {
        smf = SMFHarness.launch(null);
        new ResmanCommandProvider(smf.smf);
    }

    @After
    public void shutdown() {
        smf.shutdown();
    }

    @Test
    public void commands() throws Exception {
        String help = smf.command("help");
        assertTrue(help, help.contains("---Memory space commands---") && help.contains("\tlr <name> [<depth>] - "));
        // The size 300000 shows up again below as the new space's size.
        assertTrue(smf.command("a foo 300000").contains("Created foo"));
        // Switching makes foo the current memory space of the calling thread, main.
        smf.command("c foo");
        assertEquals("foo", MemorySpace.getCurrentMemorySpace().getName());
        String memory = smf.command("memory");
        assertTrue(memory, memory.contains("foo(active for thread main)") && memory.contains("NewSpace size: 300000, used: 0, free: 300000"));
        assertTrue(smf.command("lc").contains("0 classes with 0 objects in foo"));
        assertTrue(smf.command("lo foo").contains("0 objects in foo"));
        assertTrue(smf.command("lp foo").contains("References from foo to Base"));
        assertTrue(smf.command("lr foo 3").contains("0 objects in foo"));
        // Once foo is deleted, the current space is Base again.
        smf.command("d foo");
        assertNull(MemorySpace.getMemorySpace("foo"));
        assertEquals("Base", MemorySpace.getCurrentMemorySpace().getName());
    }

    /** Missing or unknown names and sizes that are no int or that the VM refuses. */
    @Test
    public void errors() {
        assertEquals("No memory space name given", smf.command("a").trim());
        assertEquals("Illegal memory space size: x", smf.command("a bar x").trim());
        // The second size is parsed as well; 99999999999 is larger than the int maximum
        // 2147483647, so it is rejected.
        assertEquals("Illegal memory space size: 99999999999", smf.command("a bar 1 99999999999").trim());
        // -1 parses as an int, but the VM refuses it and the exception text is printed.
        assertTrue(smf.command("a bar -1").contains("MemorySpaceException"));
        assertNull(MemorySpace.getMemorySpace("bar"));
        assertEquals("No memory space specified", smf.command("c nosuch").trim());
        assertEquals("No memory space specified", smf.command("d nosuch").trim());
        assertEquals("No memory space name given", smf.command("lr").trim());
        // The listing commands print nothing at all for an unknown space.
        assertEquals("", smf.command("lc nosuch") + smf.command("lo nosuch") + smf.command("lp nosuch") + smf.command("lr nosuch"));
    }

    /** The start command: smfres.properties in the working folder turns the resource manager and its commands on. */
    @Test
    public void startCommand() throws Exception {
        File dir = Files.createTempDirectory("smf-resman").toFile();
        String off = run(dir);
        // Without the file the memory command is unknown, yet the bundle still starts.
        assertTrue(off, off.contains("Unknown command: memory") && off.contains("Simple Bundle Hi"));
        Files.write(new File(dir, "smfres.properties").toPath(), "com.ibm.osg.smf.resman.enabled=true\n".getBytes());
        String on = run(dir);
        // With the file the memory listing includes the Bundle-1 and Quarantine spaces.
        assertTrue(on, on.contains("\nBundle-1") && on.contains("\nQuarantine") && on.contains("Simple Bundle Hi"));
        assertFalse(on, on.contains("Unknown command"));
    }

    static String run(File dir) throws Exception {
        return SMFHarness.output(SMFHarness.startCommand(dir, new String[0],
                new String[] { SMFHarness.bundleJar("012_simple").getPath() }, "memory\nclose\n"));
    }
}
