/*
 * Stand-in for the ConfigurationAdmin service object of an OSGi configuration admin
 * implementation, one per calling bundle.
 */
package stubs.cm;

import java.io.IOException;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The ConfigurationAdmin as one bundle sees it: its location binds the configurations it creates
 * without naming one.
 */
public class ConfigurationAdminImpl implements ConfigurationAdmin {

	private String location;

	private ConfigStore store;

	ConfigurationAdminImpl(String location, ConfigStore store) {
		this.location = location;
		this.store = store;
	}

	public Configuration createFactoryConfiguration(String factoryPid) throws IOException {
		return store.createFactory(factoryPid, location);
	}

	public Configuration createFactoryConfiguration(String factoryPid, String location)
			throws IOException {
		return store.createFactory(factoryPid, location);
	}

	public Configuration getConfiguration(String pid, String location) throws IOException {
		return store.get(pid, location, false);
	}

	public Configuration getConfiguration(String pid) throws IOException {
		return store.get(pid, location, true);
	}

	public Configuration[] listConfigurations(String filter) throws IOException,
			InvalidSyntaxException {
		return store.list(filter);
	}
}
