/*
 * Stand-in for the implementation of com.ibm.osg.service.metatype.MetaTypeService.
 */
package stubs.metatype;

import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.metatype.MetaTypeProvider;

import com.ibm.osg.service.metatype.MetaTypeService;

/**
 * A bundle's metatype comes from the services it has registered that are MetaTypeProviders and
 * carry a service.pid: a ManagedService describes the configuration of that pid, a
 * ManagedServiceFactory the factory configurations of that pid.
 */
public class MetaTypeServiceImpl implements MetaTypeService {

	static final String MANAGED_SERVICE = "org.osgi.service.cm.ManagedService";

	static final String MANAGED_SERVICE_FACTORY = "org.osgi.service.cm.ManagedServiceFactory";

	private BundleContext bc;

	MetaTypeServiceImpl(BundleContext bc) {
		this.bc = bc;
	}

	public MetaTypeProvider getMetaTypeProvider(Bundle bundle) {
		ServiceReference[] providers = providers(bundle, null);
		return providers == null ? null : new BundleMetaTypeProvider(bc, providers);
	}

	public String[] getPids(Bundle bundle) {
		return pids(providers(bundle, MANAGED_SERVICE));
	}

	public String[] getFactoryPids(Bundle bundle) {
		return pids(providers(bundle, MANAGED_SERVICE_FACTORY));
	}

	/**
	 * @param clazz the object class the services must also have, or null for either
	 * @return the bundle's registered metatype providers with a service.pid, or null if none
	 */
	private ServiceReference[] providers(Bundle bundle, String clazz) {
		ServiceReference[] registered = bundle.getRegisteredServices();
		if (registered == null)
			return null;
		Vector found = new Vector();
		for (int i = 0; i < registered.length; i++) {
			ServiceReference ref = registered[i];
			if (!(ref.getProperty(Constants.SERVICE_PID) instanceof String))
				continue;
			String[] classes = (String[]) ref.getProperty(Constants.OBJECTCLASS);
			boolean managed = false;
			for (int j = 0; j < classes.length; j++) {
				if (clazz == null ? classes[j].equals(MANAGED_SERVICE)
						|| classes[j].equals(MANAGED_SERVICE_FACTORY) : classes[j].equals(clazz))
					managed = true;
			}
			if (!managed)
				continue;
			Object service = bc.getService(ref);
			if (service == null)
				continue;
			if (service instanceof MetaTypeProvider)
				found.addElement(ref);
			bc.ungetService(ref);
		}
		if (found.size() == 0)
			return null;
		ServiceReference[] result = new ServiceReference[found.size()];
		found.copyInto(result);
		return result;
	}

	private static String[] pids(ServiceReference[] refs) {
		if (refs == null)
			return null;
		String[] pids = new String[refs.length];
		for (int i = 0; i < refs.length; i++)
			pids[i] = (String) refs[i].getProperty(Constants.SERVICE_PID);
		return pids;
	}
}
