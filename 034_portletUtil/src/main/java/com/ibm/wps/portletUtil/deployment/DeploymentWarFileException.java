package com.ibm.wps.portletUtil.deployment;

/**
 * Exception signals issues when analyzing a portlet application.
 */
public class DeploymentWarFileException extends java.lang.Exception
{
    private static final String COPYRIGHT = "@copyright module";

    public DeploymentWarFileException()
    {
        // Checked exception with no detail message, so getMessage() returns null.
        super();
    }
    /**
     * @param message java.lang.String
     */
    public DeploymentWarFileException(String message)
    {
        super(message);
    }
}
