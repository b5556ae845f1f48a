/*
 * Generates the portlet deployment descriptor for a WAR by running a deployment manager loaded
 * from jars outside the application's own classpath. The constructor records the WAR archive and
 * the target XML path inside the extracted web app. Any setClasspath call must come before deploy,
 * because getClassLoader reads the classpath only when deploy builds the loader. deploy streams
 * the whole WAR into the loaded manager and reports any failure through Message instead of
 * throwing.
 */
package com.ibm.osg.wab;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Perform portlet deployment
 */
public class PortletDeployment 
{
    private static final String PORTLET_DEPLOY_XML = 
        "WEB-INF" + File.separator + "portletsInformation.xml";

    private static final String PORTLET_DEPLOY_CLASS = 
        "com.ibm.wps.portletUtil.deployment.DeploymentManagerImpl";

    private File warFile;
    private File deployFile;
    /**
     * Empty by default, so the tokenizer yields no entries and the loader sees only the two
     * wab.home jars.
     */
    private String classpath = "";

    /**
     * Constructs deployment on the specified WAR file.
     * @param war the WAR object
     */
    public PortletDeployment(War war)
    {
        warFile = war.getWarFile();
        deployFile = war.getWebAppFile(PORTLET_DEPLOY_XML);
    }

    /**
     * Performs deploy. This generates the "WEB-INF/portletsInformation.xml" 
     * file.
     * @return true if deployed
     */
    public boolean deploy()
    {
        try {
            ClassLoader cl = getClassLoader();
            // Looked up by name so the manager and its dependencies resolve through the custom
            // loader built from wab.home.
            IPortletDeploymentMgr deploy = (IPortletDeploymentMgr)
                cl.loadClass(PORTLET_DEPLOY_CLASS).newInstance();
            BufferedInputStream in = new BufferedInputStream( 
                new FileInputStream(warFile));
            try {
                // The manager reads the WAR bytes and writes its result to the
                // portletsInformation.xml path.
                deploy.CheckListeners(in, deployFile.getPath());
            } finally {
                in.close();
            }
            return true;
        } catch (Exception e) {
            // One catch covers loading, casting, instantiation and stream errors.
            Message.print("wab.error.portletError", e.toString());
            return false;
        }
    }

    /**
     * Sets classpath.
     * @param classpath the classpath
     */
    public void setClasspath(String classpath) 
    {
        this.classpath = classpath;
    }

    /**
     * Returns classloader.
     * @return class loader
     */
    private ClassLoader getClassLoader()
        throws MalformedURLException
    {
        ArrayList url = new ArrayList();
        String home = System.getProperty("wab.home");

        // If wab.home is unset, home is null and the jar names resolve against the working
        // directory.
        url.add(new File(home, "portletUtil.jar").toURL());
        url.add(new File(home, "wps.jar").toURL());

        StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
        while (st.hasMoreTokens()) {
            url.add(new File(st.nextToken()).toURL());
        }

        return new URLClassLoader((URL[])url.toArray(new URL[url.size()]));
    }
}
