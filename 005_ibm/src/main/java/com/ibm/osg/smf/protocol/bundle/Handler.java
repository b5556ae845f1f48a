package com.ibm.osg.smf.protocol.bundle;

import com.ibm.osg.smf.Framework;
import com.ibm.osg.smf.platform.BundleEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of bundle: URLs, bundle://&lt;bundle id&gt;:&lt;classpath index&gt;/&lt;entry&gt;.
 * A handler made for an entry opens it; URLs read from text (or relative to another) are looked
 * up through the framework.
 */
public class Handler extends URLStreamHandler {
    protected BundleEntry entry;

    public Handler() {
    }

    public Handler(BundleEntry entry) {
	this.entry = entry;
    }

    protected URLConnection openConnection(URL url) throws IOException {
	BundleEntry e = entry;
	if (e == null || !url.getPath().equals("/" + e.getName()))
	    e = Framework.findBundleEntry(url);
	if (e == null)
	    throw new FileNotFoundException(url.toExternalForm());
	return new BundleURLConnection(url, e);
    }

    /**
     * A connection reading a bundle entry.
     */
    protected static class BundleURLConnection extends URLConnection {
	protected BundleEntry entry;

	protected BundleURLConnection(URL url, BundleEntry entry) {
	    super(url);
	    this.entry = entry;
	}

	public void connect() {
	    connected = true;
	}

	public InputStream getInputStream() throws IOException {
	    connect();
	    return entry.getInputStream();
	}

	public int getContentLength() {
	    return (int) entry.getSize();
	}

	public long getLastModified() {
	    return entry.getTime();
	}

	public String getContentType() {
	    return guessContentTypeFromName(entry.getName());
	}
    }
}
