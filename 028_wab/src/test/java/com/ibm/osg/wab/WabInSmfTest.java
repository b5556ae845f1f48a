package com.ibm.osg.wab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The README command turns a WAR into a WAB; installed into SMF, the web container serves its JSP,
 * also as the welcome file.
 * This runs on the framework class path: the tool runs in its own VM.
 */
public class WabInSmfTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void webContainerServesTheWabsJsp() throws Exception {
    File war = new File(tmp.getRoot(), "demo.war");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
      zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
      zip.write(WabCommandTest.WEB_XML.getBytes("UTF-8"));
      zip.putNextEntry(new ZipEntry("index.jsp"));
      zip.write("<html><body>Hello <%= request.getParameter(\"name\") %>, 6*7=<%= 6*7 %></body></html>".getBytes("UTF-8"));
    }
    File module = new File(System.getProperty("user.dir"));
    Process tool = new ProcessBuilder("java", "-cp", new File(module, "target/028_wab.jar") + File.pathSeparator
        + new File(module, "target/lib/*"), "com.ibm.osg.wab.WabCommand", "demo.war", "-compiler", "javac")
        .directory(tmp.getRoot()).inheritIO().start();
    assertEquals(0, tool.waitFor());

    int port = SMFHarness.freePort();
    Properties props = new Properties();
    props.put("com.ibm.osg.webcontainer.http.port", String.valueOf(port));
    SMFHarness smf = SMFHarness.launch(props);
    try {
      smf.start("stubs/logservice");
      smf.start("stubs/useradmin");
      smf.start("006_ibm");
      smf.start("030_osg");
      smf.start("031_webcontainer");
      smf.context().installBundle(new File(tmp.getRoot(), "demo.wab").toURI().toURL().toString()).start();
      String page = get(new URL("http://localhost:" + port + "/demo/index.jsp?name=SMF"));
      assertTrue(page, page.contains("Hello SMF, 6*7=42"));
      // The welcome file index.jsp is no file of the bundle but the servlet of the translated page.
      page = get(new URL("http://localhost:" + port + "/demo/?name=welcome"));
      assertTrue(page, page.contains("Hello welcome, 6*7=42"));
    } finally {
      smf.shutdown();
    }
  }

  /** The page, once the container serves it (it deploys the WAB as the service appears). */
  static String get(URL url) throws Exception {
    for (int i = 0; ; i++) {
      try {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        if (c.getResponseCode() == 200 || i == 50) {
          return SMFHarness.response(c, "UTF-8");
        }
      } catch (java.io.IOException e) {
        if (i == 50)
          throw e;
      }
      Thread.sleep(200);
    }
  }
}
