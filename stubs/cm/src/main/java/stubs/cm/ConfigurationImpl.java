/*
 * Stand-in for the Configuration object of an OSGi configuration admin implementation.
 */
package stubs.cm;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Constants;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * One configuration: its pid, factory pid, bundle location and properties, which stay null until
 * the first update.
 */
public class ConfigurationImpl implements Configuration {

	String pid;

	String factoryPid;

	String location;

	Hashtable properties;

	private ConfigStore store;

	ConfigurationImpl(String pid, String factoryPid, String location, Hashtable properties,
			ConfigStore store) {
		this.pid = pid;
		this.factoryPid = factoryPid;
		this.location = location;
		this.properties = properties;
		this.store = store;
	}

	public String getPid() {
		return pid;
	}

	public String getFactoryPid() {
		return factoryPid;
	}

	public String getBundleLocation() {
		return location;
	}

	public void setBundleLocation(String location) {
		this.location = location;
		store.save();
	}

	/**
	 * @return a copy of the properties, with service.pid (and service.factoryPid), or null
	 *         before the first update
	 */
	public Dictionary getProperties() {
		Hashtable current = properties;
		return current == null ? null : (Hashtable) current.clone();
	}

	public void update(Dictionary dictionary) throws IOException {
		Hashtable copy = new Hashtable();
		Enumeration keys = dictionary.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			copy.put(key, dictionary.get(key));
		}
		copy.put(Constants.SERVICE_PID, pid);
		if (factoryPid != null)
			copy.put(ConfigurationAdmin.SERVICE_FACTORYPID, factoryPid);
		properties = copy;
		store.updated(this);
	}

	public void update() throws IOException {
		if (properties != null)
			store.updated(this);
	}

	public void delete() throws IOException {
		store.deleted(this);
	}
}
