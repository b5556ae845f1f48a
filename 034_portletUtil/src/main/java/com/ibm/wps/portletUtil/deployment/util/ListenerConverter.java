/*
 * Maps a class to an int bit pattern recording which portlet listener interfaces it implements,
 * and tests such a pattern one flag at a time. getBitPattern loads each interface by name on its
 * first use, keeps it in a static field, and ORs in the flag of every interface the given class is
 * assignable to. The is... methods then read single bits back from that int, so a pattern can be
 * kept and passed around as a plain number.
 */
package com.ibm.wps.portletUtil.deployment.util;

public class ListenerConverter  {

    private final static String COPYRIGHT =  "@copyright module";

    /**
     * Each flag is one distinct bit, from 1 << 1 (2) up to 1 << 10 (1024), so flags combine with |
     * without overlapping; bit 0 (value 1) belongs to no flag.
     */
    public static final int PORTLET_PAGE_LISTENER                              = 0x1 << 1;
    public static final int PORTLET_SESSION_LISTENER                           = 0x1 << 2;
    public static final int PORTLET_TITLE_LISTENER                             = 0x1 << 3;
    public static final int ACTION_LISTENER                                    = 0x1 << 4;
    public static final int MESSAGE_LISTENER                                   = 0x1 << 5;
    public static final int WINDOW_LISTENER                                    = 0x1 << 6;
    public static final int PORTLET_APPLICATION_SETTINGS_ATTRIBUTES_LISTENER   = 0x1 << 7;
    public static final int PORTLET_SETTINGS_ATTRIBUTES_LISTENER               = 0x1 << 8;
    /**
     * getBitPattern never sets this flag or IGNORE_MODE_TO_STORE_DATA; they appear in a pattern
     * only if a caller ORs them in.
     */
    public static final int SHARED_APPLICATION_INSTANCE                        = 0x1 << 9;
    public static final int IGNORE_MODE_TO_STORE_DATA                          = 0x1 << 10;

    /**
     * Each test masks one bit and reports whether it is set, ignoring all other bits. For example,
     * a pattern of 0x50 gives true for isActionListener and isWindowListener and false for every
     * other test.
     */
    public static boolean isPortletPageListener( int bitPattern ) {
        return ( bitPattern & PORTLET_PAGE_LISTENER ) != 0 ? true : false;
    }
    public static boolean isPortletSessionListener( int bitPattern ) {
        return ( bitPattern & PORTLET_SESSION_LISTENER ) != 0 ? true : false;
    }
    public static boolean isPortletTitleListener( int bitPattern ) {
        return ( bitPattern & PORTLET_TITLE_LISTENER ) != 0 ? true : false;
    }
    public static boolean isActionListener( int bitPattern ) {
        return ( bitPattern & ACTION_LISTENER ) != 0 ? true : false;
    }
    public static boolean isMessageListener( int bitPattern ) {
        return ( bitPattern & MESSAGE_LISTENER ) != 0 ? true : false;
    }
    public static boolean isWindowListener( int bitPattern ) {
        return ( bitPattern & WINDOW_LISTENER ) != 0 ? true : false;
    }
    public static boolean isPortletApplicationSettingsAttributesListener( int bitPattern ) {
        return
                ( bitPattern & PORTLET_APPLICATION_SETTINGS_ATTRIBUTES_LISTENER ) != 0
                        ? true
                        : false;
    }
    public static boolean isPortletSettingsAttributesListener( int bitPattern ) {
        return
                ( bitPattern & PORTLET_SETTINGS_ATTRIBUTES_LISTENER ) != 0
                        ? true
                        : false;
    }
    public static boolean isSharedApplicationInstance( int bitPattern ) {
        return ( bitPattern & SHARED_APPLICATION_INSTANCE ) != 0 ? true : false;
    }
    public static boolean isIgnoreModeToStoreData( int bitPattern ) {
        return
                ( bitPattern & IGNORE_MODE_TO_STORE_DATA ) != 0
                        ? true
                        : false;
    }
    /**
     * Interface classes cached by getBitPattern; each stays null until its first successful lookup
     * and is reused after that, so a failed lookup is simply tried again on the next call.
     */
    private static Class pageListenerClass = null;
    private static Class sessionListenerClass = null;
    private static Class titleListenerClass = null;
    private static Class actionListenerClass = null;
    private static Class messageListenerClass = null;
    private static Class windowListenerClass = null;
    private static Class applicationSettingsAttributesListenerClass = null;
    private static Class settingsAttributesListenerClass = null;

