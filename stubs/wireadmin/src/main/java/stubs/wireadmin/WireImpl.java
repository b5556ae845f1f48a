/*
 * Stand-in for the Wire object of an OSGi wire admin implementation.
 */
package stubs.wireadmin;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.wireadmin.Consumer;
import org.osgi.service.wireadmin.Producer;
import org.osgi.service.wireadmin.Wire;
import org.osgi.service.wireadmin.WireConstants;

/**
 * A wire between the Producer service and the Consumer service that carry its producer and
 * consumer pids as service.pid. It is connected while both are registered. This stand-in sets
 * no scope.
 */
public class WireImpl implements Wire {

	private BundleContext bc;

	Hashtable properties;

	boolean valid = true;

	private Object lastValue;

	WireImpl(BundleContext bc, Hashtable properties) {
		this.bc = bc;
		this.properties = properties;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isConnected() {
		return valid && find("org.osgi.service.wireadmin.Producer", WireConstants.WIREADMIN_PRODUCER_PID) != null
				&& find("org.osgi.service.wireadmin.Consumer", WireConstants.WIREADMIN_CONSUMER_PID) != null;
	}

	/**
	 * @return the flavors the consumer takes, or null when it names none
	 */
	public Class[] getFlavors() {
		ServiceReference consumer = find("org.osgi.service.wireadmin.Consumer", WireConstants.WIREADMIN_CONSUMER_PID);
		return consumer == null ? null : (Class[]) consumer.getProperty(WireConstants.WIREADMIN_CONSUMER_FLAVORS);
	}

	/**
	 * Hands a value from the producer on to the consumer.
	 */
	public void update(Object value) {
		ServiceReference ref = find("org.osgi.service.wireadmin.Consumer", WireConstants.WIREADMIN_CONSUMER_PID);
		if (!valid || ref == null)
			return;
		lastValue = value;
		Consumer consumer = (Consumer) bc.getService(ref);
		if (consumer != null) {
			try {
				consumer.updated(this, value);
			} finally {
				bc.ungetService(ref);
			}
		}
	}

	/**
	 * Asks the producer for its current value.
	 */
	public Object poll() {
		ServiceReference ref = find("org.osgi.service.wireadmin.Producer", WireConstants.WIREADMIN_PRODUCER_PID);
		if (!valid || ref == null)
			return null;
		Producer producer = (Producer) bc.getService(ref);
		if (producer != null) {
			try {
				lastValue = producer.polled(this);
			} finally {
				bc.ungetService(ref);
			}
		}
		return lastValue;
	}

	public Object getLastValue() {
		return lastValue;
	}

	public Dictionary getProperties() {
		return (Hashtable) properties.clone();
	}

	public String[] getScope() {
		return null;
	}

	public boolean hasScope(String name) {
		return false;
	}

	/**
	 * @return the first service of the class whose service.pid is the wire property's value
	 */
	private ServiceReference find(String clazz, String pidKey) {
		try {
			ServiceReference[] refs = bc.getServiceReferences(clazz,
					"(" + Constants.SERVICE_PID + "=" + properties.get(pidKey) + ")");
			return refs == null ? null : refs[0];
		} catch (InvalidSyntaxException e) {
			return null;
		}
	}
}
