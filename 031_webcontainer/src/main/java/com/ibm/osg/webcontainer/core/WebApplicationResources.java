/*
 * Serves a context's resources as a JNDI directory built on a WebApplicationService. Lookups,
 * listings and attributes first resolve the name through resolve(), which is absolute here and
 * relative to the folder in Folder, and then call members(). A name is a folder when at least one
 * resource path lies under it, and the root is always one; any other name is a file exactly when
 * getResource finds a URL. Folders are rebuilt from getResourcePaths on each call, with nothing
 * cached. Listing goes through Members, which looks up each member as it is enumerated.
 */
package com.ibm.osg.webcontainer.core;

import com.ibm.osg.webapp.WebApplicationService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

import org.apache.naming.resources.BaseDirContext;
import org.apache.naming.resources.Resource;
import org.apache.naming.resources.ResourceAttributes;

/**
 * The resources of a context, read through its WebApplicationService: a file is what
 * getResource finds, and the folders are those that the paths of getResourcePaths hold. The
 * resources can only be read.
 */
public class WebApplicationResources extends BaseDirContext {

    protected WebApplicationService webApplication;

    public WebApplicationResources(WebApplicationService webApplication) {
        this.webApplication = webApplication;
    }

    /**
     * Returns the name with a leading "/" and without a trailing one; the root is "/".
     */
    protected String normalize(String name) {
        // For example "a/b/" becomes "/a/b", "" becomes "/" and "///" becomes "/".
        if (!name.startsWith("/"))
            name = "/" + name;
        while (name.length() > 1 && name.endsWith("/"))
            name = name.substring(0, name.length() - 1);
        return name;
    }

    /**
     * Returns the names of the folder's direct members, or null when the name is no folder.
     */
    protected Vector members(String name) {
        // The trailing slash keeps "/img" from matching a path such as "/images/x".
        String prefix = name.equals("/") ? name : name + "/";
        String[] paths = webApplication.getResourcePaths();
        Vector members = null;
        // The root gets an empty vector, so it is a folder even when there are no paths.
        if (name.equals("/"))
            members = new Vector();
        // When getResourcePaths returns null, no path is scanned.
        for (int i = 0; paths != null && i < paths.length; i++) {
            if (!paths[i].startsWith(prefix))
                continue;
            // The vector is made only on the first match, so a name with nothing beneath it yields
            // null.
            if (members == null)
                members = new Vector();
            // With paths "/img/logo.txt" and "/img/a/b.gif" and name "/img", the members are
            // "logo.txt" and "a".
            String member = paths[i].substring(prefix.length());
            int slash = member.indexOf('/');
            if (slash >= 0)
                member = member.substring(0, slash);
            // A path equal to the prefix gives an empty member, which is skipped but still makes
            // the name a folder; several paths under one subfolder add it once.
            if (member.length() > 0 && !members.contains(member))
                members.addElement(member);
        }
        return members;
    }

    /**
     * Returns the full name of a name given to this context.
     */
    protected String resolve(String name) {
        return normalize(name);
    }

    public Object lookup(String name) throws NamingException {
        return lookupPath(resolve(name));
    }

    protected Object lookupPath(String name) throws NamingException {
        // The folder test comes first, so a name with paths beneath it is a Folder even if
        // getResource would also find it.
        if (members(name) != null)
            return new Folder(name);
        final URL url = webApplication.getResource(name);
        if (url == null)
            throw new NameNotFoundException(name);
        // Unless binary content was set on it, the resource opens a new stream from the URL on
        // each call.
        return new Resource() {
            public InputStream streamContent() throws IOException {
                if (binaryContent == null)
                    return url.openStream();
                return super.streamContent();
            }
        };
    }

    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    public NamingEnumeration list(String name) throws NamingException {
        // Members throws NameNotFoundException when the name is no folder.
        return new Members(resolve(name), false);
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        return new Members(resolve(name), true);
    }

    public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
        name = resolve(name);
        ResourceAttributes attributes = new ResourceAttributes();
        attributes.setName(name);
        // A folder gets only its name and the collection flag, with no length or date.
        if (members(name) != null) {
            attributes.setCollection(true);
            return attributes;
        }
        URL url = webApplication.getResource(name);
        if (url == null)
            throw new NameNotFoundException(name);
        try {
            URLConnection connection = url.openConnection();
            // Length and date come from the URL connection; a failure to open it is reported as a
            // missing name.
            attributes.setContentLength(connection.getContentLength());
            attributes.setLastModified(connection.getLastModified());
        } catch (IOException e) {
            throw new NameNotFoundException(name);
        }
        return attributes;
    }

    public String getNameInNamespace() throws NamingException {
        return "/";
    }

    /**
     * Only reading is supported: this and every other method that binds, renames, modifies,
     * creates or destroys throws.
     */
    public void unbind(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void rename(String oldName, String newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void modifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void bind(String name, Object obj, Attributes attrs) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public DirContext getSchema(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public DirContext getSchemaClassDefinition(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * Searches and schemas are not supported either.
     */
    public NamingEnumeration search(String name, Attributes matchingAttributes, String[] attributesToReturn)
            throws NamingException {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration search(String name, Attributes matchingAttributes) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration search(String name, String filter, SearchControls cons) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration search(String name, String filterExpr, Object[] filterArgs, SearchControls cons)
            throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * A folder of the web application: the same resources, looked up relative to the folder.
     */
    protected class Folder extends WebApplicationResources {
        protected String path;

        protected Folder(String path) {
            // A folder reads the same service as the context that made it.
            super(WebApplicationResources.this.webApplication);
            this.path = path;
        }

        protected String resolve(String name) {
            // With path "/img", "logo.txt" resolves to "/img/logo.txt"; in the root folder the
            // name is only normalized.
            return normalize(path.equals("/") ? name : path + "/" + name);
        }

        public String getNameInNamespace() throws NamingException {
            return path;
        }
    }

    /**
     * The members of a folder, as names with their class or as bindings.
     */
    protected class Members implements NamingEnumeration {
        protected String folder;
        protected boolean bindings;
        protected Enumeration names;

        protected Members(String folder, boolean bindings) throws NamingException {
            Vector members = members(folder);
            if (members == null)
                throw new NameNotFoundException(folder);
            // The root is kept as "", so members become "/name" rather than "//name".
            this.folder = folder.equals("/") ? "" : folder;
            this.bindings = bindings;
            names = members.elements();
        }

        public boolean hasMore() {
            return names.hasMoreElements();
        }

        public Object next() throws NamingException {
            String name = (String) names.nextElement();
            // Each member is looked up in full, which scans the resource paths again.
            Object object = lookupPath(folder + "/" + name);
            if (bindings)
                return new Binding(name, object.getClass().getName(), object, true);
            return new NameClassPair(name, object.getClass().getName(), true);
        }

        public boolean hasMoreElements() {
            return hasMore();
        }

        public Object nextElement() {
            try {
                return next();
            } catch (NamingException e) {
                // A failed lookup yields null here, since this method cannot throw a
                // NamingException.
                return null;
            }
        }

        public void close() {
        }
    }
}
