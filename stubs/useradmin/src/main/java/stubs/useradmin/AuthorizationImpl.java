/*
 * Stand-in for the Authorization object of an OSGi UserAdmin implementation.
 */
package stubs.useradmin;

import java.util.Vector;

import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;

/**
 * The roles one user has: the user itself, user.anyone, and each group whose required members
 * all and whose basic members at least one the user has.
 */
public class AuthorizationImpl implements Authorization {

	private User user;

	private UserAdminImpl userAdmin;

	AuthorizationImpl(User user, UserAdminImpl userAdmin) {
		this.user = user;
		this.userAdmin = userAdmin;
	}

	public String getName() {
		return user == null ? null : user.getName();
	}

	public boolean hasRole(String name) {
		Role role = userAdmin.getRole(name);
		return role != null && implies(role, new Vector());
	}

	/**
	 * @return the names of the roles this user has, user.anyone left out; null when none
	 */
	public String[] getRoles() {
		Object[] roles = userAdmin.allRoles();
		Vector names = new Vector();
		for (int i = 0; i < roles.length; i++) {
			Role role = (Role) roles[i];
			if (!Role.USER_ANYONE.equals(role.getName()) && implies(role, new Vector()))
				names.addElement(role.getName());
		}
		if (names.size() == 0)
			return null;
		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}

	/**
	 * @param visiting the groups being checked further up, so that a group that holds itself
	 *        through others ends the walk
	 */
	private boolean implies(Role role, Vector visiting) {
		if (Role.USER_ANYONE.equals(role.getName()))
			return true;
		if (user != null && user.getName().equals(role.getName()))
			return true;
		if (!(role instanceof Group) || visiting.contains(role))
			return false;
		visiting.addElement(role);
		try {
			Group group = (Group) role;
			Role[] required = group.getRequiredMembers();
			if (required != null) {
				for (int i = 0; i < required.length; i++) {
					if (!implies(required[i], visiting))
						return false;
				}
			}
			Role[] basic = group.getMembers();
			if (basic != null) {
				for (int i = 0; i < basic.length; i++) {
					if (implies(basic[i], visiting))
						return true;
				}
			}
			return false;
		} finally {
			visiting.removeElement(role);
		}
	}
}
