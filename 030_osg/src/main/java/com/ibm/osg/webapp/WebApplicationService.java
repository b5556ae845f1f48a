package com.ibm.osg.webapp;

import java.net.URL;
import java.util.Dictionary;

/***
  * A Java servlet container will call a set of methods when it needs to create a new servlet context.
  * This interface represents the set of methods a Web application container will need to know
  * as well as the configuration attributes.
  */
public interface WebApplicationService {
  /**
   * Version string of this API, in the same form as the webapp.api.version property value.
   */
  public static final String API_VERSION = "1.0.0";
  /**
   * The name the activator registers the service under; it equals this interface's fully qualified
   * name.
   */
  public static final String WEBAPP_SERVICE = "com.ibm.osg.webapp.WebApplicationService";  	
  /**
   * Keys read from WEB-INF/wab.properties and passed on as service properties, e.g.
   * webapp.context=/your/context.
   */
  public static final String WEBAPP_CONTEXT = "webapp.context";
  public static final String WEBAPP_EXCLUDE_DEFAULTS = "webapp.exclude.defaults";
  public static final String WEBAPP_TYPE = "webapp.type";
  public static final String WEBAPP_API_VERSION = "webapp.api.version";
  	
  /**
   * Provides the servlet container with the ability to load classes outside
   * of the core java.lang.* packages.
   *
   * @param className The class name to load
   * @return The result of the class load
   */    	
   Class loadClass(String className) throws ClassNotFoundException;
   
   /**
    * Get the URL to a resource controlled by the OSGi bundle.
    * @param resourceName The resource name
    * @return The resource URL to load as a stream from using <code>openStream</code> 
    */
   URL getResource(String resourceName);
   
   /**
    * Get a list of resource paths available in this resource.
    * A resource path is a string that starts with "/" representing a particular resource.
    *
    * @return The available resource paths
    */
   String[] getResourcePaths();
   
   /**
    * Get the attribute configuration information controlling the sets
    * of attributes that should be added to the servlet context while
    * it is starting.
    *
    * @return The set of configuration data.
    */
   Dictionary getServletContextAttributes();
	
   /**
    * Report any deployment exceptions caused by the webapp container
    * @param e The exception associated with any deployment failure
    */
   void deploymentException(Exception e);	
}
