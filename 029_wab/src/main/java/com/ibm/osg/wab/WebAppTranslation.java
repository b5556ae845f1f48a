/*
 * Turns one JSP at a time into a compiled servlet class. jspTranslate first generates Java source
 * with Jasper's JspC, either in a child java process or in this JVM, and then compiles that source
 * with the configured compiler. All configuration is held as shared state set through the setters.
 * setWebAppRoot has to run before setClasspath and before any translation, because both the
 * classpath and the derived source path read the root. The source location is recomputed from the
 * JSP's path relative to the root plus the optional package, and it must agree with where JspC
 * writes the file.
 */
package com.ibm.osg.wab;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.jasper.JspC;
import org.apache.jasper.compiler.CommandLineCompiler;
import org.apache.jasper.compiler.JavaCompiler;

/**
 * 
 * Translates JSP files with Jasper's JspC and compiles the generated Java sources.
 * 
 */
public class WebAppTranslation {

  private static final String JSPC_ENCODING = "UTF8";

  /**
   * jspClasspath is used only for the JspC child process, while javaClasspath is the wider one
   * given to the Java compiler.
   */
  private String jspClasspath = "";
  private String javaClasspath = "";
  /**
   * This default is given to J9JavaCompiler unless setJcl replaces it, and no other compiler sees
   * it.
   */
  private String jcl = "foun";
  private ExternalJavaCompiler compiler;
  private boolean isJspInternalCompile = false;
  private boolean isDebug = false;
  
  private String outputDir = ".";
  private String jspPackage;
  private String webAppRoot;
  private String converterPropertiesFile;
  /**
   * Receives the JspC child's output and the compiler messages.
   */
  private OutputStream out = System.out;

  // set classpath using the java.class.path property
  public void setClasspath(String classpath) {
    setClasspath(classpath, null);
  }
  
  public void setClasspath(String classpath, File[] libFiles) {
    jspClasspath = classpath + File.pathSeparator + System.getProperty("java.class.path");

    StringBuffer webappClassPath = new StringBuffer(classpath);
    webappClassPath.append(File.pathSeparator);
    webappClassPath.append(webAppRoot);
    webappClassPath.append(File.separator);
    webappClassPath.append("WEB-INF/classes");
    
    if (libFiles != null) {
      for (int i = 0; i < libFiles.length; i++) {
        // A lib whose canonical path can't be resolved is skipped instead of failing the whole
        // classpath.
        try {
          String libPath = libFiles[i].getCanonicalPath();
          webappClassPath.append(File.pathSeparator);
          webappClassPath.append(libPath);
        } catch (IOException e) {}
      }
    }
    
    // Example on a Unix-like system: classpath c.jar, root /w and one lib /w/WEB-INF/lib/x.jar
    // give c.jar:/w/WEB-INF/classes:/w/WEB-INF/lib/x.jar, followed by the JVM's own
    // java.class.path.
    javaClasspath = webappClassPath.toString() + File.pathSeparator + System.getProperty("java.class.path");
  }

  public void setWebAppRoot(String webAppRoot) {
    this.webAppRoot = webAppRoot;
  }

  public void setJcl(String jcl) {
    this.jcl = jcl;
  }

  public void setCompiler(String compiler) {
    this.compiler = JavaCompilerFactory.getCompiler(compiler);
  }
  
  public void setDebug(boolean debug) {
    isDebug = debug;
  }
  
  public void setConverterPropertiesFile(String converterPropertiesFile) {
    this.converterPropertiesFile = converterPropertiesFile;
  }

  public boolean checkCompiler() {
    return compiler.checkCompiler();
  }
  
  public void setOutputDir(String outputDir) {
    this.outputDir = outputDir;
  }

  public void setOutputStream(OutputStream out) {
    this.out = out;
  }

  public void setPackage(String jspPackage) {
    this.jspPackage = jspPackage;
  }
  
  public void setJspInternalCompile(boolean internalCompile) {
    isJspInternalCompile = internalCompile;
  }

  public boolean jspTranslate(String jspFile) {
    boolean translateOK;
    if (isJspInternalCompile) {
      translateOK = jspInternalCompile(jspFile);
    } else {
      translateOK = jspCompile(jspFile);
    }
    String javaSrcFile = javaName(jspFile);
    // The && short-circuits, so nothing is compiled when translation failed, although the source
    // path is still derived.
    return translateOK && javaCompile(javaSrcFile);
  }

