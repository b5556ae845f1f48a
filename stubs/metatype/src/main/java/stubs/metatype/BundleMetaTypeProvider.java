/*
 * Stand-in for the MetaTypeProvider that a metatype service hands out for one bundle.
 */
package stubs.metatype;

import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Joins the metatype providers a bundle has registered: the definition of a pid comes from the
 * provider registered with that service.pid.
 */
public class BundleMetaTypeProvider implements MetaTypeProvider {

	private BundleContext bc;

	private ServiceReference[] providers;

	BundleMetaTypeProvider(BundleContext bc, ServiceReference[] providers) {
		this.bc = bc;
		this.providers = providers;
	}

	public ObjectClassDefinition getObjectClassDefinition(String id, String locale) {
		for (int i = 0; i < providers.length; i++) {
			if (id.equals(providers[i].getProperty(Constants.SERVICE_PID))) {
				MetaTypeProvider provider = (MetaTypeProvider) bc.getService(providers[i]);
				if (provider == null)
					return null;
				try {
					return provider.getObjectClassDefinition(id, locale);
				} finally {
					bc.ungetService(providers[i]);
				}
			}
		}
		return null;
	}

	/**
	 * @return the locales of all the providers together, or null if none names any
	 */
	public String[] getLocales() {
		Vector locales = new Vector();
		for (int i = 0; i < providers.length; i++) {
			MetaTypeProvider provider = (MetaTypeProvider) bc.getService(providers[i]);
			if (provider == null)
				continue;
			try {
				String[] some = provider.getLocales();
				for (int j = 0; some != null && j < some.length; j++) {
					if (!locales.contains(some[j]))
						locales.addElement(some[j]);
				}
			} finally {
				bc.ungetService(providers[i]);
			}
		}
		if (locales.size() == 0)
			return null;
		String[] result = new String[locales.size()];
		locales.copyInto(result);
		return result;
	}
}
