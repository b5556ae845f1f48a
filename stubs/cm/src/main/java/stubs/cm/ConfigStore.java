/*
 * Stand-in for the persistent store of an OSGi configuration admin implementation.
 */
package stubs.cm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * The configurations by pid, written to the data file "configurations" after each change and
 * read back at start. The file holds one serialized Hashtable: pid to {properties, bundle
 * location, factory pid}.
 */
public class ConfigStore {

	private BundleContext bc;

	private File file;

	private Hashtable configurations = new Hashtable();

	private long count;

	ConfigStore(BundleContext bc) throws IOException, ClassNotFoundException {
		this.bc = bc;
		file = bc.getDataFile("configurations");
		if (file != null && file.exists()) {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				Hashtable saved = (Hashtable) in.readObject();
				Enumeration pids = saved.keys();
				while (pids.hasMoreElements()) {
					String pid = (String) pids.nextElement();
					Object[] data = (Object[]) saved.get(pid);
					configurations.put(pid, new ConfigurationImpl(pid, (String) data[2],
							(String) data[1], (Hashtable) data[0], this));
				}
			} finally {
				in.close();
			}
		}
	}

	/**
	 * @param bind whether a configuration that has no location yet is bound to the given one
	 */
	synchronized ConfigurationImpl get(String pid, String location, boolean bind) {
		ConfigurationImpl config = (ConfigurationImpl) configurations.get(pid);
		if (config == null) {
			config = new ConfigurationImpl(pid, null, location, null, this);
			configurations.put(pid, config);
			save();
		} else if (bind && config.location == null) {
			config.setBundleLocation(location);
		}
		return config;
	}

	synchronized ConfigurationImpl createFactory(String factoryPid, String location) {
		String pid;
		do {
			pid = factoryPid + "." + System.currentTimeMillis() + "-" + (count++);
		} while (configurations.get(pid) != null);
		ConfigurationImpl config = new ConfigurationImpl(pid, factoryPid, location, null, this);
		configurations.put(pid, config);
		save();
		return config;
	}

	/**
	 * @return the configurations that have properties matching the filter (all of them for a
	 *         null filter), or null when none does
	 */
	Configuration[] list(String filter) throws InvalidSyntaxException {
		Filter f = filter == null ? null : bc.createFilter(filter);
		Vector found = new Vector();
		Enumeration e = configurations.elements();
		while (e.hasMoreElements()) {
			ConfigurationImpl config = (ConfigurationImpl) e.nextElement();
			Dictionary properties = config.getProperties();
			if (properties != null && (f == null || f.match(properties)))
				found.addElement(config);
		}
		if (found.size() == 0)
			return null;
		Configuration[] result = new Configuration[found.size()];
		found.copyInto(result);
		return result;
	}

	void updated(ConfigurationImpl config) {
		save();
		deliver(config, config.getProperties());
	}

	void deleted(ConfigurationImpl config) {
		configurations.remove(config.pid);
		save();
		deliver(config, null);
	}

	synchronized void save() {
		if (file == null)
			return;
		Hashtable saved = new Hashtable();
		Enumeration e = configurations.elements();
		while (e.hasMoreElements()) {
			ConfigurationImpl config = (ConfigurationImpl) e.nextElement();
			saved.put(config.pid, new Object[] {config.properties, config.location,
					config.factoryPid});
		}
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(saved);
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			System.err.println("ConfigurationAdmin: cannot write " + file + ": " + ex);
		}
	}

	/**
	 * Hands the configuration to the managed service of its pid, or to the managed service
	 * factory of its factory pid; properties null means it was deleted.
	 */
	private void deliver(ConfigurationImpl config, Dictionary properties) {
		String target = config.factoryPid == null ? config.pid : config.factoryPid;
		String clazz = config.factoryPid == null ? CmActivator.MANAGED_SERVICE
				: CmActivator.MANAGED_SERVICE_FACTORY;
		ServiceReference[] refs;
		try {
			refs = bc.getServiceReferences(clazz, "(" + Constants.SERVICE_PID + "=" + target + ")");
		} catch (InvalidSyntaxException e) {
			return;
		}
		if (refs == null)
			return;
		for (int i = 0; i < refs.length; i++)
			deliver(refs[i], config.factoryPid == null ? null : config.pid, properties);
	}

	/**
	 * Gives a managed service, or managed service factory, that has just been registered the
	 * configurations of its service.pid.
	 */
	void configure(ServiceReference ref) {
		Object pid = ref.getProperty(Constants.SERVICE_PID);
		if (!(pid instanceof String))
			return;
		String[] classes = (String[]) ref.getProperty(Constants.OBJECTCLASS);
		for (int i = 0; i < classes.length; i++) {
			if (classes[i].equals(CmActivator.MANAGED_SERVICE)) {
				ConfigurationImpl config = (ConfigurationImpl) configurations.get(pid);
				deliver(ref, null, config == null ? null : config.getProperties());
			} else if (classes[i].equals(CmActivator.MANAGED_SERVICE_FACTORY)) {
				Enumeration e = configurations.elements();
				while (e.hasMoreElements()) {
					ConfigurationImpl config = (ConfigurationImpl) e.nextElement();
					if (pid.equals(config.factoryPid) && config.properties != null)
						deliver(ref, config.pid, config.getProperties());
				}
			}
		}
	}

	/**
	 * @param pid null for a managed service, else the pid of a factory configuration
	 */
	private void deliver(ServiceReference ref, String pid, Dictionary properties) {
		Object service = bc.getService(ref);
		if (service == null)
			return;
		try {
			if (pid == null)
				((ManagedService) service).updated(properties);
			else if (properties == null)
				((ManagedServiceFactory) service).deleted(pid);
			else
				((ManagedServiceFactory) service).updated(pid, properties);
		} catch (ConfigurationException e) {
			System.err.println("ConfigurationAdmin: " + ref.getProperty(Constants.SERVICE_PID)
					+ " refused its configuration: " + e);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			bc.ungetService(ref);
		}
	}
}
