/*
 * Stand-in for the LogEntry of an OSGi log implementation.
 */
package stubs.log;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;

/**
 * One logged message with its level, time, exception, bundle and service reference.
 */
public class Entry implements LogEntry {

	private Bundle bundle;

	private ServiceReference reference;

	private int level;

	private String message;

	private Throwable exception;

	private long time;

	Entry(Bundle bundle, ServiceReference reference, int level, String message, Throwable exception) {
		this.bundle = bundle;
		this.reference = reference;
		this.level = level;
		this.message = message;
		this.exception = exception;
		time = System.currentTimeMillis();
	}

	public Bundle getBundle() {
		return bundle;
	}

	public ServiceReference getServiceReference() {
		return reference;
	}

	public int getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getException() {
		return exception;
	}

	public long getTime() {
		return time;
	}
}
