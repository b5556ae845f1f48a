/*
 * Returns one system property, or the given default, from run, for use in a privileged action.
 */
package com.ibm.osg.security.action;

import java.security.PrivilegedAction;

/**
 * Reads a system property, for use with AccessController.doPrivileged.
 */
public class GetProperty implements PrivilegedAction {
	protected String key;

	protected String defaultValue;

	public GetProperty(String key) {
		// With no default, run returns null when the property is unset.
		this(key, null);
	}

	public GetProperty(String key, String defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	public Object run() {
		return System.getProperty(key, defaultValue);
	}
}
