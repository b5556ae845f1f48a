package com.ibm.osg.webcontainer.core;

import com.ibm.osg.webapp.WebApplicationService;

import java.io.File;
import java.util.Dictionary;
import java.util.Enumeration;

import javax.servlet.ServletContext;

import org.apache.catalina.LifecycleException;

/**
 * A context whose classes and resources come from a WebApplicationService, the view of one web
 * application bundle, instead of a document base on disk.
 */
public class StandardContext extends org.apache.catalina.core.StandardContext {

    /**
     * The servlet context attribute holding this context, for the default servlet: a welcome file
     * that the application maps to a servlet is served too.
     */
    public static final String CONTEXT_ATTR = "com.ibm.osg.webcontainer.core.StandardContext";

    /**
     * The web application this context serves.
     */
    protected WebApplicationService webApplication = null;

    /**
     * The directory under which this context gets its own work directory.
     */
    protected File workDirBase = null;

    /**
     * Set the directory under which this context's work directory is made. The work directory
     * is named after the context path and is also the servlet temporary directory.
     *
     * @param workDirBase The parent of the work directory
     */
    public void setWorkDirBase(File workDirBase) {
        this.workDirBase = workDirBase;
    }

    /**
     * Set the web application whose classes and resources this context serves.
     *
     * @param webApplication The web application service
     */
    public void setWebApplication(WebApplicationService webApplication) {
        this.webApplication = webApplication;
    }

    public WebApplicationService getWebApplication() {
        return webApplication;
    }

    /**
     * Installs the loader and the resources of the web application and its servlet context
     * attributes, then starts the context. A context that does not become available throws, so
     * that it is not kept.
     */
    public synchronized void start() throws LifecycleException {
        if (getWorkDir() == null) {
            String name = getPath();
            if (name.startsWith("/"))
                name = name.substring(1);
            name = name.replace('/', '_');
            if (name.length() == 0)
                name = "_";
            setWorkDir(new File(workDirBase, name).getAbsolutePath());
        }
        // The document base is never read, since the resources are no directory; the servlet
        // context still needs one to be created.
        if (getDocBase() == null)
            setDocBase(getWorkDir());
        if (webApplication != null) {
            if (getLoader() == null)
                setLoader(new WebApplicationLoader(webApplication));
            if (getResources() == null)
                setResources(new WebApplicationResources(webApplication));
            Dictionary attributes = webApplication.getServletContextAttributes();
            if (attributes != null) {
                ServletContext servletContext = getServletContext();
                for (Enumeration keys = attributes.keys(); keys.hasMoreElements(); ) {
                    String key = (String) keys.nextElement();
                    servletContext.setAttribute(key, attributes.get(key));
                }
            }
        }

        super.start();
        getServletContext().setAttribute(CONTEXT_ATTR, this);

        if (!getAvailable())
            throw new LifecycleException("Web application " + getPath() + " is not available");
    }
}
