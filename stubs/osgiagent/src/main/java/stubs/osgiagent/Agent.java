/*
 * Stand-in for the OSGi agent (outside code: the device-management client behind
 * OSGiAgentService, that no folder of the project provides).
 */
package stubs.osgiagent;

import com.ibm.osg.util.LogTracker;
import com.ibm.pvc.osgiagent.core.EventService;
import com.ibm.pvc.osgiagent.core.OSGiAgentService;
import com.ibm.pvc.osgiagent.core.OSGiEventObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * The agent. Its settings and accounts are kept in the data file agent.properties of its data
 * area. Its management server is a folder of bundle jars, named by the framework property
 * com.ibm.pvc.osgiagent.server: a session with the server reads the folder's software list, and
 * installing a piece of software installs and starts its jar. Events go to every registered
 * EventService.
 */
public class Agent implements OSGiAgentService {

	static final String SERVER_PROPERTY = "com.ibm.pvc.osgiagent.server";

	private static final String ACCOUNT = "account/";

	private BundleContext bc;

	private LogTracker log;

	private File file;

	private Properties state = new Properties();

	private Hashtable softwareList = new Hashtable();

	private Hashtable status = new Hashtable();

	Agent(BundleContext bc) throws IOException {
		this.bc = bc;
		log = new LogTracker(bc, System.err);
		file = bc.getDataFile("agent.properties");
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				state.load(in);
			} finally {
				in.close();
			}
		}
		status.put("STATE", "false");
	}

	void close() {
		log.close();
	}

	private synchronized String get(String key, String defaultValue) {
		return state.getProperty(key, defaultValue);
	}

	private synchronized void set(String key, String value) {
		state.setProperty(key, value);
		save();
	}

	private synchronized void save() {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				state.store(out, "OSGi agent");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			log.log(LogService.LOG_ERROR, "cannot save " + file, e);
		}
	}

	public String getDefaultAccountID() {
		return get("DefaultAccountID", "");
	}

	public void setDefaultAccountID(String accountID) {
		set("DefaultAccountID", accountID);
	}

	public synchronized Hashtable getAgentStatus() {
		return (Hashtable) status.clone();
	}

	/**
	 * Runs a session with the account's server: reads its software list.
	 */
	public void connectToManagementServer(String accountID) {
		Hashtable account = getAccountInfo(accountID);
		if (account == null) {
			log.log(LogService.LOG_ERROR, "unknown account " + accountID);
			sendEvent("ERROR_1201");
			return;
		}
		synchronized (this) {
			status.put("STATE", "true");
			status.put("URL_COUNT", "0");
		}
		sendEvent("SESSION_STARTED");
		log.log(LogService.LOG_INFO, "session with " + account.get("Addr") + " for account " + accountID);
		readSoftwareList();
		synchronized (this) {
			status.remove("URL_COUNT");
			status.put("STATE", "false");
		}
		sendEvent("SESSION_COMPLETE");
	}

	public Hashtable getDeviceInfo() {
		Hashtable info = new Hashtable();
		String host = "localhost";
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
		}
		info.put("DevId", get("DevId", host));
		info.put("Mod", get("Mod", System.getProperty("os.name") + " " + System.getProperty("os.arch")));
		return info;
	}

	public synchronized Vector getAccounts() {
		Vector accounts = new Vector();
		for (Enumeration e = state.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.startsWith(ACCOUNT)) {
				String id = key.substring(ACCOUNT.length(), key.lastIndexOf('/'));
				if (!accounts.contains(id)) {
					accounts.addElement(id);
				}
			}
		}
		return accounts;
	}

	public synchronized Hashtable getAccountInfo(String accountID) {
		Hashtable account = new Hashtable();
		String prefix = ACCOUNT + accountID + "/";
		for (Enumeration e = state.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.startsWith(prefix) && key.lastIndexOf('/') == prefix.length() - 1) {
				account.put(key.substring(prefix.length()), state.getProperty(key));
			}
		}
		return account.isEmpty() ? null : account;
	}

	public synchronized void addAccount(String accountID, Hashtable accountInfo) {
		remove(accountID);
		for (Enumeration e = accountInfo.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			state.setProperty(ACCOUNT + accountID + "/" + key, accountInfo.get(key).toString());
		}
		save();
		log.log(LogService.LOG_INFO, "account " + accountID + " saved");
	}

	public synchronized void deleteAccount(String accountID) {
		remove(accountID);
		save();
	}

	private void remove(String accountID) {
		Vector keys = new Vector();
		String prefix = ACCOUNT + accountID + "/";
		for (Enumeration e = state.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.startsWith(prefix) && key.lastIndexOf('/') == prefix.length() - 1) {
				keys.addElement(key);
			}
		}
		for (int i = 0; i < keys.size(); i++) {
			state.remove(keys.elementAt(i));
		}
	}

	public String getTempFileLoc() {
		return get("TempFileLoc", System.getProperty("java.io.tmpdir"));
	}

	public void setTempFileLoc(String location) {
		set("TempFileLoc", location);
	}

	public boolean getPollingEnabled() {
		return "true".equals(get("PollingEnabled", "false"));
	}

	public void setPollingEnabled(boolean enabled) {
		set("PollingEnabled", String.valueOf(enabled));
	}

	public String getPollingInterval() {
		return get("PollingInterval", "00:00");
	}

	public void setPollingInterval(String interval) {
		set("PollingInterval", interval);
	}

	public String getPollingStartTime() {
		return get("PollingStart", "00:00");
	}

	public void setPollingStartTime(String time) {
		set("PollingStart", time);
	}

	public String getPollingEndTime() {
		return get("PollingEnd", "00:00");
	}

	public void setPollingEndTime(String time) {
		set("PollingEnd", time);
	}

	public int getConfigPropertiesforLogging(String key, int defaultValue) {
		return Integer.parseInt(get(key, String.valueOf(defaultValue)));
	}

	public void setConfigPropertiesforLogging(String key, int value) {
		set(key, String.valueOf(value));
	}

	/**
	 * Reads the server's software list on another thread, then sends
	 * END_OF_SOFTWARE_SELECTION_LIST.
	 */
	public void requestSoftwareList(String accountID) {
		if (getAccountInfo(accountID) == null) {
			throw new IllegalArgumentException("unknown account " + accountID);
		}
		new Thread(new Runnable() {
			public void run() {
				readSoftwareList();
				sendEvent("END_OF_SOFTWARE_SELECTION_LIST");
			}
		}).start();
	}

	public synchronized Hashtable getSoftwareList() {
		return (Hashtable) softwareList.clone();
	}

	/**
	 * Installs and starts the server's jar of that id.
	 */
	public void installBundle(String accountID, String bundleID) throws BundleException {
		String name = (String) getSoftwareList().get(bundleID);
		try {
			Bundle bundle = bc.installBundle(serverFile(bundleID).toURI().toURL().toString());
			bundle.start();
			log.log(LogService.LOG_INFO, "installed " + bundle.getLocation());
			sendEvent("Bundle:" + name + ":COMPLETE");
		} catch (IOException e) {
			sendEvent("Bundle:" + name + ":ERROR");
			throw new BundleException(e.toString());
		} catch (BundleException e) {
			sendEvent("Bundle:" + name + ":ERROR");
			throw e;
		}
	}

	private File serverFile(String name) {
		return new File(bc.getProperty(SERVER_PROPERTY), name);
	}

	/**
	 * Lists the server's jars: the jar's name to "Bundle-Name - Bundle-Version".
	 */
	private void readSoftwareList() {
		Hashtable list = new Hashtable();
		String server = bc.getProperty(SERVER_PROPERTY);
		String[] names = server == null ? null : new File(server).list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].endsWith(".jar")) {
				try {
					JarFile jar = new JarFile(serverFile(names[i]));
					try {
						Attributes main = jar.getManifest().getMainAttributes();
						list.put(names[i], main.getValue("Bundle-Name") + " - " + main.getValue("Bundle-Version"));
					} finally {
						jar.close();
					}
				} catch (Exception e) {
					log.log(LogService.LOG_WARNING, "not a bundle: " + names[i]);
				}
			}
		}
		synchronized (this) {
			softwareList = list;
		}
	}

	private void sendEvent(String message) {
		ServiceReference[] refs;
		try {
			refs = bc.getServiceReferences(EventService.class.getName(), null);
		} catch (Exception e) {
			log.log(LogService.LOG_ERROR, "event " + message, e);
			return;
		}
		OSGiEventObject event = new OSGiEventObject(this, "OSGiAgent", message, null, null);
		for (int i = 0; refs != null && i < refs.length; i++) {
			EventService listener = (EventService) bc.getService(refs[i]);
			if (listener != null) {
				try {
					listener.eventCallBack(event);
				} catch (Exception e) {
					// one failing listener does not keep the others from the event
					log.log(LogService.LOG_ERROR, "event " + message, e);
				} finally {
					bc.ungetService(refs[i]);
				}
			}
		}
	}
}
