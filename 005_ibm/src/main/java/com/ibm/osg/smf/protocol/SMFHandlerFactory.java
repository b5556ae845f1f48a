/*
 * Maps a URL protocol name to a stream handler by loading a class named Handler from a package
 * built from the protocol name. It looks under com.ibm.osg.smf.protocol first, then under each
 * prefix in the com.ibm.osg.smf.protocol.handler.pkgs system property. A new handler that is a
 * ProtocolActivator gets the stored bundle context and platform through start before it is
 * returned.
 */
package com.ibm.osg.smf.protocol;

import com.ibm.osg.security.action.GetProperty;
import com.ibm.osg.smf.platform.Platform;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.AccessController;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;

public class SMFHandlerFactory implements URLStreamHandlerFactory {

    protected BundleContext context;

    protected Platform platform;

    public SMFHandlerFactory(BundleContext context, Platform platform) {
        this.context = context;
        this.platform = platform;
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
        // "bundle" always yields null, even if a matching class exists.
        if (protocol.equals("bundle")) {
            return null;
        }

        // For example, protocol "http" gives com.ibm.osg.smf.protocol.http.Handler.
        String className = "com.ibm.osg.smf.protocol." + protocol + ".Handler";
        Class handlerClass = null;
        try {
            handlerClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The property is read inside doPrivileged, so the permission check uses this code's
            // protection domain rather than the caller's.
            String packages = (String) AccessController.doPrivileged(new GetProperty("com.ibm.osg.smf.protocol.handler.pkgs"));
            if (packages != null) {
                // For example, "a.b|c" tries a.b.http.Handler and then c.http.Handler, and the
                // first class that loads wins.
                StringTokenizer tokenizer = new StringTokenizer(packages, "|");
                while (tokenizer.hasMoreTokens()) {
                    String candidateClassName = tokenizer.nextToken() + "." + protocol + ".Handler";
                    try {
                        handlerClass = Class.forName(candidateClassName);
                        break;
                    } catch (ClassNotFoundException ee) {
                        // carry on and try next candidate
                    }
                }
            }
        }

        if (handlerClass == null) {
            return null;
        }
        // Any exception while instantiating, casting or starting the handler yields null.
        try {
            URLStreamHandler handler = (URLStreamHandler) handlerClass.newInstance();
            if (handler instanceof ProtocolActivator) {
                ((ProtocolActivator) handler).start(context, platform);
            }
            return handler;
        } catch (Exception e) {
            // problem making/configuring the handler
            // fall through and return null
            return null;
        }
    }
}
