package com.ibm.osg.webcontainer.listeners;

import java.util.Dictionary;

/**
 * Callbacks for settings changes, keyed by service PID.
 */
public interface HttpSettingListener {
	
	/**
	 * Called when settings are added for a service.
	 * 
	 * @param servicePID The PID of the service the settings belong to.
	 * @param props The added settings.
	 */
	public void settingsAdded(String servicePID, Dictionary props);

	/**
	 * Called when the settings of a service are modified.
	 * 
	 * @param servicePID The PID of the service the settings belong to.
	 * @param props The modified settings.
	 */
	public void settingsModified(String servicePID, Dictionary props);

	/**
	 * Called when the settings of a service are removed; only the service PID is passed.
	 */
	public void settingsRemoved(String servicePID);
}
