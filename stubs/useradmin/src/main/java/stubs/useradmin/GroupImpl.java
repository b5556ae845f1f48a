/*
 * Stand-in for the Group object of an OSGi UserAdmin implementation.
 */
package stubs.useradmin;

import java.util.Vector;

import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;

/**
 * A user with basic and required member roles.
 */
public class GroupImpl extends UserImpl implements Group {

	private Vector basic = new Vector();

	private Vector required = new Vector();

	GroupImpl(String name) {
		super(name, Role.GROUP);
	}

	public synchronized boolean addMember(Role role) {
		if (role == null || basic.contains(role) || required.contains(role))
			return false;
		basic.addElement(role);
		return true;
	}

	public synchronized boolean addRequiredMember(Role role) {
		if (role == null || basic.contains(role) || required.contains(role))
			return false;
		required.addElement(role);
		return true;
	}

	public synchronized boolean removeMember(Role role) {
		return basic.removeElement(role) | required.removeElement(role);
	}

	/** @return the basic members, or null when there are none */
	public synchronized Role[] getMembers() {
		return toArray(basic);
	}

	/** @return the required members, or null when there are none */
	public synchronized Role[] getRequiredMembers() {
		return toArray(required);
	}

	private static Role[] toArray(Vector members) {
		if (members.size() == 0)
			return null;
		Role[] result = new Role[members.size()];
		members.copyInto(result);
		return result;
	}
}
