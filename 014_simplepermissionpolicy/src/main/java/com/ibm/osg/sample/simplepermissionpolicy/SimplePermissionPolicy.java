package com.ibm.osg.sample.simplepermissionpolicy;

import com.ibm.osg.util.LogTracker;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.log.LogService;
import org.osgi.service.permissionadmin.PermissionAdmin;
import org.osgi.service.permissionadmin.PermissionInfo;
import org.osgi.util.tracker.ServiceTracker;

/**
 * 
 * The SimplePermissionPolicy provides a simple way to set permissions to
 * bundles in OSGi. It reads a file (called "permission.info") from each bundle.
 * It can also set default permissions.
 */
public class SimplePermissionPolicy implements BundleActivator,
		SynchronousBundleListener {
	/**
	 * Constant identifying the resource name of the permission resource.
	 */
	protected static final String permissionResource = "/META-INF/permission.info"; //$NON-NLS-1$

	/**
	 * Constant identifying the resource name of the default permission
	 * resource.
	 */
	protected static final String defaultPermissionResource = "/META-INF/permission.defaults"; //$NON-NLS-1$

	/**
	 * The BundleContext that has been given to start.
	 */
	protected BundleContext context;

	/**
	 * The log tracker.
	 */
	protected LogTracker log;

	/**
	 * The PermissionAdmin tracker.
	 */
	protected ServiceTracker tracker;

	/**
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		this.context = context;
		log = new LogTracker(context, System.err);
		tracker = new ServiceTracker(context, PermissionAdmin.class.getName(),
				null);
		tracker.open();
		context.addBundleListener(this);
		initialize();
	}

	/**
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		tracker.close();
		log.close();
	}

	/**
	 * Initializes the permission policy. It sets permissions to the installed
	 * bundles and clears the permissions of locations no longer installed.
	 */
	public void initialize() {
		PermissionAdmin pa;
		Bundle[] bundles;

		pa = (PermissionAdmin) tracker.getService();
		if (pa == null) {
			return;
		}

		Bundle thisBundle = context.getBundle();
		if (pa.getPermissions(thisBundle.getLocation()) == null) {
			setPermissions(thisBundle);
		}

		if (pa.getDefaultPermissions() == null) {
			PermissionInfo[] defaultPermissions = null;
			try {
				defaultPermissions = getPermissions(getClass()
					.getResourceAsStream(defaultPermissionResource));
			} catch (IOException e) {
				log.log(LogService.LOG_ERROR,
						Msg.getString("Unable_to_read_default_permission_info_3"), e); //$NON-NLS-1$
			}
			if (defaultPermissions != null) {
				pa.setDefaultPermissions(defaultPermissions);
				log.log(LogService.LOG_INFO,
						Msg.getString("Set_default_permissions_4")); //$NON-NLS-1$
			}
		}

		// Set permissions to new bundles, and keep track of settings
		// that are not used anymore
		String[] locations = pa.getLocations();
		int len = locations == null ? 0 : locations.length;
		Vector unusedPermissions = new Vector(len);
		for (int i = 0; i < len; i += 1) {
			unusedPermissions.addElement(locations[i]);
		}

		bundles = context.getBundles();

		for (int i = 0; i < bundles.length; i += 1) {
			unusedPermissions.removeElement(bundles[i].getLocation());

			if (bundles[i].getBundleId() != 0 && !bundles[i].equals(thisBundle)) {
				setPermissions(bundles[i]);
			}
		}

		len = unusedPermissions.size();
		for (int i = 0; i < len; i += 1) {
			String loc = (String) unusedPermissions.elementAt(i);
			clearPermissions(loc);
		}
	}

	/**
	 * This method reads the permission info from the Bundle, and sets it in the
	 * PermissionAdmin.
	 * 
	 * @param bundle
	 */
	public void setPermissions(Bundle bundle) {
		PermissionAdmin pa;
		PermissionInfo[] pi;

		pa = (PermissionAdmin) tracker.getService();
		if (pa == null) {
			return;
		}

		pi = getPermissions(bundle);
		pa.setPermissions(bundle.getLocation(), pi);
		log.log(LogService.LOG_INFO, Msg.getString("Set_permissions_for_bundle_id___5", bundle.getBundleId() + "")); //$NON-NLS-1$  //$NON-NLS-2$
	}

	/**
	 * This method retrieves the resource with the permission info from the
	 * bundle, and converts the info into an array of PermissionInfo objects.
	 * 
	 * @param bundle
	 *            from which to read the permission info
	 * @return array of PermissionInfo objects
	 */
	public PermissionInfo[] getPermissions(Bundle bundle) {
		URL location;
		PermissionInfo[] pi = null;

		location = bundle.getResource(permissionResource);
		if (location != null) {
			try {
				pi = getPermissions(location.openStream());
			} catch (IOException e) {
				log.log(
						LogService.LOG_ERROR,
						Msg.getString("Unable_to_read_permission_info_for_bundle_id___6", bundle.getBundleId() + ""), e); //$NON-NLS-1$  //$NON-NLS-2$
			}
		}
		return pi;
	}

	/**
	 * This method converts the input stream into permission info objects.
	 * 
	 * @param stream
	 *            which contains the permission info
	 * @return an array of PermissionInfo objects
	 * @throws IOException
	 */
	public PermissionInfo[] getPermissions(InputStream stream)
			throws IOException {
		
		PermissionInfo[] pi = null;

		if (stream != null) {
			Vector aux = new Vector();
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream));

				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					// Ignore empty lines and comments
					if (line.length() != 0 && 
						!line.startsWith("#") && //$NON-NLS-1$
						!line.startsWith("//")) { //$NON-NLS-1$
						try {
							aux.addElement(new PermissionInfo(line));
						} catch (IllegalArgumentException e) {
							log.log(LogService.LOG_WARNING,
									Msg.getString("Permission_incorrectly_encoded___9", line), e); //$NON-NLS-1$
						}
					}
				}
			} finally {
				stream.close();
			}

			int len = aux.size();
			if (len > 0) {
				pi = new PermissionInfo[len];
				aux.copyInto(pi);
			}
		}
		return pi;
	}

	/**
	 * This method clears the permissions of the given location.
	 * 
	 * @param location
	 *            of the bundle
	 */
	public void clearPermissions(String location) {
		PermissionAdmin pa;

		pa = (PermissionAdmin) tracker.getService();
		if (pa == null) {
			return;
		}

		pa.setPermissions(location, null);
		log.log(LogService.LOG_INFO,
				Msg.getString("Cleared_permissions_for_location___10", location)); //$NON-NLS-1$
	}

	/**
	 * Implementation of the BundleListener interface.
	 */
	public void bundleChanged(BundleEvent event) {
		Bundle bundle;

		bundle = event.getBundle();
		if (bundle.getBundleId() == 0) {
			return;
		}

		switch (event.getType()) {
		case BundleEvent.INSTALLED:
		case BundleEvent.UPDATED: {
			setPermissions(bundle);
			break;
		}

		case BundleEvent.UNINSTALLED: {
			clearPermissions(bundle.getLocation());
			break;
		}
		}
	}
}
