package com.ibm.osg.smf;

/**
 * The reference to a registered service. References sort highest service.ranking first, then
 * lowest service.id.
 */
public class ServiceReference implements org.osgi.framework.ServiceReference, Comparable {
    protected ServiceRegistration registration;

    protected ServiceReference(ServiceRegistration registration) {
	this.registration = registration;
    }

    public Object getProperty(String key) {
	return registration.getProperty(key);
    }

    public String[] getPropertyKeys() {
	return registration.getPropertyKeys();
    }

    public org.osgi.framework.Bundle getBundle() {
	return registration.bundle;
    }

    public org.osgi.framework.Bundle[] getUsingBundles() {
	return registration.getUsingBundles();
    }

    /**
     * Every bundle shares the classes of the framework class path and of the exporters, so a
     * bundle that sees the class sees the registrant's.
     */
    public boolean isAssignableTo(org.osgi.framework.Bundle bundle, String className) {
	return true;
    }

    public int compareTo(Object o) {
	ServiceRegistration other = ((ServiceReference) o).registration;
	int ranking = registration.getRanking(), otherRanking = other.getRanking();
	if (ranking != otherRanking)
	    return (ranking > otherRanking) ? -1 : 1;
	return (registration.serviceid < other.serviceid) ? -1 : ((registration.serviceid == other.serviceid) ? 0 : 1);
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();
	String[] clazzes = registration.clazzes;
	sb.append('{');
	for (int i = 0; i < clazzes.length; i++) {
	    if (i > 0)
		sb.append(", ");
	    sb.append(clazzes[i]);
	}
	sb.append("} ").append(Constants.SERVICE_ID).append('=').append(registration.serviceid);
	return sb.toString();
    }
}
