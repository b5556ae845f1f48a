package com.ibm.osg.webcontainer.startup;

import com.ibm.osg.webcontainer.listeners.HttpSettingListener;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.catalina.Connector;
import org.apache.catalina.connector.http.HttpConnector;
import org.osgi.framework.BundleContext;

/**
 * The HTTP connectors of the web container, one for each set of HTTP settings, keyed by the PID of
 * the settings. The framework properties give the container's own settings: the port (property
 * com.ibm.osg.webcontainer.http.port, default 8081) and the address to listen on (property
 * com.ibm.osg.webcontainer.http.address, default localhost).
 */
public class HttpConfiguration implements HttpSettingListener {

    protected static final String enviroKeyPort = "com.ibm.osg.webcontainer.http.port";
    protected static final String enviroKeyAddress = "com.ibm.osg.webcontainer.http.address";

    /**
     * The PID of the settings that the framework properties give.
     */
    protected static final String PID = "com.ibm.osg.webcontainer.http";

    protected static final String PORT = "port";
    protected static final String ADDRESS = "address";

    protected static final int defaultPort = 8081;
    protected static final String defaultAddress = "localhost";

    private WebContainer webContainer;

    /**
     * The connector of each PID.
     */
    private Hashtable connectors = new Hashtable();

    public HttpConfiguration(BundleContext bc, WebContainer webContainer) {
        this.webContainer = webContainer;
        Hashtable settings = new Hashtable();
        String port = bc.getProperty(enviroKeyPort);
        if (port != null)
            settings.put(PORT, port);
        String address = bc.getProperty(enviroKeyAddress);
        if (address != null)
            settings.put(ADDRESS, address);
        settingsAdded(PID, settings);
    }

    /**
     * Adds a connector on the port and address of the settings to the container. A port that is
     * no number leaves the default.
     */
    public synchronized void settingsAdded(String servicePID, Dictionary props) {
        settingsRemoved(servicePID);
        int port = defaultPort;
        Object value = props.get(PORT);
        if (value != null) {
            try {
                port = Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
            }
        }
        String address = (String) props.get(ADDRESS);
        if (address == null)
            address = defaultAddress;

        HttpConnector connector = new HttpConnector();
        connector.setPort(port);
        connector.setAddress(address);
        webContainer.addConnector(connector);
        connectors.put(servicePID, connector);
    }

    public void settingsModified(String servicePID, Dictionary props) {
        settingsAdded(servicePID, props);
    }

    public synchronized void settingsRemoved(String servicePID) {
        Connector connector = (Connector) connectors.remove(servicePID);
        if (connector != null)
            webContainer.removeConnector(connector);
    }

    /**
     * Removes every connector from the container.
     */
    public synchronized void close() {
        while (!connectors.isEmpty())
            settingsRemoved((String) connectors.keys().nextElement());
    }
}
