/*
 * Turns one WAR file into a WAR or a WAB in a single run. The options are validated first, and
 * then the archive is unpacked into a work directory. A first traversal collects the JSPs that
 * other pages include, and a second traversal translates and compiles each JSP while adding
 * servlet mappings to the parsed web.xml. That web.xml is written back before optional portlet
 * deployment and before the work tree is packaged. The method returns 1 on failure and 0 on
 * success, and main passes that value to System.exit.
 */
package com.ibm.osg.wab;

import java.io.File;
import java.util.HashSet;

/**
 * WabCommand is the main entry into the command. Given command line arguments
 * it processes the command options, translates the JSP files, patches web.xml
 * to map JSP URLs directly to their servlets. Optionally, it also processes
 * portlets contained in the WAR. The output of WAB processing is either a WAB
 * or WAR depending on the user's preference.
 */
public class WabCommand {
  private static final String version = "3.7";
  private static final int RC_SUCCESS = 0;
  private static final int RC_FAILURE = 1;
  War war;

  /**
   * war is still null when option parsing fails, hence the check. close(false) deletes the work
   * directory without writing output, unless work preservation was set.
   */
  private int errorExit() {
    if (war != null)
      war.close(false);
    Message.print("wab.info.failure");
    return RC_FAILURE;
  }

  public int doCommand(String[] args) {
    Message.print("wab.info.productGreeting", version);
    CommandOptions options = new CommandOptions(args);
    if (!options.valid())
      return errorExit();

    war = new War();
    if (!war.open(options.getWarFile(), options.getWorkDir()))
      return errorExit();

    war.setPreserveWork(options.isWorkPreserved());
    String rootName = war.getRootName();
    
    Message.print("wab.info.findJspIncludes");
    JspIncludeVisitor jspIncludeVisitor = new JspIncludeVisitor();
    war.accept(jspIncludeVisitor);
    // This set is built before the JSP pass because JspVisitor receives it along with the
    // translation settings.
    HashSet includedJsps = jspIncludeVisitor.getIncludedJsps();
    
    WebAppTranslation webAppTranslation = new WebAppTranslation();
    
    String compiler = options.getCompiler();
    webAppTranslation.setCompiler(compiler);
    webAppTranslation.setWebAppRoot(rootName);
    // Compiled classes go into WEB-INF/classes under the unpacked root, so they are packaged with
    // the web app.
    webAppTranslation.setOutputDir(rootName + File.separator + War.CLASSES_DIR);
    // This must follow setWebAppRoot, because setClasspath reads the root to add WEB-INF/classes
    // to the compile classpath.
    webAppTranslation.setClasspath(options.getClasspath(), war.getLibFiles());
    webAppTranslation.setDebug(options.isDebug());
    webAppTranslation.setJspInternalCompile(options.isJspInternalCompile());
    webAppTranslation.setConverterPropertiesFile(options.getConverterPropertiesFile());

    if (!webAppTranslation.checkCompiler()) {
      Message.print("wab.error.cantExecCompiler", compiler);
      return errorExit();
    }
    
    String jcl = options.getJcl();
    if (jcl != null)
      webAppTranslation.setJcl(jcl);

    WebXml webXml = new WebXml();
    if (!webXml.open(war.getWebAppFile(War.WEB_XML_FILE)))
      return errorExit();

    JspVisitor jspVisitor = new JspVisitor(webAppTranslation, webXml, 
                                             war.getRootName(), includedJsps,
                                             options.quitOnError());
    war.accept(jspVisitor);
    if (jspVisitor.hasErrors())
      return errorExit();
    
    // Writes the edited DOM back to web.xml in the work tree, which must happen before packaging
    // so the new mappings are included.
    webXml.close();

    if (options.isPortlet()) {
      Message.print("wab.info.portletProcessing");
      PortletDeployment portletDeploy = new PortletDeployment(war);
      portletDeploy.setClasspath(options.getClasspath());
      if (!portletDeploy.deploy())
        return errorExit();
    }

    if (options.isWar()) {
      if (!war.close(options.getOutputFile(), true)) {
        // This returns directly rather than through errorExit because close has already run and
        // removed the work directory.
        Message.print("wab.info.failure");
        return RC_FAILURE;
      }
    } else {
      Wab wab = new Wab(war, options.getContextpath(), options.isPortlet());
      wab.setSourceIncluded(options.isSourceIncluded());
      boolean transformOk = wab.transformWarToWab(options.getOutputFile());
      // The transform reads the work tree, so the tree is discarded only after it, whether or not
      // the transform succeeded.
      war.close(false);
      if (!transformOk)
        return errorExit();
    }

    Message.print("wab.info.success");
    return RC_SUCCESS;
  }

  public static void main(String[] args) {
    System.exit(new WabCommand().doCommand(args));
  }
}
