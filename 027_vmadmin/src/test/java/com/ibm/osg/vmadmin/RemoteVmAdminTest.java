/*
 * Tests of the RemoteVmAdmin servlet over HTTP. Each test launches a new framework on a free port
 * with the httpservice stub and 027_vmadmin, and shuts it down afterwards. page GETs the servlet
 * URL plus a query, or POSTs a form, requires status 200 and returns the body, which the tests
 * search for HTML fragments. Memory spaces and threads that a test makes itself are removed or
 * interrupted in finally, so they do not outlive the test.
 */
package com.ibm.osg.vmadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;
import com.ibm.oti.vm.MemorySpace;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RemoteVmAdminTest {
    SMFHarness smf;

    String url;

    @Before
    public void launch() throws Exception {
        Properties props = new Properties();
        int port = SMFHarness.freePort();
        props.put("org.osgi.service.http.port", String.valueOf(port));
        smf = SMFHarness.launch(props);
        smf.start("stubs/httpservice");
        smf.start("027_vmadmin");
        // The servlet path; page appends the query to it.
        url = "http://localhost:" + port + "/RemoteVmAdmin";
    }

    @After
    public void shutdown() {
        smf.shutdown();
    }

    /** GET with the query, or POST of the form when one is given. */
    String page(String query, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + query).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            // Writing a body after setDoOutput makes HttpURLConnection send a POST.
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        // Every page, error messages included, is expected with 200; movingNoSuchThreadFails opens
        // its own connection because it expects 500.
        assertEquals(200, c.getResponseCode());
        return SMFHarness.read(c.getInputStream(), "UTF-8");
    }

    @Test
    public void memorySpaces() throws Exception {
        assertTrue(page("", null).contains("<a href=\"/RemoteVmAdmin?Action=memspace\"><b><big>Memory Spaces</big></b></a>"));
        // Both segments take their defaults. On the space list the tenure cells are right aligned
        // in a field of ten, so 200000 (six characters) gets four spaces of padding.
        assertTrue(page("", "Action=creatememspace&spacename=foo&tenuredefault=on&allocdefault=on").contains("Created memory space: foo"));
        String spaces = page("?Action=memspace", null);
        assertTrue(spaces, spaces.contains("<b>foo</b>&nbsp;<a href=\"/RemoteVmAdmin?Action=msclasses&spacename=foo\">"));
        assertTrue(spaces, spaces.contains("<th align=left>tenure</th><td>    200000</td><td>         0</td><td>    200000</td>"));
        assertTrue(page("?Action=msclasses&spacename=foo", null).contains("0 classes with 0 objects in foo"));
        assertTrue(page("?Action=msobjects&spacename=foo", null).contains("Memory space foo holds 0 objects."));
        assertTrue(page("?Action=msrefs&spacename=foo", null).contains("0 objects in foo"));
        // The remove form lists existing spaces as options, foo among them.
        assertTrue(page("?Action=removememspace", null).contains("<OPTION>foo</OPTION>"));
        assertTrue(page("", "Action=removememspace&spacename=foo").contains("Memory space foo removed."));
        assertNull(MemorySpace.getMemorySpace("foo"));
    }

    /** Bad or refused sizes, unknown names. */
    @Test
    public void memorySpaceErrors() throws Exception {
        // A non-numeric tenure size is reported by the page itself, while -1 is expected to fail
        // with MemorySpaceException, and no space named bar is left.
        assertTrue(page("", "Action=creatememspace&spacename=bar&tenuresize=x&allocdefault=on").contains("Bad tenure segment size: x"));
        assertTrue(page("", "Action=creatememspace&spacename=bar&tenuresize=-1&allocdefault=on").contains("Failed on MemorySpaceException."));
        assertNull(MemorySpace.getMemorySpace("bar"));
        assertTrue(page("?Action=msclasses&spacename=bar", null).contains("Memory space bar not found."));
        assertTrue(page("", "Action=removememspace&spacename=bar").contains("Could not remove memory space bar without a remnants space."));
        assertTrue(page("?Action=nosuch", null).contains("Illegal \"Action\" parameter."));
    }

    /** The thread table; stop moves a thread to the Quarantine space. */
    @Test
    public void threads() throws Exception {
        // Sleeps up to a minute, so it is alive while the pages list it; finally interrupts it.
        Thread worker = new Thread("vmadmin worker") {
            public void run() {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                }
            }
        };
        worker.start();
        // A Quarantine space must exist for the stop page, which carries that name as its hidden
        // spacename.
        MemorySpace.createMemorySpace("Quarantine", 0, 0);
        try {
            String threads = page("?Action=threads", null);
            assertTrue(threads, threads.contains("?Action=stopthread&threadname=vmadmin"));
            // In the query, + stands for the space in the thread name.
            assertTrue(page("?Action=movethread&threadname=vmadmin+worker", null).contains("<OPTION>Base</OPTION>"));
            String stop = page("?Action=stopthread&threadname=vmadmin+worker", null);
            assertTrue(stop, stop.contains("<INPUT type=hidden name=spacename value=Quarantine>"));
            // The thread name is form-encoded like the query above; the move is then checked
            // against the VM itself.
            String moved = page("", "Action=movethread&threadname=" + URLEncoder.encode("vmadmin worker", "UTF-8") + "&spacename=Quarantine");
            assertTrue(moved, moved.contains("Thread vmadmin worker moved to memory space Quarantine."));
            assertEquals("Quarantine", MemorySpace.getCurrentMemorySpaceFor(worker).getName());
        } finally {
            worker.interrupt();
            // Removing the space keeps later tests from finding a Quarantine space left over.
            MemorySpace.removeMemorySpace(MemorySpace.getMemorySpace("Quarantine"), null);
        }
    }

    /** A thread that does not exist is not reported moved. */
    @Test
    public void movingNoSuchThreadFails() throws Exception {
        // The target space exists, so only the thread name is wrong.
        MemorySpace.createMemorySpace("web1", 0, 0);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write("Action=movethread&threadname=nosuchthread&spacename=web1".getBytes("UTF-8"));
            }
            // An unknown thread name is expected to end in status 500 rather than a success page.
            assertEquals(500, c.getResponseCode());
        } finally {
            MemorySpace.removeMemorySpace(MemorySpace.getMemorySpace("web1"), null);
        }
    }

    @Test
    public void propertiesAndGc() throws Exception {
        // The servlet runs in this JVM, so its java.vm.name line must equal this JVM's value.
        assertTrue(page("?Action=props", null).contains(" java.vm.name = " + System.getProperty("java.vm.name") + "<br>"));
        assertTrue(page("?Action=gc", null).contains("Memory gained with GC: "));
    }
}
