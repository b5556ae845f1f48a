/*
 * Holds the settings of one portlet: names, listener class names, an expiration timeout,
 * window-state flags, a default locale, and collections of locale data, markup data and config
 * parameters. The constructor creates the three collections empty, so the add methods work on a
 * fresh object. The set methods swap in the caller's collection without copying it, and later adds
 * then go into that same object.
 */
package com.ibm.wps.portletUtil.deployment.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * define portlet generic informatio used for deployment purpose
 **/
public  class PortletData extends PortletXmlDocument {

    private final static String COPYRIGHT =  "@copyright module";        
    private String name;
    private String className;
    private String titleClass;
    private String type;
    private String actionListener;
    private String windowListener;
    private String messageListener;
    /**
     * Expiration timeout exactly as passed to setExpirationTimeout; a new object starts at 0.
     */
    private int expires;
    private boolean shared;
    private boolean maximized;
    private boolean minimized;
    private boolean detached;
    private boolean moving;
    private boolean resizing;
    private boolean closed;
    private String defaultLocale;
    /**
     * Elements added through addLocaleInfo and addMarkupInfo are PortletLocaleData and
     * PortletMarkupData, but setLocales and setMarkupInfo take any Vector without checking what it
     * holds.
     */
    private Vector localeInfo;
    private Vector markupInfo;
    private Hashtable config;

    public String getName() { return name; }
    public void setName( String data ) { this.name = data; }
    public String getClassName() { return className; }
    public void setClassName( String data ) { this.className = data; }
    public String getTitleClass() { return titleClass; }
    public void setTitleClass( String data ) { this.titleClass = data; }
    public String getType() { return type; }
    public void setType( String data ) { this.type = data; }
    public String getActionListener() { return actionListener; }
    public void setActionListener( String data ) { this.actionListener = data; }
    public String getWindowListener() { return windowListener; }
    public void setWindowListener( String data ) { this.windowListener = data; }
    public String getMessageListener() { return messageListener; }
    public void setMessageListener( String data ) { this.messageListener = data; }
    public int getExpirationTimeout() { return expires; }
    public void setExpirationTimeout( int data ) { this.expires = data; }
    public boolean isShared() { return shared; }
    public void setShared( boolean data ) { this.shared = data; }
    public boolean isMaximized() { return maximized; }
    public void setMaximized( boolean data ) { this.maximized = data; }
    public boolean isMinimized() { return minimized; }
    public void setMinimized( boolean data ) { this.minimized = data; }
    public boolean isDetached() { return detached; }
    public void setDetached( boolean data ) { this.detached = data; }
    public boolean isMoving() { return moving; }
    public void setMoving( boolean data ) { this.moving = data; }
    public boolean isResizing() { return resizing; }
    public void setResizing( boolean data ) { this.resizing = data; }
    public boolean isClosed() { return closed; }
    public void setClosed( boolean data ) { this.closed = data; }
    public String getDefaultLocale() { return defaultLocale; }
    public void setDefaultLocale( String defaultLocale ) { this.defaultLocale = defaultLocale; }

    /**
     * Both return an enumeration over the live vector, while locales() and markups() return the
     * vector itself, so changes made through either are seen by this object.
     */
    public Enumeration getLocaleInfo() { return localeInfo.elements(); }
    public Enumeration getMarkupInfo() { return markupInfo.elements();
    }
    public Vector locales() { return localeInfo; }
    public void setLocales( Vector data ) { localeInfo = data; }
    public void addLocaleInfo( PortletLocaleData data ) { localeInfo.addElement( data ); }
    public void addMarkupInfo( PortletMarkupData data ) { markupInfo.addElement( data ); }
    public void setMarkupInfo( Vector data ) { markupInfo = data; }

    public Vector markups() { return markupInfo; }

    /**
     * Hashtable.put throws NullPointerException for a null key or value, so every config parameter
     * needs both; a repeated key replaces the earlier value.
     */
    public void addConfig( String key, String data ) { config.put( key, data ); }
    public Hashtable getConfigParams() { return config; }
    public void setConfigParams(Hashtable data ) { config = data; }

    /**
     * The collections are created only here, so passing null to one of the set methods makes the
     * matching add and enumeration methods throw NullPointerException.
     */
    public PortletData() {
        super();
        localeInfo = new Vector();
        markupInfo = new Vector();
        config = new Hashtable();
    }
}
