package com.ibm.osg.sample.simplepermissionpolicy;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * 
 * The LogTracker is responsible of logging information. It uses a service
 * tracker on LogService.
 */
public class LogTracker extends ServiceTracker implements LogService {
	/**
	 * classname of objects whose services we dispatch to.
	 */
	protected static final String clazz = "org.osgi.service.log.LogService"; //$NON-NLS-1$

	/**
	 * PrintStream to use in case of no log service.
	 */
	protected PrintStream out;

	/**
	 * Constructs a LogTracker for a given BundleContext and a fall back
	 * PrintStream in case no Log Service is present.
	 * 
	 * @param context
	 *            the given BundleContext
	 * @param out
	 *            the fall back PrintStream
	 */
	public LogTracker(BundleContext context, PrintStream out) {
		super(context, clazz, null);
		this.out = out;
		open();
	}

	/**
	 * @see org.osgi.service.log.LogService#log(int,java.lang.String)
	 */
	public void log(int level, String message) {
		log((ServiceReference) null, level, message, null);
	}

	/**
	 * @see org.osgi.service.log.LogService#log(int,java.lang.String,
	 *      java.lang.Throwable)
	 */
	public void log(int level, String message, Throwable exception) {
		log((ServiceReference) null, level, message, exception);
	}

	/**
	 * @see org.osgi.service.log.LogService#log(org.osgi.framework.ServiceReference,
	 *      int,java.lang.String)
	 */
	public void log(ServiceReference sr, int level, String message) {
		log(sr, level, message, null);
	}

	/**
	 * @see LogService#log(ServiceReference,int,String,Throwable)
	 */
	public synchronized void log(ServiceReference sr, int level, String message,
			Throwable exception) {
		ServiceReference[] srs;
		LogService log;

		srs = getServiceReferences();
		if (srs != null) {
			for (int i = 0; i < srs.length; i++) {
				log = (LogService) getService(srs[i]);
				if (log != null) {
					try {
						log.log(sr, level, message, exception);
					} catch (Exception e) {
						// ignore
					}
				}
			}
		} else {
			noLogService(level, message, exception, sr);
		}
	}

	/**
	 * This method is used whenever no Log Service is present. it formats the
	 * message and prints it using the PrintStream that has been passed to the
	 * constructor.
	 * 
	 * @param level
	 * @param message
	 * @param exception
	 * @param sr
	 */
	protected void noLogService(int level, String message, Throwable exception,
			ServiceReference sr) {
		if (out != null) {
			synchronized (out) {
				switch (level) {
				case LOG_ERROR: {
					out.print(Msg.getString("Error___5")); //$NON-NLS-1$
					break;
				}
				case LOG_WARNING: {
					out.print(Msg.getString("Warning___4")); //$NON-NLS-1$
					break;
				}
				case LOG_INFO: {
					out.print(Msg.getString("Info___3")); //$NON-NLS-1$
					break;
				}
				case LOG_DEBUG: {
					out.print("Debug: "); //$NON-NLS-1$
					break;
				}
				default: {
					out.print("["); //$NON-NLS-1$
					out.print(Msg.getString("Unknown_Log_level[_6", level)); //$NON-NLS-1$
					out.print("]: "); //$NON-NLS-1$
					break;
				}
				}

				out.println(message);

				if (sr != null) {
					out.println(sr);
				}

				if (exception != null) {
					exception.printStackTrace(out);
				}
			}
		}
	}
}
