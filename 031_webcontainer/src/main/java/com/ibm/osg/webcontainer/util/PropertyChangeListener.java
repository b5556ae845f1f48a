package com.ibm.osg.webcontainer.util;

/**
 * Listener for the property changes of the web container's components.
 */
public interface PropertyChangeListener extends java.beans.PropertyChangeListener {
}
