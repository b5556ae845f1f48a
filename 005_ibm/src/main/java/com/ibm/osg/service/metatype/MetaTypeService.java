package com.ibm.osg.service.metatype;

import org.osgi.framework.Bundle;
import org.osgi.service.metatype.MetaTypeProvider;

/**
 * The metatype service: describes the configurations that a bundle takes.
 */
public interface MetaTypeService {

	/**
	 * @param bundle the bundle whose configuration types are wanted
	 * @return the provider of the object class definitions of the bundle, or null if it has none
	 */
	public MetaTypeProvider getMetaTypeProvider(Bundle bundle);

	/**
	 * @param bundle the bundle whose configurations are wanted
	 * @return the pids of the bundle's single configurations, or null if it has none
	 */
	public String[] getPids(Bundle bundle);

	/**
	 * @param bundle the bundle whose configurations are wanted
	 * @return the factory pids of the bundle's factory configurations, or null if it has none
	 */
	public String[] getFactoryPids(Bundle bundle);
}
