package com.ibm.osg.sample.pizza;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class loads the <i>ExternalMessages</i> catalog if available.
 *
 * It silently protects from an <i>ExternalMessages</i> that may be missing.
 * In that case, the original key is returned.
 * It also provides a method for replacing arguments within the message with values.
 */
public class Msg {

    /**
     * The bundle for the current locale.
     */
    private static ResourceBundle bundle = null;

    /**
     * The HTTP session variable to store the pizza ResourceBundle.
     */
    public static final String RESOURCE = "resource_pizza";

    /**
     * Create a new Msg object using the default Locale of the JVM.
     */
    public Msg() {
        // we don't have a ServletRequest
        setLocale(Locale.getDefault());
    }

    /**
     * Create a new Msg object for specified HTTP request.
     * If the HttpSession already holds a ResourceBundle, use it.
     * Otherwise load the catalog for the locale requested by the
     * Accept-Language header and store it in the session.
     *
     * @param request ServletRequest object.
     */
    public Msg(HttpServletRequest request) {
        // getSession creates a session when the request has none, so the catalog can always be
        // stored.
        HttpSession session = request.getSession();
        // see if this session already has this pizza ResourceBundle set
        ResourceBundle sessionBundle = (ResourceBundle) session.getValue(RESOURCE);
        // The catalog is chosen once per session, and later requests reuse it even if
        // Accept-Language changes.
        if (sessionBundle == null) {
            Locale l = Msg.getLocale(request.getHeader("Accept-Language"));
            setLocale(l);
            session.putValue(RESOURCE, bundle);
        } else
            bundle = sessionBundle;
    }

