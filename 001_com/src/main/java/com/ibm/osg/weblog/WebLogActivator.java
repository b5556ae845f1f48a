/*
 * Starts the web log bundle by publishing its BundleContext in a static field and then running the
 * base web application activator, which gets its service from getWebApplicationService.
 */
package com.ibm.osg.weblog;

import com.ibm.osg.webapp.AbstractWebApplicationActivator;
import com.ibm.osg.webapp.AbstractWebApplicationService;
import com.ibm.osg.webapp.WebApplicationService;

import org.osgi.framework.BundleContext;

public class WebLogActivator extends AbstractWebApplicationActivator {
  
  public static BundleContext bc;
	
	/*
	 * Returns a newly created WebApplicationService for this bundle
	 */
	public WebApplicationService getWebApplicationService(){
		return new AbstractWebApplicationService(this.context, null) {
			
		};
	}

  public void start(BundleContext context) throws Exception
  {
    // Assigned before the base start runs, so bc is already set for any code reached from it.
    bc = context;
    super.start (context);
  }
}