  // Runs JspC in a separate java process.
  public boolean jspCompile(String jspFile) {
    // The ten base slots are java, -classpath, its value, the JspC class, -d, its value, -c, its
    // value, -die1 and the JSP path, and each optional flag adds two more.
    int argsLen = 10;
    if (jspPackage != null)
      argsLen += 2;
    if (converterPropertiesFile != null)
      argsLen += 2;

    String jspName = new File(jspFile).getName();
    if (jspName.endsWith(".jsp"))
      jspName = jspName.substring(0, jspName.length() - 4);
    
    String className = getJspClassName(jspName);
    String[] args = new String[argsLen];
    int argNo = 0;
    args[argNo++] = "java";
    args[argNo++] = "-classpath";
    args[argNo++] = jspClasspath;
    args[argNo++] = "org.apache.jasper.JspC";
    args[argNo++] = "-d";
    args[argNo++] = outputDir;
    args[argNo++] = "-c";
    args[argNo++] = className;
    args[argNo++] = "-die1";

    if (jspPackage != null) {
      args[argNo++] = "-p";
      args[argNo++] = jspPackage;
    }
    if (converterPropertiesFile != null) {
      args[argNo++] = "-converter.properties";
      args[argNo++] = "\"" + converterPropertiesFile + "\"";
    }

    // The JSP path fills the last slot, which is why argNo isn't incremented here.
    args[argNo] = jspFile;
    try {
      // Success is judged only by the child process exiting with status zero.
      int errCode = new ExecCommand(args, out).waitFor();
      return (errCode == 0);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  public boolean jspInternalCompile(String jspFile) {
    // The five base slots are -d, its value, -c, its value and the JSP path.
    int argsLen = 5;
    if (jspPackage != null)
      argsLen += 2;

    String jspName = new File(jspFile).getName();
    if (jspName.endsWith(".jsp"))
      jspName = jspName.substring(0, jspName.length() - 4);

    String className = getJspClassName(jspName);
    String[] args = new String[argsLen];
    int argNo = 0;
    args[argNo++] = "-d";
    args[argNo++] = outputDir;
    args[argNo++] = "-c";
    args[argNo++] = className;

    if (jspPackage != null) {
      args[argNo++] = "-p";
      args[argNo++] = jspPackage;
    }

    args[argNo] = jspFile;
    try {
      // JspC runs in this JVM and prints to System.out rather than to out. Any exception counts as
      // failure, and otherwise the result is true.
      JspC jspC = new JspC(args, System.out);
      jspC.parseFiles(System.out);
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  public boolean javaCompile(String javaSrcFile) {
    // Falls back to the j9 compiler when setCompiler was never called.
    if (compiler == null)
      setCompiler("j9");
    
    // Don't pass JCL setting to other JavaCompilers, they do not
    // know about this setting.
    if (compiler instanceof J9JavaCompiler)
      ((J9JavaCompiler)compiler).setJcl(jcl);
    ((JavaCompiler) compiler).setClasspath(javaClasspath);
    ((JavaCompiler) compiler).setMsgOutput(out);
    ((JavaCompiler) compiler).setOutputDir(outputDir);
    ((JavaCompiler) compiler).setClassDebugInfo(isDebug);
    ((JavaCompiler) compiler).setEncoding(JSPC_ENCODING);
    return ((JavaCompiler) compiler).compile(javaSrcFile);
  }

  public String getMangledPackageName(String packageName) {
    return CommandLineCompiler.manglePackage(packageName);
  }
  
  public String getJspClassName(String jspName) {
    // For example, "index" becomes "index$jsp" and "a-b" becomes "a_0002db$jsp", mangled as JspC
    // mangles the class it writes. This must match the -c class name given to JspC so javaName
    // finds the generated source.
    return getMangledPackageName(jspName) + "$jsp";
  }

  /**
   * Recomputes where the generated source lies. For root /w, file /w/a/b/x.jsp and jspPackage p,
   * the folder part a/b/ becomes a.b. and then p.a.b. before mangling, and the file name is
   * getJspClassName of x plus .java. fileName must start with webAppRoot followed by a separator.
   */
  private String javaName(String fileName) {
    String jspName = new File(fileName).getName();
    // The resulting JSP is under the WAR's root.  Trim off the WAR prefix.  We don't
    // want to generate long javaSrcFileNames.
    String packageName = fileName.substring(webAppRoot.length() + 1,
                                            fileName.length() - jspName.length())
                                 .replace(File.separatorChar, '.');
    // An empty relative package gets no leading dot, so a JSP at the root lands directly in
    // jspPackage.
    if (jspPackage != null && !jspPackage.equals("")) {
      if (!packageName.equals(""))
        packageName = "." + packageName;
      packageName = jspPackage + packageName;
    }
    // Mangled with the same helper used for the class name, then turned back into directories
    // under outputDir.
    packageName = getMangledPackageName(packageName).replace('.', File.separatorChar);
    if (jspName.endsWith(".jsp"))
      jspName = jspName.substring(0, jspName.length() - 4);
    return outputDir + File.separator + packageName + File.separator + getJspClassName(jspName) + ".java";
  }
}
