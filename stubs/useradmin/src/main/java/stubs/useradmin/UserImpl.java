/*
 * Stand-in for the User object of an OSGi UserAdmin implementation.
 */
package stubs.useradmin;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.useradmin.User;

/**
 * A role with credentials.
 */
public class UserImpl extends RoleImpl implements User {

	private Hashtable credentials = new Hashtable();

	UserImpl(String name, int type) {
		super(name, type);
	}

	public Dictionary getCredentials() {
		return credentials;
	}

	/**
	 * A String and a byte[] credential match when their bytes are the same.
	 */
	public boolean hasCredential(String key, Object value) {
		Object stored = credentials.get(key);
		if (stored == null || value == null)
			return false;
		return java.util.Arrays.equals(bytes(stored), bytes(value));
	}

	private static byte[] bytes(Object value) {
		if (value instanceof byte[])
			return (byte[]) value;
		try {
			return value.toString().getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return value.toString().getBytes();
		}
	}
}
