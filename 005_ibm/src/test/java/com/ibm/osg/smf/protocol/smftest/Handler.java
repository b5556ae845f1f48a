/*
 * Provides a test URL protocol handler whose connections return, as decimal text, the id of the
 * bundle whose context was last passed to start on that instance. The platform goes into a static
 * field, so every instance and the tests share the one from the latest start.
 */
package com.ibm.osg.smf.protocol.smftest;

import com.ibm.osg.smf.platform.Platform;
import com.ibm.osg.smf.protocol.ProtocolActivator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.osgi.framework.BundleContext;

/** A protocol handler found by SMFHandlerFactory's naming rule; it answers the started context's bundle id. */
public class Handler extends URLStreamHandler implements ProtocolActivator {
    /**
     * Static, so each start overwrites it for all handler instances; stop leaves it set.
     */
    public static Platform platform;

    BundleContext context;

    public void start(BundleContext context, Platform platform) {
        // openConnection reads this context lazily when the stream is asked for, so start must
        // have run before any stream is read.
        this.context = context;
        Handler.platform = platform;
    }

    public void stop(BundleContext context, Platform platform) {
    }

    protected URLConnection openConnection(URL url) {
        return new URLConnection(url) {
            public void connect() {
            }

            public InputStream getInputStream() {
                // Encodes the id with the default charset; the text is decimal digits only, so
                // bundle id 7 yields a one-byte stream holding '7'.
                return new ByteArrayInputStream(String.valueOf(context.getBundle().getBundleId()).getBytes());
            }
        };
    }
}
