/*
 * Looks up localized message text from one shared resource bundle, loaded for the default locale
 * on first use and replaceable through setLocale; any lookup that cannot be served returns the key
 * itself.
 */
package com.ibm.osg.sample.simple;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

//
// nls utility class
//
public class Msg {
    private static ResourceBundle bundle = null;

    public static String getString(String key) {

        if (bundle == null) {
            setLocale(Locale.getDefault());
        }
        try {
            // A null bundle means loading failed, so the key doubles as the message text.
            return (bundle == null) ? key : bundle.getString(key);
        } catch (java.util.MissingResourceException e) {
            return key;
        }
    }

    public static void setLocale(final Locale locale) {
        try {
            bundle = (ResourceBundle) 
		AccessController.doPrivileged(new PrivilegedAction() {  
			public Object run() {
				return ResourceBundle.getBundle
					("com.ibm.osg.sample.simple.nls.ExternalMessages",locale);  
			}
		    });
        } catch(MissingResourceException e) {
            bundle = null;
        }
    }

    
}
