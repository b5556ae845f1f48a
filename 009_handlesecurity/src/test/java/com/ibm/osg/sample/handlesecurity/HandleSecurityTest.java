/*
 * Starts UserAdmin, HttpService, the handle security sample and the fileadmin bundle in one
 * SMFHarness framework. It then checks that /fileadmin answers 401 unless a request carries Basic
 * credentials matching a UserAdmin user's password credential. status sends one GET with a given
 * Authorization header and returns the response code, and encode builds the Base64 part.
 */
package com.ibm.osg.sample.handlesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Properties;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/** The default HttpContext guards /fileadmin (registered without a context). */
public class HandleSecurityTest {

    @Test
    public void basicAuthenticationAgainstUserAdmin() throws Exception {
        int port = SMFHarness.freePort();
        Properties props = new Properties();
        props.put("org.osgi.service.http.port", String.valueOf(port));
        SMFHarness smf = SMFHarness.launch(props);
        try {
            smf.start("stubs/useradmin");
            smf.start("stubs/httpservice");
            smf.start("009_handlesecurity");
            smf.start("008_ibm");
            String url = "http://localhost:" + port + "/fileadmin";
            // no UserAdmin user yet: every login fails
            assertEquals(401, status(url, "Basic " + encode("admin:secret")));

            BundleContext ctx = smf.context();
            UserAdmin ua = (UserAdmin) ctx.getService(ctx.getServiceReference(UserAdmin.class.getName()));
            // The user admin gets the password secret. The group staff gets no credentials; a
            // login as staff with an empty password must still fail.
            User user = (User) ua.createRole("admin", Role.USER);
            user.getCredentials().put("password", "secret");
            ua.createRole("staff", Role.GROUP);

            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // With no Authorization header at all, the reply asks for Basic credentials in the
            // sample's realm.
            assertEquals(401, c.getResponseCode());
            assertEquals("Basic realm=\"SMF Handle Security Sample\"", c.getHeaderField("WWW-Authenticate"));
            assertEquals(401, status(url, "Basic " + encode("admin:wrong")));
            assertEquals(401, status(url, "Basic " + encode("staff:")));
            // The scheme name is matched case sensitively, so lower case basic is refused even
            // with the right password.
            assertEquals(401, status(url, "basic " + encode("admin:secret")));
            // Credentials without a colon between name and password are refused.
            assertEquals(401, status(url, "Basic " + encode("adminsecret")));
            assertEquals(200, status(url, "Basic " + encode("admin:secret")));
        } finally {
            // Shutdown sits in finally so the framework stops even when an assertion fails.
            smf.shutdown();
        }
    }

    private static String encode(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    private static int status(String url, String authorization) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Authorization", authorization);
        return c.getResponseCode();
    }
}
