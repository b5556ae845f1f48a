package com.ibm.osg.webcontainer.core;

import com.ibm.osg.webapp.WebApplicationService;
import com.ibm.osg.webcontainer.util.PropertyChangeSupport;

import java.beans.PropertyChangeListener;
import java.net.URL;

import org.apache.catalina.Container;
import org.apache.catalina.Loader;

/**
 * Loads a context's classes through its WebApplicationService. Classes of the container and of the
 * framework come first, so the web application shares the servlet API with the container; all
 * other classes and the resources under /WEB-INF/classes come from the web application bundle.
 */
public class WebApplicationLoader implements Loader {

    protected static final String info =
        "com.ibm.osg.webcontainer.core.WebApplicationLoader/1.0";

    protected WebApplicationService webApplication;

    protected ClassLoader classLoader;

    protected Container container = null;

    protected boolean delegate = false;

    protected boolean reloadable = false;

    protected String repositories[] = new String[0];

    protected PropertyChangeSupport support = new PropertyChangeSupport(this);

    public WebApplicationLoader(final WebApplicationService webApplication) {
        this.webApplication = webApplication;
        classLoader = new ClassLoader(getClass().getClassLoader()) {
            protected Class findClass(String name) throws ClassNotFoundException {
                return webApplication.loadClass(name);
            }

            protected URL findResource(String name) {
                return webApplication.getResource("/WEB-INF/classes/" + name);
            }
        };
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public Container getContainer() {
        return container;
    }

    public void setContainer(Container container) {
        Container oldContainer = this.container;
        this.container = container;
        support.firePropertyChange("container", oldContainer, this.container);
    }

    public boolean getDelegate() {
        return delegate;
    }

    public void setDelegate(boolean delegate) {
        boolean oldDelegate = this.delegate;
        this.delegate = delegate;
        support.firePropertyChange("delegate", new Boolean(oldDelegate), new Boolean(this.delegate));
    }

    public String getInfo() {
        return info;
    }

    public boolean getReloadable() {
        return reloadable;
    }

    public void setReloadable(boolean reloadable) {
        boolean oldReloadable = this.reloadable;
        this.reloadable = reloadable;
        support.firePropertyChange("reloadable", new Boolean(oldReloadable), new Boolean(this.reloadable));
    }

    /**
     * Repositories are only recorded: the classes come from the web application bundle.
     */
    public void addRepository(String repository) {
        String results[] = new String[repositories.length + 1];
        System.arraycopy(repositories, 0, results, 0, repositories.length);
        results[repositories.length] = repository;
        repositories = results;
    }

    public String[] findRepositories() {
        return (String[]) repositories.clone();
    }

    /**
     * A bundle's classes do not change while it is installed, so there is nothing to reload.
     */
    public boolean modified() {
        return false;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }
}
