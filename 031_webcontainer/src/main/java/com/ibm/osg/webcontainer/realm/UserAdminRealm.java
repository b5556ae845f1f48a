/*
 * Authenticates web users against an OSGi UserAdmin service. When the constructor gets a
 * BundleContext it builds a ServiceTracker, start opens it, and the tracker callbacks keep the
 * userAdmin field pointing at a current service. getPassword and getPrincipal read that field,
 * look the name up as a User and read its "password" credential; getPrincipal also gathers the
 * user's role names into a GenericPrincipal. Until a service is tracked, or when built without a
 * context, both lookups return null.
 */
package com.ibm.osg.webcontainer.realm;

import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/***
 * <b>UserAdminRealm</b>
 * <p>
 * Realm based on UserAdmin service
 * 
 */
public class UserAdminRealm extends RealmBase implements
		ServiceTrackerCustomizer {

	// ------------------------------------------------------- Static Variables

	/***
	 * The fully qualified name of the userAdmin class
	 */
	protected static final String userAdminClazz = "org.osgi.service.useradmin.UserAdmin";

	/***
	 * UserAdminService
	 */
	private ServiceTracker userAdminServiceTracker = null;

	/***
	 * Descriptive information about this Realm implementation.
	 */
	protected static final String info = "com.ibm.osg.webcontainer.realm.UserAdminRealm/1.0";

	/**
	 * Descriptive name of this Realm implementation.
	 */
	protected static final String name = "UserAdminRealm";

	/***
	 * BundleContext
	 */
	private BundleContext bc;

	/***
	 * UserAdmin
	 */
	private UserAdmin userAdmin;

	protected String getName() {
		return (name);
	}

	/***
	 * Return the password associated with the given principal's user name.
	 */
	protected String getPassword(String username) {

		Object result = null;

		if (userAdmin == null) {
			return null;
		}

		// The anonymous action below can only capture a final local, hence this copy of the
		// parameter.
		final String uname = username;

		PrivilegedExceptionAction<Object> pea = new PrivilegedExceptionAction<Object>() {
			public Object run() {
				Role role = userAdmin.getRole(uname);
				if (role instanceof User) {
					return (String) ((User) role).getCredentials().get(
							"password");
				} else
					return null;
			}
		};

		// doPrivileged makes permission checks inside the lookup stop at this realm's protection
		// domain, so the callers further up the stack are not checked.
		try {

			result = AccessController.doPrivileged(pea);

		} catch (PrivilegedActionException e) {
			log("UserAdminRealm.getPrincipal(username)", e);
			return (null);
		}

		return (String) result;

	}

	public UserAdminRealm() {
		this(null);
	}

	/**
	 * With a null context no tracker is created, so start and stop skip it and userAdmin stays
	 * null.
	 */
	public UserAdminRealm(BundleContext bundleContext) {

		bc = bundleContext;

		if (bc != null)
			userAdminServiceTracker = new ServiceTracker(bc, userAdminClazz,
					this);
	}

	/***
	 * Return the Principal associated with the specified username.
	 * 
	 * @param username
	 *            Username of the Principal to look up
	 */
	protected Principal getPrincipal(String username) {

		Object result = null;

		if (userAdmin == null) {
			return null;
		}

		final String uname = username;

		PrivilegedExceptionAction<Object> pea = new PrivilegedExceptionAction<Object>() {
			public Object run() {
				Role role = userAdmin.getRole(uname);
				if (role instanceof User) {
					User user = ((User) role);
					String password = (String) user.getCredentials().get(
							"password");

					// Role names come from the service's Authorization for this user, as reported
					// by UserAdmin, not from the User object itself.
					String[] roles = userAdmin.getAuthorization(user)
							.getRoles();
					ArrayList<String> list = new ArrayList<String>();
					// getRoles() returns null when the user has no roles
					if (roles != null)
						for (int i = 0; i < roles.length; i++)
							list.add(roles[i]);

					return new GenericPrincipal(UserAdminRealm.this, uname,
							password, list);

				} else
					return null;
			}
		};

		try {

			result = AccessController.doPrivileged(pea);

		} catch (PrivilegedActionException e) {
			log("UserAdminRealm.getPrincipal(username)", e);
			return null;
		}

		return (Principal) result;

	}

	public void start() throws LifecycleException {
		// started is inherited from RealmBase and is set by super.start, which runs last here,
		// after the START event and after the tracker is opened.
		if (started) {
			throw new LifecycleException("SMFLogger already stareted");
		}

		lifecycle.fireLifecycleEvent(START_EVENT, null);

		if (userAdminServiceTracker != null) {
			userAdminServiceTracker.open();
		}

		super.start();

	}

	public void stop() throws LifecycleException {

		if (!started) {
			throw new LifecycleException("SMFLogger not stareted");
		}

		lifecycle.fireLifecycleEvent(STOP_EVENT, null);

		// Closing the tracker calls removedService for each tracked service, which is where each
		// one is released.
		if (userAdminServiceTracker != null) {
			userAdminServiceTracker.close();
		}

		super.stop();

	}

	public Object addingService(ServiceReference reference) {
		// Each newly added service replaces the current one, so lookups use the most recently
		// added UserAdmin.
		userAdmin = (UserAdmin) bc.getService(reference);
		return userAdmin;
	}

	public void modifiedService(ServiceReference reference, Object service) {

	}

	public void removedService(ServiceReference reference, Object service) {
		// Lookups move to another tracked service, or return null until another service is added.
		if (service == userAdmin)
			userAdmin = (UserAdmin) userAdminServiceTracker.getService();
		// Balances the getService call made in addingService for this reference.
		bc.ungetService(reference);
	}

}
