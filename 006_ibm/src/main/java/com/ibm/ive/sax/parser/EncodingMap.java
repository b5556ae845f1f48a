package com.ibm.ive.sax.parser;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

/**
 * Represents a mapping of IANA encoding names to Java encoding names.
 */
public class EncodingMap {
    /**
     * Filled on the first lookup and reused afterwards; null until then.
     */
    static Properties IANAtoJava = null;

    public static String getIANAToJava(String encoding) {
        // Lookups are made in upper case, so the properties file must list IANA names in upper
        // case. A null encoding throws NullPointerException.
        encoding = encoding.toUpperCase();
        if (IANAtoJava != null)
            return (String) IANAtoJava.get(encoding);

        // Create a map of the IANA encoding strings
        // to Java, based on the iana-to-java.properties
        // file.
        initializeIANAToJavaEncoding();
        return (String) IANAtoJava.get(encoding);
    }

    protected static void initializeIANAToJavaEncoding() {
        // Assigned after loading, so a failed load leaves an empty map that is never reloaded and
        // lookups return null.
        final Properties map = new Properties();
        try {
            // Runs privileged so the resource read works under a security manager.
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws IOException {
                    InputStream is = EncodingMap.class
                            .getResourceAsStream("iana-to-java.properties");
                    try {
                        map.load(is);
                    } finally {
                        if (is != null)
                            is.close();
                    }
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            // IANA to Java map will remain empty
        }
        IANAtoJava = map;

    }

}
