/*
 * Builds small portlet WAR files on disk, each with a web.xml, a portlet.xml and a compiled
 * servlet class. It feeds them to BuildListenerStructure.main, to
 * DeploymentManagerImpl.CheckListeners, and to the WAB command, run both in a separate JVM and in
 * process. Each run must yield a listener file ending in INFO, or reject the WAR with a message
 * naming the broken descriptor part. Variants are made by string replacement on the two base
 * descriptors, so their exact text matters to every test.
 */
package com.ibm.wps.portletUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.osg.wab.WabCommand;
import com.ibm.wps.portletUtil.deployment.DeploymentManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.apache.jetspeed.portlet.PortletTitleListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Portlet WARs made here, read by BuildListenerStructure and by the WAB tool's -portlet step.
 */
public class PortletWarTest {
  static final String WEB_XML = "<?xml version=\"1.0\"?><!DOCTYPE web-app PUBLIC "
      + "\"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">"
      + "<web-app id=\"WebApp_1\"><display-name>My portlets</display-name>"
      + "<servlet id=\"Servlet_1\"><servlet-name>My</servlet-name><servlet-class>demo.MyPortlet</servlet-class>"
      + "<init-param><param-name>com.ibm.wps.portlet.session</param-name><param-value>shared</param-value></init-param>"
      + "</servlet><servlet-mapping><servlet-name>My</servlet-name><url-pattern>/My/*</url-pattern></servlet-mapping>"
      + "</web-app>";
  /**
   * The portlet points at WEB-INF/web.xml#Servlet_1 and the concrete portlet at #Portlet_1;
   * descriptorRules breaks these links by renaming one end.
   */
  static final String PORTLET_XML = "<?xml version=\"1.0\"?><!DOCTYPE portlet-app-def PUBLIC "
      + "\"-//IBM//DTD Portlet Application 1.1//EN\" \"portlet_1.1.dtd\"><portlet-app-def>"
      + "<portlet-app uid=\"demo.1\" major-version=\"1\" minor-version=\"0\"><portlet-app-name>My app</portlet-app-name>"
      + "<portlet id=\"Portlet_1\" href=\"WEB-INF/web.xml#Servlet_1\"><portlet-name>My portlet</portlet-name>"
      + "<cache><expires>0</expires><shared>no</shared></cache><allows><maximized/></allows>"
      + "<supports><markup name=\"html\"><view/><edit/></markup></supports></portlet></portlet-app>"
      + "<concrete-portlet-app uid=\"demo.1.1\"><portlet-app-name>My concrete app</portlet-app-name>"
      + "<concrete-portlet href=\"#Portlet_1\"><portlet-name>My concrete portlet</portlet-name>"
      + "<default-locale>en</default-locale><language locale=\"en\"><title>Mine</title></language>"
      + "</concrete-portlet></concrete-portlet-app></portlet-app-def>";
  /**
   * Expected tail of the listener file: servletName holds the servlet class, not the servlet name
   * My, and servletMapping holds that servlet's mapping.
   */
  static final String INFO = "<portletsInformation><portlet id=\"Portlet_1\"><servletName>demo.MyPortlet</servletName>"
      + "<servletMapping>/My/*</servletMapping><listenerPattern>536</listenerPattern></portlet></portletsInformation>";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Finds the jar or folder holding the portlet API classes, which serves as the compile class
   * path and is copied into wab.home.
   */
  static File portletApi() throws Exception {
    return new File(PortletTitleListener.class.getProtectionDomain().getCodeSource().getLocation().toURI());
  }

  /** A portlet WAR whose servlet implements the action and title listeners. */
  File war(String webXml, String portletXml) throws Exception {
    File dir = tmp.newFolder();
    File src = new File(dir, "MyPortlet.java");
    Files.write(src.toPath(), ("package demo; public class MyPortlet implements "
        + "org.apache.jetspeed.portlet.event.ActionListener, org.apache.jetspeed.portlet.PortletTitleListener {}")
        .getBytes("UTF-8"));
    File classes = new File(dir, "classes");
    // Uses the JDK's system compiler, which a plain runtime lacks; exit code 0 means the class
    // compiled.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", portletApi().getPath(), "-d", classes.getPath(), src.getPath()));
    // Each call makes a fresh folder, so several WARs in one test don't overwrite each other.
    File war = new File(dir, "portlet.war");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
      zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
      zip.write(webXml.getBytes("UTF-8"));
      zip.putNextEntry(new ZipEntry("WEB-INF/portlet.xml"));
      zip.write(portletXml.getBytes("UTF-8"));
      zip.putNextEntry(new ZipEntry("WEB-INF/classes/demo/MyPortlet.class"));
      zip.write(Files.readAllBytes(new File(classes, "demo/MyPortlet.class").toPath()));
    }
    return war;
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  @Test
  public void buildListenerStructure() throws Exception {
    File out = new File(tmp.getRoot(), "out.xml");
    BuildListenerStructure.main(new String[] {war(WEB_XML, PORTLET_XML).getPath(), out.getPath()});
    // The file content is the assertion message, so a failure shows what was written.
    assertTrue(read(out), read(out).endsWith(INFO));
  }

