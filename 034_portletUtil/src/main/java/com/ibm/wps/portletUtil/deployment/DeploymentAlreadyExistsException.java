package com.ibm.wps.portletUtil.deployment;

/**
 * Exception is thrown when deployment target already exist. 
 */
public class DeploymentAlreadyExistsException extends java.lang.Exception
{
    private static final String COPYRIGHT = "@copyright module";

    public DeploymentAlreadyExistsException()
    {
        // Checked exception with no detail message, so getMessage() returns null.
        super();
    }
    /**
     * @param message java.lang.String
     */
    public DeploymentAlreadyExistsException(String message)
    {
        super(message);
    }
}
