/*
 * Stand-in for the Role object of an OSGi UserAdmin implementation.
 */
package stubs.useradmin;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.useradmin.Role;

/**
 * A named role of one type with its properties.
 */
public class RoleImpl implements Role {

	private String name;

	private int type;

	private Hashtable properties = new Hashtable();

	RoleImpl(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public Dictionary getProperties() {
		return properties;
	}
}
