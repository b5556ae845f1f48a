/*
 * Stand-in for the UserAdmin service object of an OSGi UserAdmin implementation.
 */
package stubs.useradmin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.service.useradmin.UserAdminEvent;
import org.osgi.service.useradmin.UserAdminListener;

/**
 * The roles by name, starting with the predefined role user.anyone. Each creation and removal is
 * sent to the registered UserAdminListeners.
 */
public class UserAdminImpl implements UserAdmin {

	private BundleContext bc;

	/** This service's own reference, carried by the events. */
	ServiceReference reference;

	private Hashtable roles = new Hashtable();

	UserAdminImpl(BundleContext bc) {
		this.bc = bc;
		roles.put(Role.USER_ANYONE, new RoleImpl(Role.USER_ANYONE, Role.ROLE));
	}

	public Role createRole(String name, int type) {
		RoleImpl role;
		synchronized (roles) {
			if (roles.get(name) != null)
				return null;
			if (type == Role.USER)
				role = new UserImpl(name, Role.USER);
			else if (type == Role.GROUP)
				role = new GroupImpl(name);
			else
				throw new IllegalArgumentException("role type " + type);
			roles.put(name, role);
		}
		fire(UserAdminEvent.ROLE_CREATED, role);
		return role;
	}

	public boolean removeRole(String name) {
		RoleImpl role;
		synchronized (roles) {
			if (Role.USER_ANYONE.equals(name))
				return false;
			role = (RoleImpl) roles.remove(name);
			if (role == null)
				return false;
			Enumeration e = roles.elements();
			while (e.hasMoreElements()) {
				Object other = e.nextElement();
				if (other instanceof GroupImpl)
					((GroupImpl) other).removeMember(role);
			}
		}
		fire(UserAdminEvent.ROLE_REMOVED, role);
		return true;
	}

	public Role getRole(String name) {
		return name == null ? null : (Role) roles.get(name);
	}

	/**
	 * All roles for a null filter, else those whose properties match it; null when none does.
	 */
	public Role[] getRoles(String filter) throws InvalidSyntaxException {
		Filter f = filter == null ? null : bc.createFilter(filter);
		Vector found = new Vector();
		Enumeration e = roles.elements();
		while (e.hasMoreElements()) {
			Role role = (Role) e.nextElement();
			if (f == null || f.match(role.getProperties()))
				found.addElement(role);
		}
		if (found.size() == 0)
			return null;
		Role[] result = new Role[found.size()];
		found.copyInto(result);
		return result;
	}

	/**
	 * The one user whose property key has the given value; null when there is none or more.
	 */
	public User getUser(String key, String value) {
		User found = null;
		Enumeration e = roles.elements();
		while (e.hasMoreElements()) {
			Object role = e.nextElement();
			if (role instanceof UserImpl && value.equals(((UserImpl) role).getProperties().get(key))) {
				if (found != null)
					return null;
				found = (User) role;
			}
		}
		return found;
	}

	public Authorization getAuthorization(User user) {
		return new AuthorizationImpl(user, this);
	}

	/**
	 * Snapshot of every role, for the authorization.
	 */
	Object[] allRoles() {
		return roles.values().toArray();
	}

	private void fire(int type, Role role) {
		UserAdminEvent event = new UserAdminEvent(reference, type, role);
		ServiceReference[] listeners;
		try {
			listeners = bc.getServiceReferences("org.osgi.service.useradmin.UserAdminListener", null);
		} catch (InvalidSyntaxException e) {
			return;
		}
		if (listeners == null)
			return;
		for (int i = 0; i < listeners.length; i++) {
			UserAdminListener listener = (UserAdminListener) bc.getService(listeners[i]);
			if (listener == null)
				continue;
			try {
				listener.roleChanged(event);
			} catch (RuntimeException e) {
				// one failing listener does not keep the others from the event
			} finally {
				bc.ungetService(listeners[i]);
			}
		}
	}
}
