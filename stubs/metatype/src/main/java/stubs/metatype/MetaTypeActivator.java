/*
 * Stand-in for the implementation of the metatype service com.ibm.osg.service.metatype
 * (outside code). It reads the metatype that bundles give through their registered services.
 */
package stubs.metatype;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the metatype service.
 */
public class MetaTypeActivator implements BundleActivator {

	public void start(BundleContext bc) {
		bc.registerService("com.ibm.osg.service.metatype.MetaTypeService", new MetaTypeServiceImpl(bc), null);
	}

	public void stop(BundleContext bc) {
	}
}
