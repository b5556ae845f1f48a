/*
 * Opens an smfbd: URL by stripping the leading slash from its path and asking a ServerConnection
 * for that bundle's stream, which meter wraps when the download-statistics property is "true" in
 * any letter case. connect does its work once per connection, and getInputStream calls it, so
 * callers need not call connect first.
 */
package com.ibm.osg.smf.protocol.smfbd;

import com.ibm.osg.smf.Constants;
import com.ibm.osg.smf.platform.Platform;
import com.ibm.osg.smf.smfbd.ServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.framework.BundleContext;

/**
 * Reads the bundle smfbd:/name from the bundle server. When the framework property
 * com.ibm.osg.smf.bd.showDownloadStatistics is true, the download is shown by a
 * com.ibm.osg.smf.smfbd.RateMeteredInputStream (of 022_smf, when on the class path).
 */
public class BundleDeveloperURLConnection extends URLConnection {
	protected BundleContext context;
	protected Platform platform;
	protected InputStream in;

	public BundleDeveloperURLConnection(URL url,BundleContext context,Platform platform) {
		super(url);
		this.context = context;
		this.platform = platform;
	}

	public void connect() throws IOException {
		if(connected) return;
		String name = url.getPath();
		// For smfbd:/012_simple.jar the path "/012_simple.jar" becomes the bundle name
		// "012_simple.jar".
		if(name.startsWith("/")) name = name.substring(1);
		in = new ServerConnection(context,platform).getBundle(name);
		if("true".equalsIgnoreCase(platform.getProperty(Constants.KEY_SHOW_DOWNLOAD_STATISTICS))) {
			in = meter(in,name);
		}
		// The flag is set only after getBundle succeeds, so a call after a failed connect tries
		// the server again.
		connected = true;
	}

	public InputStream getInputStream() throws IOException {
		connect();
		return in;
	}

	protected InputStream meter(InputStream in,String name) {
		String bytesPerDot = platform.getProperty(Constants.KEY_BYTES_PER_DOT);
		String dotsPerLine = platform.getProperty(Constants.KEY_DOTS_PER_LINE);
		try {
			Class clazz = Class.forName("com.ibm.osg.smf.smfbd.RateMeteredInputStream");
			// Unset properties fall back to the defaults. A non-numeric value makes
			// Integer.valueOf throw, which the catch below also absorbs, so the stream is returned
			// without a meter.
			return (InputStream)clazz.getConstructor(new Class[] {InputStream.class,String.class,Integer.TYPE,Integer.TYPE})
				.newInstance(new Object[] {in,name,
					Integer.valueOf(bytesPerDot==null ? Constants.DEFAULT_BYTES_PER_DOT : bytesPerDot),
					Integer.valueOf(dotsPerLine==null ? Constants.DEFAULT_DOTS_PER_LINE : dotsPerLine)});
		} catch(Exception e) {
			// not on the class path
			return in;
		}
	}
}
