package com.ibm.wps.portletUtil.deployment;

/**
 * Exception thrown if errors occur inside the deployment manager.
 */
public class DeploymentManagerException extends java.lang.Exception
{
    private static final String COPYRIGHT = "@copyright module";

    public DeploymentManagerException()
    {
        // Checked exception with no detail message, so getMessage() returns null.
        super();
    }
    /**
     * @param message java.lang.String
     */
    public DeploymentManagerException(String message)
    {
        super(message);
    }
}