    /**
     * Get a localized string from the catalog without argument replacement to decorate it with.
     * If the ResourceBundle is not loaded, return the key; that is, return the untranslated string.
     *
     * @param key The string that is to be translated.
     * @return The transalated string.
     */
    public static String getString(String key) {
        if (bundle == null)
            setLocale(Locale.getDefault());
        if (bundle == null)
            return key;
        // A key missing from the catalog is returned as its own text.
        try {
            return (bundle.getString(key));
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * Get a localized string from the catalog and replace its
     * arguments with the supplied value.
     * If the ResourceBundle is not loaded, return the key; that is, return the untranslated string.
     *
     * @param key The string that is to be translated.
     * @param arg0 The integer value.
     * @return The formatted string.
     */
    public static String getString(String key, int arg0) {
        // The int is turned into a string before formatting.
        return getString(key, new Object[] { Integer.toString(arg0) });
    }

    /**
     * Get a localized string from the catalog and replace its
     * arguments with the supplied value.
     * If the ResourceBundle is not loaded, return the key; that is, return the untranslated string.
     *
     * @param key The string that is to be translated.
     * @param arg0 The character value.
     * @return The formatted string.
     */
    public static String getString(String key, char arg0) {
        return getString(key, new Object[] { String.valueOf(arg0) });
    }

    // Get a localized string from the catalog and replace its argument 0 with the supplied value.
    public static String getString(String key, Object arg0) {
        return getString(key, new Object[] { arg0 });
    }

    /**
     * Get a localized string from the catalog and replace its
     * arguments with the supplied Object values.
     * If the ResourceBundle is not loaded, return the key; that is, return the untranslated string.
     *
     * @param key The string that is to be translated.
     * @param arg0 The value for argument 0 within the specified string.
     * @param arg1 The value for argument 1 within the specified string.
     * @return The formatted string.
     */
    public static String getString(String key, Object arg0, Object arg1) {
        return getString(key, new Object[] { arg0, arg1 });
    }

    /**
     * Get a localized string from the catalog and replace its
     * arguments with the supplied Object values.
     * If the ResourceBundle is not loaded, return the key; that is, return the untranslated string.
     *
     * @param key The string that is to be translated.
     * @param args The array of Objects to replace the arguments of the string.
     * @return The formatted string.
     */
    public static String getString(String key, Object[] args) {
        // The key is used as the template when no translation is found, so its "{n}" markers are
        // still filled.
        String result = key;
        if (bundle == null)
            setLocale(Locale.getDefault());
        if (bundle != null)
            try {
                result = bundle.getString(key);
            } catch (MissingResourceException e) {
            }

        return format(result, args);
    }

    // PRIVATE STATIC METHODS FOR FORMATING A STRING MESSAGE

    /**
     * Compose a string where insertions in the target string
     * are replaced by those in the supplied Objects.
     *
     * @param target The string that contains places (marked by integers in the form "{0}", "{1"}, ...,
     * to be replaced by the insertions.  The digit inside the "{}" indicates which Object argument of the array
     * is to be used as the insertion.
     * @param args The variable Object array of Java objects that provide the values to be used in place of
     * the "{n}" markers within the target string.
     * @param return The formatted string.
     */
    private static String format (String target, Object[] args) {
        StringBuffer result = new StringBuffer();

        // A null argument is shown as "<null>" rather than failing in toString.
        String[] insertions = new String[args.length];
        for (int i = 0; i < args.length; ++i)
            if (args[i] == null)
                insertions[i] = "<null>";
            else
                insertions[i] = args[i].toString();

        // Only single-digit markers "{0}" to "{9}" are replaced. For example, "{0} costs {1}" with
        // one argument "Tea" gives "Tea costs <missing argument>".
        for (int next=0; next < target.length(); ) {

            int insertionStartIndex = target.indexOf('{', next);
            if (insertionStartIndex < 0) {
                // no more insertions in this string
                result.append(target.substring(next, target.length()));
                break;
            }
            // check for escape of {}
            if (insertionStartIndex != 0 &&
                target.charAt(insertionStartIndex-1) == '\\') {
                // copy stuff up to character before the escape then
                // append '{'
                if (insertionStartIndex != 1) {
                    result.append(target.substring(next, insertionStartIndex-1));
                }
                result.append('{');
                next = insertionStartIndex + 1;
            }
            else {
                // A marker needs three characters, so a '{' among the last two characters is
                // copied as plain text.
                if (insertionStartIndex > (target.length()-3)) {
                    // must have at least {x} left ...
                    result.append(target.substring(next, target.length()));
                    break;
                }
                // Character.digit returns -1 for a non-digit, and the byte cast keeps it negative,
                // so the test below rejects it.
                byte insertionArg=(byte)(Character.digit(target.charAt(insertionStartIndex+1), 10));
                if (insertionArg<0 || target.charAt(insertionStartIndex+2)!='}') {
                    // not "..{n}.." its just "{junk"
                    result.append(target.substring(next, insertionStartIndex+1));
                    next = insertionStartIndex + 1;
                } else {
                    // tack on the insertion
                    result.append(target.substring(next, insertionStartIndex));

                    if (insertionArg >= insertions.length) result.append("<missing argument>");
                    else result.append(insertions[insertionArg]);
                    next = insertionStartIndex + 3;
                }
            }
        }

        return result.toString();
    }

    /**
     * Set this bundle to the ResourceBundle for the supplied Locale
     * having a resource name equal to <em>ExternalMessages</em>.
     *
     * @param Locale Locale to be used to load the ResourceBundle.
     */
    public static void setLocale(final Locale locale) {
        try {
            // bundle is static, so this sets the catalog that every Msg instance reads. The lookup
            // runs inside doPrivileged so it uses this class's permissions when a security manager
            // is active.
            bundle = (ResourceBundle) AccessController.doPrivileged(new PrivilegedAction() {
                /**
                 * Return the return value from the ResourceBundle.getBundle.
                 *
                 * @return The return value from the ResourceBundle.getBundle.
                 */
                public Object run() {
                    return ResourceBundle.getBundle("com.ibm.osg.sample.pizza.nls.ExternalMessages",
                                                    locale
                                                    );
                }
            });
        } catch (MissingResourceException e) {
            bundle = null;
        }
    }

    /**
     * Check to see if a string being passed in is empty (which is includes a null string).
     *
     * A string is considered empty if the string itself is null or when the trimmed length
     * is 0.
     *
     * @param string The string to be checked.
     * @return Whether the string is empty or not.
     */

    public static boolean isEmptyString (String string) {
        if (string == null || string.trim().length() == 0)
            return true;
        else
            return false;
    }


    /**
     * Get the appropriate Locale for the preferred list of Locales (formatted as an
     * "Accept-Languages" HTTP request header string) supplied to this object.
     * @param preferredLocales A string contain a list of preferred locales
     *        (as specified by the Accept-Languages HTTP request header)
     *
     * @return The appropriate locale.
     */
    public static Locale getLocale(String preferredLocales) {
        // if the preferredLocales string is empty use the default Locales
        if (isEmptyString(preferredLocales)) {
            return Locale.getDefault();
        }
        Locale result = null;

        // initialize the "best" quality to 0
        double q_Of_Best = 0.0d;
        // now tokenize the Locales based on commas
        StringTokenizer tokens = new StringTokenizer(preferredLocales, ",");
        // while the Base tokens have more tokens
        while (tokens.hasMoreTokens()){
            // for the current group of Locales trim away leading and trailing
            // whitespace
            String currentLocaleString = tokens.nextToken().trim();
            // initialize the various fields of the current locale to an empty string
            String language = "";
            String country = "";
            String variant = "";
            String quality = "";
            double q_Of_Current = 0.0d;
            // a semicolon indicates that we are using a functional value (0-1)
            // to determine which is the "best"

            //IMPLICIT ASSUMPTION 1 Locales without a quality are considered
            //completely acceptable
            //IMPLICIT ASSUMPTION 2 The string ";q=" is in between the base
            //Locale and the quality
            int index = currentLocaleString.indexOf(';');
            // What follows ';', spaces and "q=" is parsed as the quality. An unparsable quality
            // counts as 1.0, the same as no quality.
            if (index != -1){
                quality = currentLocaleString.substring(index+1, currentLocaleString.length()).trim();
                currentLocaleString = currentLocaleString.substring(0, index);
                try {
                    q_Of_Current = new Double(quality.substring(2).trim()).doubleValue();
                } catch (Throwable t) { //malformed string
                    q_Of_Current = 1.0;
                }
            } else {
                // no # give it highest value
                q_Of_Current = 1.0;
            }
            // a hyphen indicates that there is a country, variant, or both
            index = currentLocaleString.indexOf('-');
            if ( index != -1){
                language = currentLocaleString.substring(0,index);
                country = currentLocaleString.substring(index+1);
                index = country.indexOf('-');
                if (index != -1) {
                    variant = country.substring(index+1);
                    country = country.substring(0, index);
                }
            } else {
                language = currentLocaleString;
            }

            // if necessary, we could use ISO 639/3166 lookup here to check
            // the validity of the country, variant, and language fields

            // skip empty and wildcard entries
            if (isEmptyString(language) || language.equals("*")) {
            } else {
                // check to see if the quality of this group of values is better than
                // the best value discovered thus far
                if (q_Of_Current > q_Of_Best) {
                    result = new Locale(language, country, variant);
                    q_Of_Best = q_Of_Current;
                }
                // but we can stop if we find a group with a 1.0 value
                if (q_Of_Current == 1.0)
                    break;
            }
        }
        // It is possible that we didn't find anything.  If so, use the default Locale
        if (result==null) result = Locale.getDefault();
        return result;
    }
}
