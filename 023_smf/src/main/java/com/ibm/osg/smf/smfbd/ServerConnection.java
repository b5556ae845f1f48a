package com.ibm.osg.smf.smfbd;

import com.ibm.osg.smf.Constants;
import com.ibm.osg.smf.platform.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * The framework's client of the bundle server: the server (host:port) named by the framework
 * property com.ibm.osg.smf.bd.server and its web application
 * (com.ibm.osg.smf.bd.server.webappname, default /cds). Each request carries the user
 * (com.ibm.osg.smf.bd.currentUser, else com.ibm.osg.smf.bd.initialUser) as UserID and the
 * password (com.ibm.osg.smf.bd.initialUserPassword) as Passcode.
 * <ul>
 * <li>GET webapp/bundle?name=N answers the jar of bundle N;
 * <li>POST webapp/snapshot?name=N&amp;description=D stores snapshot N: one line a bundle, its
 * URI, a tab and the URI of the bundle it replaces (or nothing);
 * <li>GET webapp/snapshot?name=N answers the lines of snapshot N.
 * </ul>
 * Any answer but 200 OK is an error.
 */
public class ServerConnection {

    protected BundleContext context;

    protected Platform platform;

    public ServerConnection(BundleContext context, Platform platform) {
        this.context = context;
        this.platform = platform;
    }

    /**
     * Stores the locations of the installed bundles as the named snapshot.
     */
    public void storeSnapshot(String name, String description, boolean verbose) throws IOException {
        Bundle[] bundles = context.getBundles();
        StringBuffer records = new StringBuffer();
        for (int i = 0; i < bundles.length; i++) {
            if (bundles[i].getBundleId() != 0) {
                records.append(bundles[i].getLocation()).append("\t\n"); //$NON-NLS-1$
                if (verbose) println("StoredBundle= " + bundles[i].getLocation()); //$NON-NLS-1$
            }
        }
        HttpURLConnection connection = open("snapshot", name, "&description=" + encode(description)); //$NON-NLS-1$ //$NON-NLS-2$
        connection.setRequestMethod("POST"); //$NON-NLS-1$
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(records.toString().getBytes("UTF8")); //$NON-NLS-1$
        out.close();
        getInputStream(connection, name).close();
    }

    public BundleDownloadRecord[] getBundlesForSnapshot(String name) throws IOException {
        InputStream in = getInputStream(open("snapshot", name, ""), name); //$NON-NLS-1$ //$NON-NLS-2$
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8")); //$NON-NLS-1$
        Vector records = new Vector();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab == -1) {
                    if (line.length() > 0) records.addElement(new BundleDownloadRecord(line, "")); //$NON-NLS-1$
                } else {
                    records.addElement(new BundleDownloadRecord(line.substring(0, tab), line.substring(tab + 1)));
                }
            }
        } finally {
            reader.close();
        }
        BundleDownloadRecord[] result = new BundleDownloadRecord[records.size()];
        records.copyInto(result);
        return result;
    }

    /**
     * Opens the jar of the named bundle on the server.
     */
    public InputStream getBundle(String name) throws IOException {
        return getInputStream(open("bundle", name, ""), name); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public Bundle installPrereqBundle(String uri) throws BundleException {
        return context.installBundle(uri);
    }

    public void println(String s) {
        System.out.println(s);
    }

    protected HttpURLConnection open(String request, String name, String query) throws IOException {
        String server = platform.getProperty(Constants.KEY_SERVER);
        if (server == null) throw new IOException(Constants.KEY_SERVER + " is not set"); //$NON-NLS-1$
        String webapp = platform.getProperty(Constants.KEY_SERVER_WEBAPP_NAME);
        if (webapp == null) webapp = Constants.DEFAULT_WEBAPP_NAME;
        String user = platform.getProperty(Constants.KEY_CURRENTUSER);
        if (user == null) user = platform.getProperty(Constants.KEY_INITIALUSER);
        if (user != null) query += "&UserID=" + encode(user); //$NON-NLS-1$
        String password = platform.getProperty(Constants.KEY_INITIALUSERPW);
        if (password != null) query += "&Passcode=" + encode(password); //$NON-NLS-1$
        URL url = new URL("http://" + server + webapp + "/" + request + "?name=" + encode(name) + query); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return (HttpURLConnection) url.openConnection();
    }

    protected static InputStream getInputStream(HttpURLConnection connection, String name) throws IOException {
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException(name + ": " + code + " " + connection.getResponseMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return connection.getInputStream();
    }

    protected static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8"); //$NON-NLS-1$
    }
}
