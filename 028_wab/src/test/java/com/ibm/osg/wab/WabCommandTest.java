/*
 * Builds WAR files in the temporary folder with war(), runs the WAB tool on them and then opens
 * the archives it writes with read() to check their manifest, web.xml, properties and entries.
 * Most tests call the tool in this VM through wab(), which captures its printed output in out, so
 * a test checks the status and the messages of the run it just made. One test instead starts a
 * child VM with the default compiler and an extended PATH. The temporary root serves as the folder
 * of the WARs, the folder of the outputs and the work directory.
 */
package com.ibm.osg.wab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the WAB tool on WARs made here: to a precompiled WAR, with each compiler, and on bad input.
 */
public class WabCommandTest {
  /**
   * Both WEB_XML and the unparsable web.xml of the bad-input test use this, so only the body after
   * it differs.
   */
  static final String DOCTYPE_23 = "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\""
      + " \"http://java.sun.com/dtd/web-app_2_3.dtd\">";
  /**
   * The servlet hello is bound to /sub/hello.jsp through jsp-file, and index.jsp is the welcome
   * file; WabInSmfTest reuses this field, so it is not private.
   */
  static final String WEB_XML = "<?xml version=\"1.0\"?>" + DOCTYPE_23 + "<web-app><display-name>demo</display-name>"
      + "<servlet><servlet-name>hello</servlet-name><jsp-file>/sub/hello.jsp</jsp-file></servlet>"
      + "<welcome-file-list><welcome-file>index.jsp</welcome-file></welcome-file-list></web-app>";

  /**
   * Each test gets a fresh root that is deleted afterwards, so names such as demo.war do not clash
   * between tests.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Each wab() call replaces this, so an assertion on out checks only the latest run.
   */
  String out;

