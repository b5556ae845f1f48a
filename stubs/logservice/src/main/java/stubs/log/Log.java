/*
 * Stand-in for the log store of an OSGi LogReaderService implementation.
 */
package stubs.log;

import java.util.Enumeration;
import java.util.Vector;

import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;

/**
 * The entries logged so far, newest first, and the listeners that are told of each new one.
 */
public class Log implements LogReaderService {

	private Vector entries = new Vector();

	private Vector listeners = new Vector();

	public void addLogListener(LogListener listener) {
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	public void removeLogListener(LogListener listener) {
		listeners.removeElement(listener);
	}

	/** The entries, newest first. */
	public Enumeration getLog() {
		Object[] all = entries.toArray();
		Vector newestFirst = new Vector(all.length);
		for (int i = all.length - 1; i >= 0; i--)
			newestFirst.addElement(all[i]);
		return newestFirst.elements();
	}

	void add(LogEntry entry) {
		entries.addElement(entry);
		Object[] current = listeners.toArray();
		for (int i = 0; i < current.length; i++) {
			try {
				((LogListener) current[i]).logged(entry);
			} catch (RuntimeException e) {
				// one failing listener does not keep the others from the entry
			}
		}
	}

	void close() {
		listeners.removeAllElements();
	}
}
