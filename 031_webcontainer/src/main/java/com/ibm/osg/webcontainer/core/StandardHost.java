package com.ibm.osg.webcontainer.core;

/**
 * The web container's virtual host: Catalina's standard host as it is.
 */
public class StandardHost extends org.apache.catalina.core.StandardHost {
}