        /**
         * Turns a failed lookup into NoClassDefFoundError, an unchecked Error, so getBitPattern
         * needs no throws clause; a missing interface aborts the whole call instead of leaving its
         * flag clear. Class.forName here resolves through ListenerConverter's own class loader,
         * not the loader of the class being checked.
         */
        static Class classForName( String className ) {
            try {
                return Class.forName( className );
            }
            catch( ClassNotFoundException ex ) {
                throw new NoClassDefFoundError( ex.getMessage() );
            }
    }
    /**
     * Builds the pattern by testing cls against the eight listener interfaces in turn.
     * isAssignableFrom is true when cls is the interface itself, implements it, or extends a class
     * that does. For example, a class implementing ActionListener and WindowListener yields 16 |
     * 64 = 80.
     */
    public static int getBitPattern(Class cls) {
        int result = 0x0;
        pageListenerClass = pageListenerClass == null ? (pageListenerClass = classForName(
                "org.apache.jetspeed.portlet.PortletPageListener")) : pageListenerClass;
        if( pageListenerClass.isAssignableFrom( cls ))
            result |= PORTLET_PAGE_LISTENER;
        sessionListenerClass = sessionListenerClass == null ? ( sessionListenerClass = classForName(
                "org.apache.jetspeed.portlet.PortletSessionListener")) : sessionListenerClass;
        if( sessionListenerClass.isAssignableFrom( cls ))
            result |= PORTLET_SESSION_LISTENER;
        titleListenerClass = titleListenerClass == null ? ( titleListenerClass = classForName(
                "org.apache.jetspeed.portlet.PortletTitleListener")) : titleListenerClass;
        if( titleListenerClass.isAssignableFrom( cls ))
            result |= PORTLET_TITLE_LISTENER;
        actionListenerClass = actionListenerClass == null ? ( actionListenerClass = classForName(
                "org.apache.jetspeed.portlet.event.ActionListener")) : actionListenerClass;
        if( actionListenerClass.isAssignableFrom( cls ))
            result |= ACTION_LISTENER;
        messageListenerClass = messageListenerClass == null ? ( messageListenerClass = classForName(
                "org.apache.jetspeed.portlet.event.MessageListener")) : messageListenerClass;
        if( messageListenerClass.isAssignableFrom( cls ))
            result |= MESSAGE_LISTENER;
        windowListenerClass = windowListenerClass == null ? ( windowListenerClass = classForName(
                "org.apache.jetspeed.portlet.event.WindowListener")) : windowListenerClass;
        if( windowListenerClass.isAssignableFrom( cls ))
            result |= WINDOW_LISTENER;
        applicationSettingsAttributesListenerClass = applicationSettingsAttributesListenerClass == null
                ? (
                        applicationSettingsAttributesListenerClass = classForName(
                                "org.apache.jetspeed.portlet.event.PortletApplicationSettingsAttributesListener"))
                : applicationSettingsAttributesListenerClass;
        if(
                applicationSettingsAttributesListenerClass.isAssignableFrom( cls )
                )
            result |= PORTLET_APPLICATION_SETTINGS_ATTRIBUTES_LISTENER;

        settingsAttributesListenerClass = settingsAttributesListenerClass == null ? (
                settingsAttributesListenerClass = classForName(
                        "org.apache.jetspeed.portlet.event.PortletSettingsAttributesListener"))
                : settingsAttributesListenerClass;
        if( settingsAttributesListenerClass.isAssignableFrom( cls ) )
            result |= PORTLET_SETTINGS_ATTRIBUTES_LISTENER;

        return result;
    }
}
