package com.ibm.osg.webapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.Vector;

import org.osgi.framework.BundleContext;

/**
 * Abstract helper class for the OSGi Web Application service.
 * This class will help you to quickly implement getResource and getResourcePaths.
 *
 * For implementing getResource, this class uses the following rules to modify
 * resource names:
 *  1. A leading "/" is added if missing.
 *  2. Names not starting with "/WEB-INF" or "/META-INF" get "/WEB-DATA" added to the beginning.
 *  3. A leading "/WEB-INF/classes" is stripped from the resource name.
 *
 * File /WEB-INF/resource.lst will be used for getResourcePaths().
 * 
 * Deployment exceptions are ignored unless you override deploymentException.
 */
public abstract class AbstractWebApplicationService implements WebApplicationService {

	private BundleContext context;
	private String[] resources;
	private Dictionary attributes;	
	
	public AbstractWebApplicationService(BundleContext context, Dictionary attributes) {
		this.context = context;
		this.attributes = attributes;
		this.resources = null;
	}
		
	public Class loadClass(final String className) throws ClassNotFoundException {
		// Classes load through the loader of the concrete subclass. The loader is fetched inside
		// doPrivileged because getClassLoader may need permission under a security manager.
		final Class self = getClass();		
        return Class.forName(className, true, 
        	(ClassLoader) AccessController.doPrivileged(new PrivilegedAction() {
        		public Object run() {
        			return self.getClassLoader();	
				}
        	})
        );
	}
	
	public URL getResource(String resourceName) {
	    if (resourceName == null) return null;
	    
		if (!resourceName.startsWith("/"))
			resourceName = "/" + resourceName;			

		if (!resourceName.startsWith("/WEB-INF") && !resourceName.startsWith("/META-INF"))
			resourceName = "/WEB-DATA" + resourceName;    	
		
		// This runs after the WEB-DATA rule. So "WEB-INF/classes/a.txt" becomes
		// "/WEB-INF/classes/a.txt", gets no prefix, and resolves as "/a.txt". By contrast,
		// "index.jsp" resolves as "/WEB-DATA/index.jsp".
		if (resourceName.startsWith("/WEB-INF/classes"))
			resourceName = resourceName.substring("/WEB-INF/classes".length());
			
		
		if (System.getSecurityManager() != null) {
		    final String prev_resource = resourceName; 
            try {
                // The lookup runs with this class's own permissions rather than those of the
                // calling code. The final copy lets the inner class read the name.
                return (URL) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() {
                        return context.getBundle().getResource(prev_resource);
                    }
                });
            } catch (PrivilegedActionException e) {
                return null;
            }
		} else {
		    return context.getBundle().getResource(resourceName);
		}
	}

	public String[] getResourcePaths() {
		if (resources == null) {		
			Vector vector = new Vector();

			URL resource = context.getBundle().getResource("/WEB-INF/resource.lst");
			if (resource != null) {			
				try { 		
					BufferedReader reader = new BufferedReader(new InputStreamReader(resource.openStream()));
					try {
					String line;
					while ((line = reader.readLine()) != null) {
						// Each line is one path. A line without a leading "/" gets one, so an
						// empty line becomes "/".
						if (!line.startsWith("/"))
							line = "/" + line;
						vector.addElement(line);
					}
					} finally {
						reader.close();
					}
				} catch (IOException e) {
					// Returns null without caching, so the next call reads the file again.
					return null;
				}
			}
			
			// The root path is always listed, and only once.
			if (!vector.contains("/"))
				vector.addElement("/");

			resources = (String[]) vector.toArray(new String[vector.size()]);	
		}

		// The array is cached after the first successful read. A copy is returned so callers
		// cannot change the cache.
		return (String[]) resources.clone();				
	}
	
	public Dictionary getServletContextAttributes() {
		return attributes;
    }
	
	public void deploymentException(Exception e) {}	
}
