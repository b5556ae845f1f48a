package com.ibm.wps.portletUtil.deployment;

/**
 * Exception that signales that the configuration of the deployment has problems.
 * This could include problems with the deployment repository, isntance registry,.... 
 */
public class DeploymentConfigurationException extends java.lang.Exception
{
    private static final String COPYRIGHT = "@copyright module";

    public DeploymentConfigurationException()
    {
        // Checked exception with no detail message, so getMessage() returns null, and so does any
        // message built from it.
        super();
    }
    /**
     * @param message java.lang.String
     */
    public DeploymentConfigurationException(String message)
    {
        super(message);
    }
}
