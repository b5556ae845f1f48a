package com.ibm.pvc.osgiagent.core;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleException;

/**
 * The OSGi agent: the device-management client that keeps the accounts of its management
 * servers, connects to them, lists the software they offer and installs it. Events go to the
 * registered EventService services.
 */
public interface OSGiAgentService {

    public String getDefaultAccountID();

    public void setDefaultAccountID(String accountID);

    /**
     * Keys: STATE ("disconnected", "false" when idle, else a session runs), URL_COUNT,
     * XFER_START_TIME (ms), XFER_COUNT, INSTALL_COUNT, XFER_BYTE_COUNT.
     */
    public Hashtable getAgentStatus();

    public void connectToManagementServer(String accountID);

    /** Keys DevId and Mod. */
    public Hashtable getDeviceInfo();

    /** The account ids (String). */
    public Vector getAccounts();

    /** The account's settings, or null for an unknown account. */
    public Hashtable getAccountInfo(String accountID);

    /** Adds the account, or replaces the one of that id. */
    public void addAccount(String accountID, Hashtable accountInfo);

    public void deleteAccount(String accountID);

    public String getTempFileLoc();

    public void setTempFileLoc(String location);

    public boolean getPollingEnabled();

    public void setPollingEnabled(boolean enabled);

    /** "HH:MM" */
    public String getPollingInterval();

    public void setPollingInterval(String interval);

    /** "HH:MM" */
    public String getPollingStartTime();

    public void setPollingStartTime(String time);

    /** "HH:MM" */
    public String getPollingEndTime();

    public void setPollingEndTime(String time);

    public int getConfigPropertiesforLogging(String key, int defaultValue);

    public void setConfigPropertiesforLogging(String key, int value);

    /**
     * Asks the account's server for its software list; the END_OF_SOFTWARE_SELECTION_LIST event
     * tells when getSoftwareList holds it.
     */
    public void requestSoftwareList(String accountID);

    /** Software id to name. */
    public Hashtable getSoftwareList();

    public void installBundle(String accountID, String bundleID) throws BundleException;
}
