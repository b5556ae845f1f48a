package com.ibm.osg.smf;

import java.security.Permission;
import java.util.StringTokenizer;

/**
 * The framework's side of org.osgi.framework.AdminPermission, found through the system property
 * org.osgi.vendor.framework (set to this package by the Framework): each
 * org.osgi.framework.AdminPermission delegates to one. The name is "*" (every bundle), a filter,
 * or "(id=n)" for the bundle it was made for; the actions are a comma list, "*" for all.
 * A permission implies another when its name is "*" or the same, and its actions include the
 * other's.
 */
public class AdminPermission extends Permission {
    protected static final String[] ACTIONS = { "class", "execute", "extensionLifecycle", "lifecycle", "listener", "metadata", "resolve", "resource", "startlevel" };

    /** The actions, one bit each in the order of ACTIONS. */
    protected int mask;

    public AdminPermission(String filter, String actions) {
	super((filter == null) ? "*" : filter);
	if (actions == null || actions.trim().equals("*")) {
	    mask = (1 << ACTIONS.length) - 1;
	    return;
	}
	StringTokenizer st = new StringTokenizer(actions, ",");
	while (st.hasMoreTokens()) {
	    String action = st.nextToken().trim();
	    for (int i = 0; i < ACTIONS.length; i++)
		if (ACTIONS[i].equalsIgnoreCase(action))
		    mask |= 1 << i;
	}
    }

    public AdminPermission(org.osgi.framework.Bundle bundle, String actions) {
	this("(id=" + bundle.getBundleId() + ")", actions);
    }

    public boolean implies(Permission permission) {
	if (!(permission instanceof AdminPermission))
	    return false;
	AdminPermission other = (AdminPermission) permission;
	return (getName().equals("*") || getName().equals(other.getName())) && (mask & other.mask) == other.mask;
    }

    public String getActions() {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < ACTIONS.length; i++) {
	    if ((mask & (1 << i)) != 0) {
		if (sb.length() > 0)
		    sb.append(',');
		sb.append(ACTIONS[i]);
	    }
	}
	return sb.toString();
    }

    public boolean equals(Object o) {
	return (o instanceof AdminPermission) && getName().equals(((AdminPermission) o).getName()) && mask == ((AdminPermission) o).mask;
    }

    public int hashCode() {
	return getName().hashCode() ^ mask;
    }
}
