/*
 * Stand-in for the LogService object an OSGi log implementation hands to each bundle.
 */
package stubs.log;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * The LogService of one bundle: each call adds an entry with that bundle to the log.
 */
public class BundleLog implements LogService {

	private Bundle bundle;

	private Log log;

	BundleLog(Bundle bundle, Log log) {
		this.bundle = bundle;
		this.log = log;
	}

	public void log(int level, String message) {
		log(null, level, message, null);
	}

	public void log(int level, String message, Throwable exception) {
		log(null, level, message, exception);
	}

	public void log(ServiceReference sr, int level, String message) {
		log(sr, level, message, null);
	}

	public void log(ServiceReference sr, int level, String message, Throwable exception) {
		log.add(new Entry(bundle, sr, level, message, exception));
	}
}
