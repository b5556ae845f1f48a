/*
 * Starts an SMF framework with the web container listening on a free port, with stub log and user
 * admin services, the bundle 030_osg installed and the bundle held as parser started, then drives
 * the container over HTTP. Each application is a dynamic proxy of WebApplicationService whose
 * resources come from the test class path under webapps/NAME, and the deployment exceptions it is
 * told of are collected in a list the test checks. All tests share one framework and one port, and
 * each unregisters the applications it registers.
 */
package com.ibm.osg.webcontainer.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.osg.smf.harness.SMFHarness;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/** The web container bundle in SMF: deployment, its error paths, UserAdmin logins and logging. */
public class WebContainerTest {
	static SMFHarness smf;
	static BundleContext context;
	static Bundle webapp;
	static Bundle parser;
	static int port;

	@BeforeClass
	public static void launch() throws Exception {
		// The port reaches the container through the framework property that HttpConfiguration
		// reads.
		port = SMFHarness.freePort();
		Properties props = new Properties();
		props.put("com.ibm.osg.webcontainer.http.port", String.valueOf(port));
		smf = SMFHarness.launch(props);
		context = smf.context();
		smf.start("stubs/logservice");
		smf.start("stubs/useradmin");
		// Only installed: the test needs nothing from it but its classes, loaded through
		// loadClass.
		webapp = smf.install("030_osg");
		parser = smf.start("006_ibm");
		smf.start("031_webcontainer");
	}

	@AfterClass
	public static void shutdown() {
		smf.shutdown();
	}

	/** Status and body of a GET, with a basic login when user is not null. */
	static String get(String path, String user, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		// Basic credentials are "user:password" in base64; e.g. "alice:secret".
		if (user != null)
			c.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes("ISO-8859-1")));
		// The result starts with the status code, e.g. "200 ", followed by the body.
		return SMFHarness.response(c, "ISO-8859-1");
	}

	/**
	 * Registers a web application whose resources are the test's folder webapps/NAME; the
	 * deployment exceptions it is told of go to the list.
	 */
	static ServiceRegistration register(final String name, String contextPath, final List errors) throws Exception {
		Class type = webapp.loadClass("com.ibm.osg.webapp.WebApplicationService");
		Object service = Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			// A path such as "/WEB-INF/web.xml" is read from "/webapps/plain/WEB-INF/web.xml".
			case "getResource": return WebContainerTest.class.getResource("/webapps/" + name + args[0]);
			case "getResourcePaths": return new String[] { "/" };
			// The applications have no classes of their own, so every class lookup fails.
			case "loadClass": throw new ClassNotFoundException((String) args[0]);
			// Every exception the container reports is collected for the test's assertions.
			case "deploymentException": errors.add(args[0]); return null;
			case "toString": return "webapp " + name;
			// Identity hashing and equality let the proxy serve as a key and be compared.
			case "hashCode": return System.identityHashCode(proxy);
			case "equals": return proxy == args[0];
			default: return null;
			}
		});
		Hashtable props = new Hashtable();
		// A null context path leaves the property out, which the container reports as an error.
		if (contextPath != null)
			props.put("webapp.context", contextPath);
		return context.registerService(type.getName(), service, props);
	}

	@Test
	public void anApplicationIsServedAtItsContextUntilItIsUnregistered() throws Exception {
		List errors = new ArrayList();
		ServiceRegistration plain = register("plain", "/plain", errors);
		// The trailing slash avoids DefaultServlet's redirect and lands on the welcome file.
		String page = get("/plain/", null, null);
		assertTrue(page, page.startsWith("200 ") && page.contains("plain page"));
		assertTrue(get("/plain/nothing.html", null, null).startsWith("404 "));
		plain.unregister();
		// After unregistering, the exact status is not checked, only that the page is no longer
		// served.
		assertTrue(!get("/plain/", null, null).startsWith("200 "));
		assertEquals(0, errors.size());
	}

	@Test
	public void theContainerRunsWhileASaxParserFactoryIsRegistered() throws Exception {
		ServiceRegistration plain = register("plain", "/plain", new ArrayList());
		try {
			// Without a SAX parser factory the container stops listening, so the connection
			// attempt throws IOException.
			parser.stop();
			try {
				get("/plain/", null, null);
				fail("the container still listens");
			} catch (IOException e) {
			}
			parser.start();
			assertTrue(get("/plain/", null, null).startsWith("200 "));
		} finally {
			plain.unregister();
		}
	}

	@Test
	public void anApplicationWithoutContextOrWithAnUnknownLoginMethodIsToldWhy() throws Exception {
		List errors = new ArrayList();
		ServiceRegistration none = register("secure", null, errors);
		// Exactly one error is expected, carrying the message that the context property is
		// missing.
		assertEquals(1, errors.size());
		assertEquals("The property webapp.context must be defined.", ((Exception) errors.get(0)).getMessage());
		none.unregister();

		errors.clear();
		ServiceRegistration broken = register("broken", "/broken", errors);
		// The broken application reports one error and is not served.
		assertEquals(1, errors.size());
		assertTrue(!get("/broken/", null, null).startsWith("200 "));
		broken.unregister();
	}

	@Test
	public void loginsAreCheckedAgainstUserAdminUsersAndRoles() throws Exception {
		UserAdmin userAdmin = (UserAdmin) context.getService(context.getServiceReference(UserAdmin.class.getName()));
		// Both users have the same password; only alice joins the manager group.
		User alice = (User) userAdmin.createRole("alice", Role.USER);
		alice.getCredentials().put("password", "secret");
		User bob = (User) userAdmin.createRole("bob", Role.USER);
		bob.getCredentials().put("password", "secret");
		((Group) userAdmin.createRole("manager", Role.GROUP)).addMember(alice);

		List errors = new ArrayList();
		ServiceRegistration secure = register("secure", "/secure", errors);
		try {
			// No credentials, a wrong password and an unknown user each get 401.
			assertTrue(get("/secure/", null, null).startsWith("401 "));
			assertTrue(get("/secure/", "alice", "wrong").startsWith("401 "));
			assertTrue(get("/secure/", "nobody", "secret").startsWith("401 "));
			// bob logs in correctly but is refused with 403.
			assertTrue(get("/secure/", "bob", "secret").startsWith("403 "));
			String page = get("/secure/", "alice", "secret");
			assertTrue(page, page.startsWith("200 ") && page.contains("secret page"));
			assertEquals(0, errors.size());
		} finally {
			secure.unregister();
		}
	}

	@Test
	public void theContainersLogLinesReachTheLogService() throws Exception {
		// Deploying under /logged writes the line that the log reader is searched for.
		ServiceRegistration logged = register("secure", "/logged", new ArrayList());
		logged.unregister();
		LogReaderService reader = (LogReaderService) context.getService(
				context.getServiceReference(LogReaderService.class.getName()));
		boolean found = false;
		for (Enumeration e = reader.getLog(); e.hasMoreElements();) {
			LogEntry entry = (LogEntry) e.nextElement();
			// The last matching entry decides the result, and it must come from the container's
			// bundle.
			if (entry.getMessage().equals("Adding Web Application /logged"))
				found = entry.getBundle().getLocation().contains("031_webcontainer");
		}
		assertTrue(found);
	}
}
