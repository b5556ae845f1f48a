package com.ibm.osg.webcontainer.util;

/**
 * Keeps the property change listeners of one component and fires the changes to them.
 */
public class PropertyChangeSupport extends java.beans.PropertyChangeSupport {

    public PropertyChangeSupport(Object source) {
        super(source);
    }
}