  /** Writes a WAR holding the given entries: name, content (String or byte[]), name, content ... */
  File war(String name, Object... entries) throws Exception {
    File f = new File(tmp.getRoot(), name);
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
      // The entries come in pairs: an odd count fails at entries[i + 1], and content that is
      // neither a String nor a byte[] fails the cast.
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry((String) entries[i]));
        Object content = entries[i + 1];
        zip.write(content instanceof String ? ((String) content).getBytes("UTF-8") : (byte[]) content);
      }
    }
    return f;
  }

  /**
   * Holds an include, a page under a subfolder that the jsp-file servlet names, a page with a dash
   * in its name and a static file.
   */
  File demoWar() throws Exception {
    return war("demo.war", "WEB-INF/web.xml", WEB_XML,
        "index.jsp", "<%@ include file=\"header.jsp\" %>Hello <%= request.getParameter(\"name\") %>",
        "header.jsp", "<h1>Header</h1>", "sub/hello.jsp", "<%= new java.util.Date().getYear() > 0 %>",
        "a-b.jsp", "dash", "index.html", "static");
  }

  /** Runs the tool in this VM and keeps what it printed in out. */
  int wab(String... args) {
    // The stream is restored in finally, so a tool that throws does not leave System.out
    // redirected for later tests.
    PrintStream saved = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush pushes each println into bytes, so out is complete when it is read.
    System.setOut(new PrintStream(bytes, true));
    try {
      return new WabCommand().doCommand(args);
    } finally {
      System.setOut(saved);
      out = bytes.toString();
      // Echoing the captured text keeps the tool's messages visible in the test log.
      saved.print(out);
    }
  }

  static String read(ZipFile zip, String name) throws Exception {
    ZipEntry e = zip.getEntry(name);
    // The entry name is the assertion message, so a missing entry fails by name instead of with a
    // null stream.
    assertNotNull(name, e);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = zip.getInputStream(e)) {
      FileUtil.streamCopy(in, bytes);
    }
    return bytes.toString("UTF-8");
  }

  @Test
  public void wabFromWar() throws Exception {
    // The embedded jar is itself built with war() and read back as bytes, since war() takes a
    // byte[] as binary content.
    byte[] tags = Files.readAllBytes(war("tags.jar", "META-INF/tags.tld", "<taglib/>").toPath());
    File war = war("demo.war", "WEB-INF/web.xml", WEB_XML, "index.jsp", "Hello <%= request.getParameter(\"name\") %>",
        "img/logo.txt", "logo", "WEB-INF/lib/tags.jar", tags);
    // The output demo.wab is expected beside the input WAR, in the temporary root.
    assertEquals(0, wab(war.getPath(), "-compiler", "javac", "-work", tmp.getRoot().getPath()));
    try (JarFile wab = new JarFile(new File(tmp.getRoot(), "demo.wab"))) {
      Attributes main = wab.getManifest().getMainAttributes();
      assertEquals("demo.Web_application_demo", main.getValue("Bundle-SymbolicName"));
      assertEquals(Wab.WAB_BUNDLE_ACTIVATOR, main.getValue("Bundle-Activator"));
      // The bundle class path lists the root first and then the jar under WEB-INF/lib.
      assertEquals(".,WEB-INF/lib/tags.jar", main.getValue("Bundle-ClassPath"));
      assertTrue(main.getValue("Import-Package").startsWith("com.ibm.osg.webapp,com.ibm.osg.webapp.jsp,javax.servlet;"));
      assertTrue(read(wab, "WEB-INF/web.xml").contains("<servlet-class>jsp.translate.index$jsp</servlet-class>"));
      Properties props = new Properties();
      props.load(new StringReader(read(wab, "WEB-INF/wab.properties")));
      assertEquals("/demo", props.getProperty("webapp.context"));
      assertEquals("true", props.getProperty("webapp.tlds.extracted"));
      assertTrue(read(wab, "WEB-INF/resource.lst").contains("/img/logo.txt\n"));
      // The TLD inside the embedded jar is expected extracted under WEB-INF with this name.
      assertEquals("<taglib/>", read(wab, "WEB-INF/taglib0-0.tld"));
      // Classes at the root, other files under WEB-DATA, no JSP or Java sources.
      assertNotNull(wab.getEntry("jsp/translate/index$jsp.class"));
      assertNotNull(wab.getEntry("com/ibm/osg/wab/DefaultWebApplicationActivator.class"));
      assertNotNull(wab.getEntry("com/ibm/osg/wab/DefaultWebApplicationActivator$1.class"));
      assertEquals("logo", read(wab, "WEB-DATA/img/logo.txt"));
      assertNotNull(wab.getEntry("WEB-INF/lib/tags.jar"));
      assertNull(wab.getEntry("WEB-DATA/index.jsp"));
      assertNull(wab.getEntry("jsp/translate/index$jsp.java"));
    }
  }

  /** The README command with the default compiler, the j9c stand-in on the PATH. */
  @Test
  public void defaultCompilerWithJ9c() throws Exception {
    File war = war("app.war", "WEB-INF/web.xml", WEB_XML, "index.jsp", "<%= 6 * 7 %>");
    // The parent of the working directory is the folder in which stubs/j9c is looked up.
    File root = new File(System.getProperty("user.dir")).getParentFile();
    // No -compiler option is given, so the default compiler runs; the child works in the temporary
    // root, where the relative name app.war resolves and app.wab is written.
    ProcessBuilder pb = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
        "com.ibm.osg.wab.WabCommand", "app.war").directory(tmp.getRoot()).inheritIO();
    // The stub folder is put first on PATH so that it is searched before the inherited PATH.
    pb.environment().put("PATH", new File(root, "stubs/j9c") + File.pathSeparator + System.getenv("PATH"));
    assertEquals(0, pb.start().waitFor());
    try (ZipFile wab = new ZipFile(new File(tmp.getRoot(), "app.wab"))) {
      assertNotNull(wab.getEntry("jsp/translate/index$jsp.class"));
    }
  }

  @Test
  public void precompiledWar() throws Exception {
    File war = demoWar();
    String target = new File(tmp.getRoot(), "out.war").getPath();
    // With -war and -o, the output is a precompiled WAR at target rather than a WAB.
    assertEquals(0, wab(war.getPath(), "-compiler", "javac", "-war", "-o", target, "-work", tmp.getRoot().getPath()));
    assertTrue(out.contains("SUCCESS"));
    try (ZipFile zip = new ZipFile(target)) {
      assertNotNull(zip.getEntry("WEB-INF/classes/jsp/translate/index$jsp.class"));
      assertNotNull(zip.getEntry("WEB-INF/classes/jsp/translate/index$jsp.java"));
      assertNotNull(zip.getEntry("WEB-INF/classes/jsp/translate/sub/hello$jsp.class"));
      // The page a-b.jsp is expected as this class name.
      assertNotNull(zip.getEntry("WEB-INF/classes/jsp/translate/a_0002db$jsp.class"));
      assertNotNull(zip.getEntry("index.jsp"));
      // The WAR output carries no bundle manifest and no wab.properties.
      assertNull(zip.getEntry("META-INF/MANIFEST.MF"));
      assertNull(zip.getEntry("WEB-INF/wab.properties"));
      String webXml = read(zip, "WEB-INF/web.xml");
      // The jsp-file servlet keeps its name and gets the class; the others get a new servlet each.
      assertTrue(webXml, webXml.matches("(?s).*<servlet-name>hello</servlet-name>\\s*"
          + "<servlet-class>jsp.translate.sub.hello\\$jsp</servlet-class>.*"));
      assertFalse(webXml.contains("jsp-file"));
      assertTrue(webXml, webXml.matches("(?s).*<servlet-name>index_jsp</servlet-name>\\s*"
          + "<url-pattern>/index.jsp</url-pattern>.*"));
      assertTrue(webXml.contains("<servlet-class>jsp.translate.a_0002db$jsp</servlet-class>"));
      // Servlets come before the mappings, and both before the welcome files, as the DTD wants.
      assertTrue(webXml.lastIndexOf("<servlet>") < webXml.indexOf("<servlet-mapping>"));
      assertTrue(webXml.lastIndexOf("</servlet-mapping>") < webXml.indexOf("<welcome-file-list>"));
    }
    // The work directory is gone.
    assertFalse(new File(tmp.getRoot(), "wab-work").exists());
  }

  @Test
  public void badInputEndsWithStatusOne() throws Exception {
    String work = tmp.getRoot().getPath();
    // With no arguments at all the status is 1.
    assertEquals(1, wab());
    assertTrue(out.contains("no WAR file given"));
    assertEquals(1, wab("a.war", "b.war"));
    // a.war does not exist, yet the message checked is the one about the compiler.
    assertEquals(1, wab("a.war", "-compiler", "jikes"));
    assertTrue(out.contains("unknown compiler jikes"));
    assertEquals(1, wab(new File(work, "missing.war").getPath()));
    assertTrue(out.contains("cannot read file"));

    File noWebXml = war("noweb.war", "index.html", "x");
    assertEquals(1, wab(noWebXml.getPath(), "-work", work));
    assertTrue(out.contains("WEB-INF/web.xml is missing"));
    assertTrue(out.contains("FAILURE"));

    // A web.xml declaring the 2.2 DTD is refused.
    File webXml22 = war("old.war", "WEB-INF/web.xml", "<?xml version=\"1.0\"?><!DOCTYPE web-app PUBLIC "
        + "\"-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN\" \"http://java.sun.com/j2ee/dtds/web-app_2_2.dtd\">"
        + "<web-app/>");
    assertEquals(1, wab(webXml22.getPath(), "-compiler", "javac", "-work", work));
    assertTrue(out.contains("invalid DTD id"));

    // The web-app element is never closed, so parsing fails.
    File broken = war("broken.war", "WEB-INF/web.xml", "<?xml version=\"1.0\"?>" + DOCTYPE_23 + "<web-app>");
    assertEquals(1, wab(broken.getPath(), "-compiler", "javac", "-work", work));
    assertTrue(out.contains("cannot parse web.xml"));
    // The work directory is removed after failed runs as well.
    assertFalse(new File(work, "wab-work").exists());
  }

  @Test
  public void jspThatFailsEndsWithStatusOne() throws Exception {
    String work = tmp.getRoot().getPath();
    // An unknown page attribute makes translation fail.
    File untranslatable = war("parse.war", "WEB-INF/web.xml", WEB_XML, "bad.jsp", "<%@ page bogus=\"1\" %>");
    assertEquals(1, wab(untranslatable.getPath(), "-compiler", "javac", "-work", work));
    assertTrue(out.contains("FAILURE"));

    // The page translates but javac fails, and its own message reaches out.
    File uncompilable = war("compile.war", "WEB-INF/web.xml", WEB_XML, "bad.jsp", "<%= undefinedName %>");
    assertEquals(1, wab(uncompilable.getPath(), "-compiler", "javac", "-work", work));
    assertTrue(out.contains("cannot find symbol"));
    assertFalse(new File(tmp.getRoot(), "compile.wab").exists());
  }

  @Test
  public void defaultCompilerNeedsJ9c() throws Exception {
    // This VM's PATH has no j9c, the default compiler.
    File war = war("j9.war", "WEB-INF/web.xml", WEB_XML);
    // No -compiler is given, so the default j9 is used and cannot be started.
    assertEquals(1, wab(war.getPath(), "-work", tmp.getRoot().getPath()));
    assertTrue(out.contains("cannot execute compiler j9"));
  }
}
