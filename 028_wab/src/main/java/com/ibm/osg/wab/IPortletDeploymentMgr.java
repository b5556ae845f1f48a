/*
 * Declares one operation taking a class stream and file name, throwing any Exception.
 */
package com.ibm.osg.wab;

import java.io.InputStream;

public interface IPortletDeploymentMgr {

    public void CheckListeners(InputStream classStream, String filename) throws Exception;
	
}
