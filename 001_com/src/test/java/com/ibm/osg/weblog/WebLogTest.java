/*
 * Each test launches its own framework with the web container on a free port, starts the weblog
 * bundle and its prerequisites, and fetches pages over HTTP to check the markup they return. One
 * test reads the log page before and after a log service appears; the other checks that the
 * Accept-Language header picks the page's translation.
 */
package com.ibm.osg.weblog;

import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

/** The weblog web application bundle in SMF's web container. */
public class WebLogTest {
	/**
	 * Set anew by launch before each test and read by get, so every test talks to a fresh
	 * framework.
	 */
	SMFHarness smf;
	int port;

	@Before
	public void launch() throws Exception {
		port = SMFHarness.freePort();
		Properties props = new Properties();
		// The free port reaches the web container through this property before launch, so the URLs
		// built by get hit this instance.
		props.put("com.ibm.osg.webcontainer.http.port", String.valueOf(port));
		smf = SMFHarness.launch(props);
		smf.install("030_osg");
		smf.start("006_ibm");
		smf.start("031_webcontainer");
		smf.start("001_com");
	}

	@After
	public void shutdown() {
		smf.shutdown();
	}

	/** Status and body of a GET in the given browser language. */
	String get(String path, String language) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/weblog" + path).openConnection();
		c.setRequestProperty("Accept-Language", language);
		return SMFHarness.response(c, "UTF-8");
	}

	@Test
	public void theLogPageShowsTheLogReaderServiceEntries() throws Exception {
		String page = get("/log", "en");
		// With no log service started, the page still answers 200 and shows a row saying none is
		// available.
		assertTrue(page, page.startsWith("200 ") && page.contains("<TD>Log Service is not available</TD>"));

		smf.start("stubs/logservice");
		BundleContext context = smf.context();
		LogService log = (LogService) context.getService(context.getServiceReference(LogService.class.getName()));
		log.log(LogService.LOG_WARNING, "disk <full>", new IllegalStateException("no space"));

		page = get("/log", "en");
		assertTrue(page, page.contains("<th>Level</th><th>Time</th><th>Message</th><th>Service/Bundle</th>"));
		assertTrue(page, page.contains("<TD>warning</TD>"));
		// The logged message comes out HTML-escaped, followed by the exception's text inside a pre
		// block.
		assertTrue(page, page.contains("disk &lt;full&gt;<p><pre>java.lang.IllegalStateException: no space"));
		assertTrue(page, page.contains("</pre></TD><TD>System Bundle [0]</TD>"));
		assertTrue(page, !page.contains("not available"));
	}

	@Test
	public void theTopAndEntryPagesAreThoseOfTheBrowsersLanguage() throws Exception {
		// Only the Accept-Language header differs between these requests, and each gets its own
		// translated heading or title.
		String page = get("/top", "pt-BR");
		assertTrue(page, page.startsWith("200 ") && page.contains("<H1>Exemplo de Log da Web</H1>"));
		page = get("/index", "zh-CN");
		assertTrue(page, page.startsWith("200 ") && page.contains("<TITLE>Web 日志示例</TITLE>"));
		assertTrue(get("/theme/Master.css", "en").startsWith("200 "));
	}
}
