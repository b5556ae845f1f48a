package com.ibm.wps.portletUtil.deployment.xmlhandler;

import com.ibm.wps.portletUtil.deployment.DeploymentWarFileException;

/**
 * public interface declaring the necessary methods to be properly integrated into the document/interface framework
 *
 */

public interface IVerifiableData
{
	
	/**
	 * this method returns all error messages of collected during parsing of the xml deploy file as a string.
	 * Each message ends with a new line.
	 */
	public String getErrorMsg();
	
	/**
	 * verify this top level element, return only a boolean.
	 * 
	 * @return true, if the content is valid, false otherwise.
	 */
	public boolean verify() throws DeploymentWarFileException ;
	

}
