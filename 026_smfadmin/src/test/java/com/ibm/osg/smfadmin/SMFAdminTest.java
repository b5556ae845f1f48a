/*
 * Tests of the admin servlets over HTTP on a free port. launch starts the framework, then the
 * bundles under stubs/ for log, HTTP, user admin, configuration admin, wire admin and metatype,
 * then 026_smfadmin, and fetches /leftframe once. Every request goes through http, which sends the
 * held cookie, keeps any new Set-Cookie and returns status, Location and body as one string for
 * contains checks and assertRedirect. The framework, the services registered through ctx and the
 * cookie are shared by all tests, so what one test leaves on the server can show up in the next.
 */
package com.ibm.osg.smfadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.log.LogService;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.osgi.service.startlevel.StartLevel;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.service.wireadmin.WireAdmin;

/**
 * The admin pages over HTTP on localhost, in SMF with the stand-in services. One browser
 * session (cookie) for all.
 */
public class SMFAdminTest {
    static SMFHarness smf;
    static BundleContext ctx;
    static int port;
    /**
     * Holds only the name=value part of the last Set-Cookie; it is sent with every request, so all
     * requests share one session.
     */
    static String cookie;

    @BeforeClass
    public static void launch() throws Exception {
        port = SMFHarness.freePort();
        Properties props = new Properties();
        props.put("org.osgi.service.http.port", String.valueOf(port));
        smf = SMFHarness.launch(props);
        ctx = smf.context();
        for (String stub : new String[] {"logservice", "httpservice", "useradmin", "cm", "wireadmin", "metatype"})
            smf.start("stubs/" + stub);
        smf.start("026_smfadmin");
        // A first request, so that a session cookie, if the server sets one, is held before any
        // test runs.
        http("/leftframe", null);
    }

    @AfterClass
    public static void close() {
        smf.shutdown();
    }