  @Test
  public void wabToolPortletStep() throws Exception {
    // wab.home holds this module's jar and the portlet API, as the tool loads them.
    File home = tmp.newFolder("home");
    // The module jar must already be built at this path, relative to the working directory.
    Files.copy(new File("target/034_portletUtil.jar").toPath(), new File(home, "portletUtil.jar").toPath());
    Files.copy(portletApi().toPath(), new File(home, "wps.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
    File war = war(WEB_XML, PORTLET_XML);
    File wab = new File(tmp.getRoot(), "portlet.wab");
    // The tool runs in its own JVM with the class path from the wab.classpath system property,
    // which must be set; inheritIO sends its output to the test's console.
    Process p = new ProcessBuilder("java", "-Dwab.home=" + home, "-cp", System.getProperty("wab.classpath"),
        "com.ibm.osg.wab.WabCommand", war.getPath(), "-portlet", "-compiler", "javac", "-o", wab.getPath(),
        "-work", tmp.getRoot().getPath()).inheritIO().start();
    assertEquals(0, p.waitFor());
    try (JarFile zip = new JarFile(wab)) {
      assertTrue(read(zip, "WEB-INF/portletsInformation.xml").endsWith(INFO));
      assertTrue(read(zip, "WEB-INF/wab.properties").contains("webapp.type=portlet"));
      // The commas on both sides require the package to be inside the list, not first or last, and
      // keep a longer name such as org.apache.jetspeed.portlet.event from matching.
      assertTrue(zip.getManifest().getMainAttributes().getValue("Import-Package")
          .contains(",org.apache.jetspeed.portlet,"));
    }
  }

  static String read(ZipFile zip, String name) throws Exception {
    ZipEntry e = zip.getEntry(name);
    // A missing entry fails with the entry name as message, before any later null pointer.
    assertNotNull(name, e);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = zip.getInputStream(e)) {
      com.ibm.osg.wab.FileUtil.streamCopy(in, bytes);
    }
    return bytes.toString("UTF-8");
  }

  /** Checks the WAR and returns the listener file, or fails the test with the error. */
  String check(String webXml, String portletXml) throws Exception {
    File out = new File(tmp.getRoot(), "check.xml");
    // The WAR is passed as an in-memory stream, and every call writes the same output file, so
    // each check overwrites the previous result.
    new DeploymentManagerImpl().CheckListeners(new ByteArrayInputStream(Files.readAllBytes(war(webXml, portletXml)
        .toPath())), out.getPath());
    return read(out);
  }

  void rejected(String webXml, String portletXml, String message) throws Exception {
    // fail throws an AssertionError, which is not an Exception, so an accepted WAR escapes the
    // catch and fails the test with "accepted"; only thrown exceptions are checked for the
    // message.
    try {
      check(webXml, portletXml);
      fail("accepted");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void descriptorRules() throws Exception {
    // Adding the storage.behavior init-param with value override must change the listener pattern
    // from 536 to 1560.
    String override = WEB_XML.replace("</servlet>", "<init-param><param-name>com.ibm.wps.portlet.storage.behavior"
        + "</param-name><param-value>override</param-value></init-param></servlet>");
    assertTrue(check(override, PORTLET_XML).contains("<listenerPattern>1560</listenerPattern>"));
    // A filter and its mapping to the servlet are inserted before the servlet and must leave the
    // result unchanged.
    String filter = WEB_XML.replace("<servlet id=", "<filter><filter-name>f</filter-name><display-name>A filter</display-name>"
        + "<filter-class>demo.F</filter-class><init-param><param-name>a</param-name><param-value>b</param-value></init-param>"
        + "</filter><filter-mapping><filter-name>f</filter-name><servlet-name>My</servlet-name></filter-mapping><servlet id=");
    assertTrue(check(filter, PORTLET_XML).endsWith(INFO));

    rejected(WEB_XML.replace(" id=\"WebApp_1\"", ""), PORTLET_XML, "attribute 'id=\"...\"' for element 'web-app'");
    // Removing the only mode of the html markup must fail while portlet.xml is still being parsed.
    rejected(WEB_XML, PORTLET_XML.replace("<view/>", ""), "during parsing of portlet.xml");
    rejected(WEB_XML, PORTLET_XML.replace("href=\"#Portlet_1\"", "href=\"#Portlet_2\""),
        "not pointing to valid portlet id");
    rejected(WEB_XML, PORTLET_XML.replace("#Servlet_1", "#Servlet_2"), "not pointing to valid servlet id");
    rejected(WEB_XML, PORTLET_XML.replace("<portlet-app-name>My app</portlet-app-name>", "<portlet-app-name/>"),
        "'portlet-name'");
  }

  @Test
  public void portletFailureEndsWabTool() throws Exception {
    // Renaming the servlet id breaks the portlet's link to #Servlet_1, so the in-process command
    // must return 1; no -o option is given here.
    File war = war(WEB_XML.replace("Servlet_1", "Servlet_2"), PORTLET_XML);
    assertEquals(1, new WabCommand().doCommand(new String[] {war.getPath(), "-portlet", "-compiler", "javac",
        "-work", tmp.getRoot().getPath()}));
  }
}
