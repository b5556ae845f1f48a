package com.ibm.osg.wab;

import com.ibm.osg.webapp.AbstractWebApplicationActivator;
import com.ibm.osg.webapp.AbstractWebApplicationService;
import com.ibm.osg.webapp.WebApplicationService;

/** 
 * This class is a default implementation of a Web Application Bundle.
 *  
 * <p>       
 * It relies on {@link AbstractWebApplicationActivator} and only supplies
 * a default WebApplicationService.  
 * 
 * @see AbstractWebApplicationActivator
 */
public class DefaultWebApplicationActivator extends AbstractWebApplicationActivator 
{                
    /**
     * Stays null until the first call to getWebApplicationService.
     */
    private WebApplicationService webAppService = null;
    
    /**
     * Get the WebApplicationService for this WAB.
     *  
     * <br>
     * This class provides a default implementation
     * of said service.    
     * <br>
     * 
     * @see com.ibm.osg.webapp.AbstractWebApplicationActivator#getWebApplicationService()
     */
    public WebApplicationService getWebApplicationService()
    {
	// The service is created on the first call and the same instance is returned on every later
	// call. It is built from super.context as it stands at that first call.
	if (webAppService == null)
	{
	    //create a default implementation on first use
	    webAppService = new AbstractWebApplicationService(super.context, null) 
	    {  
		/* empty implementation */
	    } ;
	}
	
	return webAppService;
    }
    
}
