/*
 * Looks up externalized strings by key in a resource bundle loaded once, when the class
 * initializes.
 */
package com.ibm.osg.sample.jcsissl;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A simple NLS-style externalized strings accessor
 *
 */
public class Messages
{

    private Messages()
    {
    }

    private static final String BUNDLE_NAME = "com.ibm.osg.sample.jcsissl.ExternalMessages"; //$NON-NLS-1$

    /**
     * A missing bundle fails class initialization here, so the catch below only handles absent
     * keys.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( BUNDLE_NAME );

    public static String getString( String key )
    {
        try
        {
            return RESOURCE_BUNDLE.getString( key );
        }
        catch( MissingResourceException e )
        {
            // For example, an absent key "JCSI_SERVICE_DESC" returns "!JCSI_SERVICE_DESC!".
            return '!' + key + '!';
        }
    }
}
