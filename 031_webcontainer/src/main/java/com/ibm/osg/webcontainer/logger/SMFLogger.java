package com.ibm.osg.webcontainer.logger;

import com.ibm.osg.util.LogTracker;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.logger.LoggerBase;
import org.apache.catalina.util.LifecycleSupport;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

/***
 * <b>SMFLogger</b>
 * <p>
 * Logger that forwards messages to the OSGi log service.
 * </p>
 */
public final class SMFLogger extends LoggerBase implements Lifecycle {
	// ----------------------------------------------------- Instance Variables
	/***
	 * Descriptive information about this Logger implementation.
	 */
	protected static final String info = "com.ibm.osg.webcontainer.logger.SMFLogger/1.0";

	/***
	 * Lifecycle event support.
	 */
	protected LifecycleSupport lifecycle = new LifecycleSupport(this);

	/***
	 * The started flag.
	 */
	private Boolean started = Boolean.FALSE;

	/***
	 * BundleContext
	 */
	private BundleContext bc;

	/***
	 * Internal logservice
	 */
	private LogService logService;

	// ----------------------------------------------------------- Constructors
	public SMFLogger() {
		this(null);
	}

	public SMFLogger(BundleContext bundleContext) {
		bc = bundleContext;
	}

	// --------------------------------------------------------- Public Methods
	/***
	 * Write a message to the log service.
	 * 
	 * @param message
	 *            Message to be written.
	 */
	public void log(String message) {

		// Messages are dropped while no tracker exists, that is before start() and after stop().
		if (logService != null) {
			logService.log(LogService.LOG_INFO, message);
		}
	}

	/***
	 * Add a lifecycle event listener to this component.
	 * 
	 * @param listener
	 *            The listener to add
	 */
	public void addLifecycleListener(LifecycleListener listener) {
		lifecycle.addLifecycleListener(listener);
	}

	/***
	 * Remove a lifecycle event listener from this component.
	 * 
	 * @param listener
	 *            The listener to remove
	 */
	public void removeLifecycleListener(LifecycleListener listener) {
		lifecycle.removeLifecycleListener(listener);
	}

	public void start() throws LifecycleException {
		synchronized (started) {

			// Calling start() twice without a stop() in between throws, as does stop() without a
			// prior start().
			if (started.booleanValue()) {
				throw new LifecycleException("SMFLogger already stareted");
			}

			// Listeners receive START_EVENT before the tracker is created, so anything they log
			// during the event is dropped.
			lifecycle.fireLifecycleEvent(START_EVENT, null);

			// bc is null when the no-argument constructor was used and is passed to LogTracker as
			// is.
			logService = new LogTracker(bc, System.out);

			started = Boolean.TRUE;
		}
	}

	public void stop() throws LifecycleException {
		synchronized (started) {
			if (!started.booleanValue()) {
				throw new LifecycleException("SMFLogger not stareted");
			}

			lifecycle.fireLifecycleEvent(STOP_EVENT, null);

			// log() discards messages from here until the next start().
			logService = null;

			started = Boolean.FALSE;
		}
	}

}
