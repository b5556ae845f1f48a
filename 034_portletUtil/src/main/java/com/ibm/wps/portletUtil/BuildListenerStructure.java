package com.ibm.wps.portletUtil;

import com.ibm.wps.portletUtil.deployment.DeploymentManagerImpl;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

/**
 * Class used to build the listener Document from command line
 */
 
public class BuildListenerStructure {
	
	/**
	 * main program to analyze web app stream.
	 * @param args the first argument is the file name of the war file.
	 * the second argument is the name of the file to create (if desired).
	 */
	 
	public static void main(String[] args) {
		 System.out.println("About to call " + "deploymentmag");
		 DeploymentManagerImpl myDeployer = new DeploymentManagerImpl();
		 try
		 {
		  // Both arguments are required; a missing one throws an index exception that the catch
		  // below only prints. The buffering gives the mark/reset support the war scan needs.
		  myDeployer.CheckListeners(new BufferedInputStream(new FileInputStream(args[0])), args[1]);
		 }
		 catch (Exception e)
		 {
		  System.out.println("Error occured " + e.toString());
		 }
		 
		 return;		
	}
}