    /**
     * GET (form null) or POST; returns "status location\nbody". Like a browser, a POST answered
     * with a redirect to the frameset gets the frameset, which is then the body.
     */
    static String http(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // Redirects are not followed, so the 302 and its Location can be asserted.
        c.setInstanceFollowRedirects(false);
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        if (form != null) {
            c.setDoOutput(true);
            // With doOutput set, writing the form makes HttpURLConnection send a POST.
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        int status = c.getResponseCode();
        String set = c.getHeaderField("Set-Cookie");
        // Keeps the part before the first ';', dropping cookie attributes such as Path.
        if (set != null)
            cookie = set.split(";")[0];
        // For a status of 400 or more, getInputStream throws, so the body is read from the error
        // stream.
        String body = SMFHarness.read(status < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8");
        String location = c.getHeaderField("Location");
        if (form != null && location != null && location.endsWith("/smfadmin/"))
            return status + " " + location + http("/smfadmin", null).substring("200 null".length());
        return status + " " + location + "\n" + body;
    }

    static void assertRedirect(String to, String response) {
        // Matches the status and the whole Location up to the newline, so to must be the exact
        // path.
        assertTrue(response, response.startsWith("302 http://localhost:" + port + to + "\n"));
    }

    static Object service(Class<?> clazz) {
        return ctx.getService(ctx.getServiceReference(clazz.getName()));
    }

    /**
     * Finds the admin bundle by its Bundle-Name header; -1 when no bundle matches.
     */
    static long adminId() {
        for (Bundle b : ctx.getBundles())
            if ("SMF Administration".equals(b.getHeaders().get("Bundle-Name")))
                return b.getBundleId();
        return -1;
    }

    /**
     * Polls every 100 ms for up to about 10 s, for state changes that happen after the request
     * returns, then asserts, so a timeout fails the test.
     */
    static void waitFor(Bundle b, int state) throws InterruptedException {
        for (int i = 0; i < 100 && b.getState() != state; i++)
            Thread.sleep(100);
        assertEquals(state, b.getState());
    }

    /** Frameset, menu, bundle list; install, start, stop, uninstall; a bad URL. */
    @Test
    public void bundlesPage() throws Exception {
        String menu = http("/leftframe", null);
        assertTrue(menu, menu.contains("/useradmin/\" target=\"right\"") && menu.contains("/logview/\" target=\"right\""));
        assertTrue(http("/staticcontent/running.gif", null).startsWith("200"));

        String url = SMFHarness.bundleJar("012_simple").toURI().toString();
        // The install form posts the bundle's file URL as bundleidentity, and success redirects to
        // the frameset.
        assertRedirect("/smfadmin/", http("/bundlemain", "install=Install&bundleidentity=" + URLEncoder.encode(url, "UTF-8")));
        Bundle simple = null;
        // Found by location, because the id of the new bundle is not known beforehand.
        for (Bundle b : ctx.getBundles())
            if (b.getLocation().equals(url))
                simple = b;
        // If the bundle is missing, the bundle list becomes the failure message.
        assertNotNull(http("/bundlemain", null), simple);
        long id = simple.getBundleId();
        // Selected bundles are posted as check<id>=check<id>; the name of the submit field, here
        // start, picks the action.
        http("/bundlemain", "start=Start&check" + id + "=check" + id);
        assertEquals(Bundle.ACTIVE, simple.getState());
        // The redirect is followed, and with no BundleID left in the session, SMFAdmin points the
        // right frame at the plain /bundlemain list.
        String frames = http("/bundlemain", "stop1=Stop&check" + id + "=check" + id);
        assertRedirect("/smfadmin/", frames);
        assertTrue(frames, frames.contains("src=\"/leftframe\"") && frames.contains("src=\"/bundlemain\" name=\"right\""));
        assertEquals(Bundle.RESOLVED, simple.getState());
        // An unknown URL scheme makes the install fail, which the list below reports as Cannot
        // install.
        http("/bundlemain", "install=Install&bundleidentity=nosuch:bundle");

        String list = http("/bundlemain", null);
        // The check0 box of the system bundle is rendered disabled, so it cannot be selected.
        assertTrue(list, list.contains("Simple Bundle(1.0)") && list.contains("resolved.gif")
                && list.contains("name=\"check" + id + "\"") && list.contains("name=\"check0\" id=\"check0\" value=\"check0\" title=\"Select\" disabled"));
        // The list shows an entry for each action taken above.
        assertTrue(list, list.contains(": Installed " + url) && list.contains(": Started " + url)
                && list.contains(": Stopped " + url) && list.contains(": Cannot install nosuch:bundle"));

        // A ticked configuration box (check<pid>) beside the bundle's does not stop the action.
        assertRedirect("/smfadmin/", http("/bundlemain", "start=Start&checktest.factory=on&check" + id + "=check" + id));
        assertEquals(Bundle.ACTIVE, simple.getState());
        http("/bundlemain", "uninstall=Uninstall&check" + id + "=check" + id);
        assertEquals(Bundle.UNINSTALLED, simple.getState());
    }

    /** The active, initial and a bundle's start level; levels that would stop a protected bundle are refused. */
    @Test
    public void startLevels() throws Exception {
        // Read back after each post to see which levels the form really changed.
        StartLevel sl = (StartLevel) service(StartLevel.class);
        // One change post sets both the active level (3) and the initial bundle level (2).
        assertRedirect("/smfadmin/", http("/bundlemain", "change=Change&activesl=3&initsl=2"));
        assertEquals(3, sl.getStartLevel());
        assertEquals(2, sl.getInitialBundleStartLevel());
        String form = http("/bundlemain", null);
        assertTrue(form, form.contains("name=\"activesl\" id=\"activesl\" size=\"5\" value=\"3\""));

        // Installed after initsl=2, so its start level is 2.
        Bundle simple = smf.start("012_simple");
        long id = simple.getBundleId();
        assertEquals(2, sl.getBundleStartLevel(simple));
        // Level 5 is above the active level 3, so the bundle is expected to stop; waitFor allows
        // for that happening after the request returns.
        assertRedirect("/smfadmin/", http("/bundlemain", "change=Change&id=" + id + "&bundlesl" + id + "=5"));
        waitFor(simple, Bundle.RESOLVED);
        String detail = http("/bundlemain?bundledetail&bundleid=" + id, null);
        assertTrue(detail, detail.contains("name=\"bundlesl" + id + "\" id=\"bundlesl" + id + "\" size=\"5\" value=\"5\""));
        simple.uninstall();

        // The admin bundle itself: moving it to 9, above the active level 3, would stop it, and
        // activesl=0 is not above 0. Neither post is checked for a redirect; their messages appear
        // on the next list.
        long self = adminId();
        http("/bundlemain", "change=Change&id=" + self + "&bundlesl" + self + "=9");
        http("/bundlemain", "change=Change&activesl=0&initsl=2");
        // Still 3, since the activesl=0 change was refused.
        assertEquals(3, sl.getStartLevel());
        String list = http("/bundlemain", null);
        assertTrue(list, list.contains("The start level was not changed")
                && list.contains("The active start level must be a number above 0."));
    }

    /** A bundle's services, packages, permissions and configurations: create, change, delete. */
    @Test
    public void bundleDetail() throws Exception {
        // Two services registered through ctx with pids test.config and test.factory; the test
        // expects them on bundle 0's detail page. Settings gives each one required greeting
        // attribute.
        Hashtable<String, Object> props = new Hashtable<>();
        props.put("service.pid", "test.config");
        ctx.registerService(new String[] {"org.osgi.service.cm.ManagedService", "org.osgi.service.metatype.MetaTypeProvider"},
                new Settings(), props);
        props.put("service.pid", "test.factory");
        ctx.registerService(new String[] {"org.osgi.service.cm.ManagedServiceFactory", "org.osgi.service.metatype.MetaTypeProvider"},
                new Settings(), props);

        // For each pid, the detail page has a text field named txtgreeting<pid>; the factory also
        // has a check<pid> box.
        String detail = http("/bundlemain?bundledetail&bundleid=0", null);
        assertTrue(detail, detail.contains("org.osgi.service.startlevel.StartLevel</A>")
                && detail.contains(">javax.naming</TD>")
                && detail.contains("No permissions are set") && detail.contains("name=\"txtgreetingtest.config\"")
                && detail.contains("name=\"checktest.factory\""));

        // Sets test.config's greeting, and the ticked checktest.factory creates a factory
        // configuration under test.factory with greeting one.
        assertRedirect("/smfadmin/", http("/bundlemain", "configure=Configure&bundleID=0&txtgreetingtest.config=hello"
                + "&checktest.factory=on&txtgreetingtest.factory=one"));
        ConfigurationAdmin cm = (ConfigurationAdmin) service(ConfigurationAdmin.class);
        assertEquals("hello", cm.getConfiguration("test.config").getProperties().get("greeting"));
        // Factory configurations are found by service.factoryPid; made[0] is the one just created.
        Configuration[] made = cm.listConfigurations("(service.factoryPid=test.factory)");
        assertEquals("one", made[0].getProperties().get("greeting"));

        // An empty greeting fails the required attribute. The frameset then points its right frame
        // at bundle 0's detail, which SMFAdmin does when the session holds BundleID 0.
        String frames = http("/bundlemain", "configure=Configure&bundleID=0&txtgreetingtest.config=");
        assertTrue(frames, frames.contains("src=\"/bundlemain?bundledetail&bundleid=0\""));
        detail = http("/bundlemain?bundledetail&bundleid=0", null);
        assertTrue(detail, detail.contains("Not configured: greeting: greeting is required."));

        // The pid to delete is carried in the submit field's name, delete<pid>.
        http("/bundlemain", "delete" + made[0].getPid() + "=Delete&bundleID=0");
        // ConfigurationAdmin.listConfigurations returns null when nothing matches the filter.
        assertNull(cm.listConfigurations("(service.factoryPid=test.factory)"));
        // A non-numeric bundle id gets a message instead of a detail page.
        assertTrue(http("/bundlemain?bundledetail&bundleid=x1", null).contains("x1 is not the id of an installed bundle."));
    }

    /** A ManagedService(Factory) and MetaTypeProvider: one required String attribute "greeting". */
    static class Settings implements ManagedService, ManagedServiceFactory, MetaTypeProvider {
        public void updated(Dictionary d) {
        }

        public void updated(String pid, Dictionary d) {
        }

        public void deleted(String pid) {
        }

        public String getName() {
            return "test";
        }

        public String[] getLocales() {
            return null;
        }

        public ObjectClassDefinition getObjectClassDefinition(String id, String locale) {
            ClassLoader loader = SMFAdminTest.class.getClassLoader();
            // The attribute proxy answers by method name: type STRING, cardinality 0, greeting for
            // getName and getID, and null for any method not listed.
            Object ad = Proxy.newProxyInstance(loader, new Class<?>[] {AttributeDefinition.class}, (p, m, a) ->
                    m.getName().equals("getType") ? AttributeDefinition.STRING : m.getName().equals("getCardinality") ? 0
                    : m.getName().equals("validate") ? "" : m.getName().matches("getName|getID") ? "greeting" : null);
            // The attributes are returned for any filter but OPTIONAL, so greeting counts as
            // required. getName gives "Settings of <id>", and every other method returns the id.
            return (ObjectClassDefinition) Proxy.newProxyInstance(loader, new Class<?>[] {ObjectClassDefinition.class}, (p, m, a) ->
                    m.getName().equals("getAttributeDefinitions")
                    ? ((Integer) a[0] == ObjectClassDefinition.OPTIONAL ? null : new AttributeDefinition[] {(AttributeDefinition) ad})
                    : m.getName().equals("getName") ? "Settings of " + id : id);
        }
    }

    /** The services, sorted, and a service's detail. */
    @Test
    public void servicesPage() throws Exception {
        // In descending order, org.osgi.service.log.LogService sorts above
        // com.osg...MetaTypeService, so the metatype entry comes later on the page.
        String list = http("/servicemain?sort=desc", null);
        int log = list.indexOf(">org.osgi.service.log.LogService</A>");
        assertTrue(list, list.contains("desc.gif") && log > 0 && list.indexOf(">com.ibm.osg.service.metatype.MetaTypeService</A>") > log);
        // The service.id property of the StartLevel service selects its detail page.
        Object id = ctx.getServiceReference(StartLevel.class.getName()).getProperty("service.id");
        String detail = http("/servicemain?servicedetail&id=" + id, null);
        assertTrue(detail, detail.contains("org.osgi.service.startlevel.StartLevel")
                && detail.contains("Registered by <A href=\"/bundlemain?bundledetail&bundleid=0\">System Bundle</A>")
                && detail.contains("/bundlemain?bundledetail&bundleid=" + adminId() + "\">"));
        assertTrue(http("/servicemain?servicedetail&id=999", null).contains("No such service."));
    }

    /** The log entries, escaped, with their exception. */
    @Test
    public void logView() throws Exception {
        ((LogService) service(LogService.class)).log(LogService.LOG_WARNING, "hello <log>", new IOException("broken"));
        // The entry logged above is expected with level Warning, its message HTML-escaped, and the
        // exception text in a pre block after it.
        String page = http("/logview", null);
        assertTrue(page, page.contains(">Warning</TD>"));
        assertTrue(page, page.contains("hello &lt;log&gt;<p><pre>java.io.IOException: broken"));
        assertTrue(page, page.contains("name=\"LogReader\""));
    }

    /** The wires with their properties. */
    @Test
    public void wireAdminPage() throws Exception {
        Hashtable<String, Object> props = new Hashtable<>();
        props.put("colour", "blue");
        // createWire's properties carry the wireadmin.pid given to the new wire; no service here
        // is registered with pid producer.x or consumer.x.
        String pid = (String) ((WireAdmin) service(WireAdmin.class)).createWire("producer.x", "consumer.x", props)
                .getProperties().get("wireadmin.pid");
        String page = http("/wireadmin", null);
        assertTrue(page, page.contains(">" + pid + "</TD>") && page.contains("No producer") && page.contains("No consumer")
                && page.contains(">colour</TD>") && page.contains(">blue</TD>") && page.contains("installed.gif"));
    }

    /** Create a user with a property and a group with it as member; detail; a missing role; delete. */
    @Test
    public void userAdminPage() throws Exception {
        UserAdmin ua = (UserAdmin) service(UserAdmin.class);
        assertTrue(http("/useradmin", null).contains("createuser=true"));
        // Add posts a property, with %40 for @, for the user being created, and the response
        // redirects back to the create form, which lists the property before the user exists.
        assertRedirect("/useradmin?createuser=true", http("/useradmin",
                "createuser=createuser&txtusername=bob&txtname=mail&txtvalue=bob%40example&addprop=Add"));
        assertTrue(http("/useradmin?createuser=true", null).contains(">mail</TD>"));
        // Create makes the user, carrying the property added before.
        assertRedirect("/useradmin/", http("/useradmin", "createuser=createuser&txtusername=bob&create=Create"));
        assertEquals("bob@example", ua.getRole("bob").getProperties().get("mail"));
        // A second Create with the same name is refused, and its message, URL-encoded, is in the
        // response.
        assertTrue(http("/useradmin", "createuser=createuser&txtusername=bob&create=Create").contains("already%20exists"));

        // The group form first takes the ExistingRole chosen as a Basic member; the next post
        // creates the group with that member.
        http("/useradmin", "creategroup=creategroup&txtusername=team&Basic=Basic&ExistingRole=bob");
        http("/useradmin", "creategroup=creategroup&txtusername=team&create=Create");
        Role team = ua.getRole("team");
        assertEquals(Role.GROUP, team.getType());
        assertEquals("bob", ((Group) team).getMembers()[0].getName());

        String roles = http("/useradmin", null);
        assertTrue(roles, roles.contains("rolename=bob\">bob</A>") && roles.contains("rolename=team\">team</A>"));
        String bob = http("/useradmin?showrole&rolename=bob&showprop=true", null);
        assertTrue(bob, bob.contains("User bob") && bob.contains("name=\"propsmail\" id=\"propsmail\" size=\"10\" value=\"bob@example\""));
        assertTrue(http("/useradmin?showrole&rolename=nobody", null).contains("There is no role nobody."));

        // Deletes the roles whose check<name> boxes are ticked.
        assertRedirect("/useradmin/", http("/useradmin", "checkbob=on&delete=Delete"));
        assertNull(ua.getRole("bob"));
        // The removal message shows on the bundle list page.
        assertTrue(http("/bundlemain", null).contains("Removed the role bob."));
    }
}
