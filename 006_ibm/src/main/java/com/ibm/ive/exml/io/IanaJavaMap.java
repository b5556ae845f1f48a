/*
 * Translates character-set names between IANA form and Java form, using a table loaded once from
 * the iana-to-java.properties resource beside this class. getIana2Java loads the table on first
 * use. getJava2Iana builds an inverted copy on first use, loading the forward table first if
 * needed. Each static volatile field is set only after its map is built, so a reader sees either
 * null or the finished map.
 */
package com.ibm.ive.exml.io;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class IanaJavaMap {

    /**
     * Keys are IANA names and values are Java names; the field stays null until the first load.
     */
    static volatile Properties Iana2Java = null;

    static volatile Hashtable Java2Iana = null;

    public static String getIana2Java(String name) {
        if (name == null) {
            return null;
        }
        if (Iana2Java != null) {
            return (String) Iana2Java.get(name);
        }
        initializeIana2JavaEncoding();
        return (String) Iana2Java.get(name);
    }

    public static String getJava2Iana(String name) {
        if (name == null) {
            return null;
        }
        if (Java2Iana != null) {
            return (String) Java2Iana.get(name);
        }
        initializeJava2IanaEncoding();
        return (String) Java2Iana.get(name);
    }

    static void initializeIana2JavaEncoding() {
        final Properties map = new Properties();
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                Class ianaJavaMapClass;

                public Object run() throws IOException {
                    // The Class is cached in the action's own field, and classForName turns a
                    // missing class into NoClassDefFoundError instead of a checked exception.
                    Class c = (ianaJavaMapClass == null) ? (ianaJavaMapClass = classForName("com.ibm.ive.exml.io.IanaJavaMap"))
                            : ianaJavaMapClass;
                    InputStream is = c
                            .getResourceAsStream("iana-to-java.properties");
                    try {
                        map.load(is);
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                    return null;
                }

                Class classForName(String cls) {
                    try {
                        return Class.forName(cls);
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                }
            });
        } catch (PrivilegedActionException e) { // ignore
        } finally {
            // The table is assigned even when loading throws, so a failed load leaves an empty
            // table and later lookups return null instead of retrying.
            Iana2Java = map;
        }
    }

    static void initializeJava2IanaEncoding() {
        if (Iana2Java == null)
            initializeIana2JavaEncoding();
        Hashtable map = new Hashtable();
        // Inverts each entry; when two IANA names share one Java name, whichever key is enumerated
        // last wins.
        for (Enumeration e = Iana2Java.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            map.put(Iana2Java.get(key), key);
        }
        Java2Iana = map;
    }

}
