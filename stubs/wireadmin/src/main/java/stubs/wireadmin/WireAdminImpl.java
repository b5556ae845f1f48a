/*
 * Stand-in for the WireAdmin service object of an OSGi wire admin implementation.
 */
package stubs.wireadmin;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.wireadmin.Wire;
import org.osgi.service.wireadmin.WireAdmin;
import org.osgi.service.wireadmin.WireConstants;

/**
 * The wires created so far, each between a producer pid and a consumer pid.
 */
public class WireAdminImpl implements WireAdmin {

	private BundleContext bc;

	private Vector wires = new Vector();

	private long count;

	WireAdminImpl(BundleContext bc) {
		this.bc = bc;
	}

	public synchronized Wire createWire(String producerPid, String consumerPid, Dictionary properties) {
		Hashtable copy = copy(properties);
		copy.put(WireConstants.WIREADMIN_PID, "wire." + System.currentTimeMillis() + "-" + (count++));
		copy.put(WireConstants.WIREADMIN_PRODUCER_PID, producerPid);
		copy.put(WireConstants.WIREADMIN_CONSUMER_PID, consumerPid);
		WireImpl wire = new WireImpl(bc, copy);
		wires.addElement(wire);
		return wire;
	}

	public synchronized void deleteWire(Wire wire) {
		if (wires.removeElement(wire))
			((WireImpl) wire).valid = false;
	}

	/**
	 * Keeps the wire's own pid, producer pid and consumer pid.
	 */
	public synchronized void updateWire(Wire wire, Dictionary properties) {
		if (!wires.contains(wire))
			return;
		WireImpl w = (WireImpl) wire;
		Hashtable copy = copy(properties);
		copy.put(WireConstants.WIREADMIN_PID, w.properties.get(WireConstants.WIREADMIN_PID));
		copy.put(WireConstants.WIREADMIN_PRODUCER_PID, w.properties.get(WireConstants.WIREADMIN_PRODUCER_PID));
		copy.put(WireConstants.WIREADMIN_CONSUMER_PID, w.properties.get(WireConstants.WIREADMIN_CONSUMER_PID));
		w.properties = copy;
	}

	/**
	 * @return every wire for a null filter, else those whose properties match it; null when none
	 */
	public Wire[] getWires(String filter) throws InvalidSyntaxException {
		Filter f = filter == null ? null : bc.createFilter(filter);
		Object[] all = wires.toArray();
		Vector found = new Vector();
		for (int i = 0; i < all.length; i++) {
			if (f == null || f.match(((WireImpl) all[i]).properties))
				found.addElement(all[i]);
		}
		if (found.size() == 0)
			return null;
		Wire[] result = new Wire[found.size()];
		found.copyInto(result);
		return result;
	}

	private static Hashtable copy(Dictionary properties) {
		Hashtable copy = new Hashtable();
		if (properties != null) {
			Enumeration keys = properties.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				copy.put(key, properties.get(key));
			}
		}
		return copy;
	}
}
