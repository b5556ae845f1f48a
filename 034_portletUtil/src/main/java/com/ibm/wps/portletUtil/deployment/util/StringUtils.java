package com.ibm.wps.portletUtil.deployment.util;

/**
 * String constants for messages.
 */
public class StringUtils {
    public static final String lineSeparator = System.getProperty("line.separator");
}
