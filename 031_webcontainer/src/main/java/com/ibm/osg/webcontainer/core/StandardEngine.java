package com.ibm.osg.webcontainer.core;

/**
 * The web container's engine: Catalina's standard engine as it is.
 */
public class StandardEngine extends org.apache.catalina.core.StandardEngine {
}
