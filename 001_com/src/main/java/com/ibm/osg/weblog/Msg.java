/*
 * Looks up localized message text: the first lookup loads the message bundle for the default
 * locale, and a key with no bundle or entry is returned as its own text.
 */
package com.ibm.osg.weblog;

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
            // If the load fails, the bundle stays null, so each later call tries again.
            setLocale(Locale.getDefault());
        }
        try {
            return (bundle == null) ? key : bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public static void setLocale(final Locale locale) {
        try {
            bundle = (ResourceBundle)
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return ResourceBundle.getBundle
					("com.ibm.osg.weblog.nls.ExternalMessages", locale);
			}
		    });
        } catch (MissingResourceException e) {
            // A failed load also drops any earlier bundle, so every lookup after it returns its
            // key.
            bundle = null;
        }
    }
}
