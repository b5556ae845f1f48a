/*
 * Tests the 020_osgiagentservlet web pages over real HTTP against one framework that is launched
 * once for the whole class. That framework runs log and HTTP stubs, the 015 agent, an osgiagent
 * stub whose management server is a folder of bundle jars, and the servlet. Each test sends forms
 * whose controlAgent field names the action, then checks the HTML of the reply and of the pages
 * that follow. Accounts persist from one test to the next, so each test uses its own account ids.
 */
package com.ibm.osg.servlet.osgiagentservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class OSGiAgentServletTest {
    static SMFHarness smf;
    static String url;

    @BeforeClass
    public static void launch() throws Exception {
        File tmp = Files.createTempDirectory("agentservlet").toFile();
        // the agent's server: a folder of bundle jars
        File server = new File(tmp, "server");
        server.mkdirs();
        // hello.jar holds only a manifest; its Bundle-Name and Bundle-Version come back in the
        // lists as "Hello - 1.0".
        Manifest mf = new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        mf.getMainAttributes().putValue("Bundle-Name", "Hello");
        mf.getMainAttributes().putValue("Bundle-Version", "1.0");
        new JarOutputStream(new FileOutputStream(new File(server, "hello.jar")), mf).close();
        // AllowExternalNotifications=yes in the settings file lets the ConnectAgentToServer
        // request in the last test through.
        File settings = new File(tmp, "OSGiAgentServlet.properties");
        Files.write(settings.toPath(), "AllowExternalNotifications=yes\n".getBytes());
        System.setProperty("com.ibm.osg.servlet.osgiagentservlet.properties", settings.getPath());
        Properties props = new Properties();
        // A free port is taken for the HTTP stub, and url is built from the same number.
        int port = SMFHarness.freePort();
        props.put("org.osgi.service.http.port", String.valueOf(port));
        // The server folder is given to the framework as com.ibm.pvc.osgiagent.server.
        props.put("com.ibm.pvc.osgiagent.server", server.getPath());
        smf = SMFHarness.launch(props);
        smf.start("stubs/logservice");
        smf.start("stubs/httpservice");
        smf.start("015_deviceagent");
        smf.start("stubs/osgiagent");
        smf.start("020_osgiagentservlet");
        url = "http://localhost:" + port + "/osgiagentservlet";
    }

    @AfterClass
    public static void shutdown() {
        smf.shutdown();
        System.getProperties().remove("com.ibm.osg.servlet.osgiagentservlet.properties");
    }

    /**
     * With no form this is a plain GET; with a form, setDoOutput makes HttpURLConnection send a
     * POST with that body. Any status but 200 fails before the body is read as UTF-8.
     */
    static String request(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        assertEquals(200, c.getResponseCode());
        return SMFHarness.read(c.getInputStream(), "UTF-8");
    }

    /**
     * Worked example: AddrType 2 with dm.example:8080 and dmserver/SyncMLDMServletAuthRequired
     * shows up as the http address asserted below, while AddrType 1 in the update gives https. The
     * checkbox field makes the account the default.
     */
    static String createAccount(String id, boolean asDefault) throws Exception {
        return request("", "controlAgent=Create&AccountID=" + id + "&UserName=user&ClientPW=cpw&ServerPW=spw"
                + "&AddrType=2&ServerAddress1=dm.example:8080&ServerAddress2=dmserver/SyncMLDMServletAuthRequired"
                + (asDefault ? "&DefaultAccountCheckbox=DefaultAccountID" : ""));
    }

    @Test
    public void accountsAreCreatedSelectedEditedAndDeleted() throws Exception {
        String page = request("", null);
        assertTrue(page, page.contains("<FRAME SRC=/osgiagentservlet/LeftSide"));
        page = createAccount("first", true);
        assertTrue(page, page.contains("The account is saved."));
        assertTrue(page, page.contains("http://dm.example:8080/dmserver/SyncMLDMServletAuthRequired"));
        // The reply repeats the address but never the client password.
        assertFalse(page, page.contains("cpw"));
        assertTrue(createAccount("second", false).contains("The account is saved."));

        page = request("/SelectAccount", null);
        assertTrue(page, page.contains("/osgiagentservlet/first\"") && page.contains("/osgiagentservlet/second\""));
        // A path named after an account selects it, and /AccountEdit then shows "second".
        assertTrue(request("/second", null).contains("<B><FONT SIZE=+1>second</FONT></B>"));

        page = request("/AccountEdit", null);
        assertTrue(page, page.contains("NAME=\"UserName\" VALUE=\"user\""));
        assertTrue(page, page.contains("NAME=\"ServerAddress1\" VALUE=\"dm.example:8080\""));
        assertTrue(page, page.contains("NAME=AccountID VALUE=\"second\""));

        // An update with empty passwords, a new user name and AddrType 1.
        page = request("", "controlAgent=Update&AccountID=second&UserName=other&ClientPW=&ServerPW="
                + "&AddrType=1&ServerAddress1=dm.example&ServerAddress2=dm");
        assertTrue(page, page.contains("https://dm.example/dm"));
        assertTrue(request("/AccountEdit", null).contains("NAME=\"UserName\" VALUE=\"other\""));

        // "first" was created as the default, so deleting it is refused.
        page = request("", "controlAgent=Delete&AccountID=first");
        assertTrue(page, page.contains("The default account cannot be deleted."));
        page = request("", "controlAgent=Delete&AccountID=second");
        assertTrue(page, page.contains("The account is deleted."));
        assertFalse(request("/SelectAccount", null).contains("/second\""));
    }

    @Test
    public void anAccountNeedsAnIdAndANewOneANewId() throws Exception {
        // An empty id is refused, and so is an id that is already taken.
        assertTrue(createAccount("", false).contains("Enter an account ID."));
        createAccount("twice", false);
        assertTrue(createAccount("twice", false).contains("The account already exists."));
    }

    @Test
    public void deviceInformationIsShownAndSaved() throws Exception {
        createAccount("device", false);
        // The hour and minute pairs set an interval of 01:30, a start of 08:00 and a stop of
        // 18:45, in the agent's "HH:MM" form.
        String page = request("", "controlAgent=Save&DefaultAccountID=device&TempFileLoc=/tmp/agent"
                + "&EnablePollingCheckbox=PollingEnabled&PollEnableHour=01&PollEnableMinute=30"
                + "&PollStartHour=08&PollStartMinute=00&PollStopHour=18&PollStopMinute=45&LogSize=300&LogThreshold=3");
        assertTrue(page, page.contains("The device configuration is saved."));

        page = request("/DeviceInfo", null);
        assertTrue(page, page.contains("Device ID"));
        assertTrue(page, page.contains("<OPTION VALUE=\"device\" SELECTED >"));
        assertTrue(page, page.contains("VALUE=\"/tmp/agent\""));
        assertTrue(page, page.contains("VALUE=PollingEnabled CHECKED"));
        assertTrue(page, page.contains("<SELECT NAME=PollStopMinute>") && page.contains("<OPTION VALUE=\"45\" SELECTED>"));
        assertTrue(page, page.contains("VALUE=\"300\""));
        // Log threshold 3 is shown as the Information choice.
        assertTrue(page, page.contains("<OPTION VALUE=\"3\" SELECTED>Information"));
    }

    @Test
    public void availableSoftwareIsListedAndInstalled() throws Exception {
        createAccount("software", false);
        // This request for the account's own path comes first, so the next page lists that
        // account's software.
        request("/software", null);
        String page = request("/AvailableSoftware", null);
        // The option value is the jar's file name and the label is "name - version".
        assertTrue(page, page.contains("<OPTION VALUE=\"hello.jar\" SELECTED>Hello - 1.0</OPTION>"));

        // nothing selected
        page = request("", "controlAgent=Install");
        assertTrue(page, page.contains("Select the software to install."));

        page = request("", "controlAgent=Install&BundleID=hello.jar");
        assertTrue(page, page.contains("Hello - 1.0"));
        Bundle hello = null;
        // The installed bundle is found by a location ending in /hello.jar, and the test expects
        // it to be ACTIVE.
        for (Bundle b : smf.context().getBundles())
            if (b.getLocation().endsWith("/hello.jar"))
                hello = b;
        assertEquals(Bundle.ACTIVE, hello.getState());
        // The events page shows both the software list arriving and the install finishing.
        page = request("/AgentEvent", null);
        assertTrue(page, page.contains("Software list received"));
        assertTrue(page, page.contains("Bundle Hello - 1.0:complete"));
        assertTrue(request("/AgentLog", null).contains("] installed file:/"));
    }

    @Test
    public void aServerNotificationConnectsTheAccountItNames() throws Exception {
        createAccount("notified", false);
        // The data is 29 zero bytes, then a length byte, 08 for the eight bytes of "NOTIFIED",
        // then each byte as two lower-case hex digits.
        byte[] id = "NOTIFIED".getBytes("UTF-8");
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 29; i++)
            hex.append("00");
        hex.append(String.format("%02x", id.length));
        for (byte b : id)
            hex.append(String.format("%02x", b));
        // The empty form still makes this a POST.
        request("/ConnectAgentToServer?data=" + hex + "&type=x", "");
        String log = request("/AgentLog", null);
        // The log must name the account "notified" even though the data spelled it in upper case.
        assertTrue(log, log.contains("for account notified"));
        assertTrue(request("/AgentEvent", null).contains("Session complete"));
        assertTrue(request("/Status", null).contains("Status: Idle"));
    }
}
