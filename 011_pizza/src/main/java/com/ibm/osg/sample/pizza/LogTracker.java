package com.ibm.osg.sample.pizza;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This is a simple wrapper for a <em>LogService</em> tracker.
 * If no LogService is found, then we will
 * format the log message and print it out to the specified printstream.
 *
 */
public class LogTracker extends ServiceTracker implements LogService {

    /**
     * LogService class name.
     */
    protected final static String clazz = "org.osgi.service.log.LogService";

    /**
     * Printstream to use when LogService not found.
     */
    protected PrintStream out;

    /**
     * Construct a new LogTracker.
     *
     * @param context BundleContext for this Bundle.
     * @param out The printstream to use when no LogService is found.
     */
    public LogTracker(BundleContext context, PrintStream out) {
        // With a null customizer the tracker keeps the raw LogService objects that are cast below.
        super(context, clazz, null);
        this.out = out;
        // open() runs in the constructor, so the tracker already follows LogService registrations
        // when the first log call arrives.
        open();
    }

    /**
     * Log a message.
     *
     * @param level The log level of the message.
     * @param message The message to be logged.
     */
    public void log(int level, String message) {
        // The shorter overloads pass null for the reference and the throwable.
        log(null, level, message, null);
    }

    /**
     * Log a message.
     *
     * @param level The log level of the message.
     * @param message The message to be logged.
     * @param throwable An exception to be logged.
     */
    public void log(int level, String message, Throwable throwable) {
        log(null, level, message, throwable);
    }

    /**
     * Log a message.
     *
     * @param sr A ServiceReference object from which to add to the log entry.
     * @param level The log level of the message.
     * @param message the message to be logged.
     */
    public void log(ServiceReference sr, int level, String message) {
        log(sr, level, message, null);
    }

    /**
     * Log a message.
     *
     * @param sr A ServiceReference object from which to add to the log entry.
     * @param level The log level of the message.
     * @param message The message to be logged.
     * @param throwable An exception to be logged.
     */
    public synchronized void log(ServiceReference sr, int level, String message, Throwable throwable) {
        ServiceReference[] srs = getServiceReferences();
        // getServiceReferences returns null when no LogService is tracked, and only then is the
        // message printed to the stream.
        if (srs != null) {
            for (int i = 0; i < srs.length; ++i) {
                LogService ls = (LogService) getService(srs[i]);
                if (ls != null) {
                    try {
                        ls.log(sr, level, message, throwable);
                    } catch (Exception e) {
                        ;
                    }
                }
            }
        } else {
            noLogService(level, message, throwable, sr);
        }
    }

    /**
     * Print out a log message to the specified printstream.
     *
     * @param level The log level of the message.
     * @param message The message to be logged.
     * @param throwable An exception to be logged.
     * @param sr A ServiceReference object from which to add to the log entry.
     */
    protected void noLogService(int level, String message, Throwable throwable, ServiceReference sr) {
        // With a null stream the message is dropped when no LogService is present.
        if (out != null) {

            Msg catalog = new Msg();
            // Locking the stream keeps the level prefix, message, reference and stack trace of one
            // entry together when other threads print to the same stream.
            synchronized (out) {
                switch (level) {
                    case LogService.LOG_DEBUG:
                        out.print("Debug: ");
                        break;
                    case LogService.LOG_INFO:
                        out.print(catalog.getString("Info___3"));
                        break;
                    case LogService.LOG_WARNING:
                        out.print(catalog.getString("Warning___4"));
                        break;
                    case LogService.LOG_ERROR:
                        out.print(catalog.getString("Error___5"));
                        break;
                    default:
                        // An unlisted level is shown with its number, e.g. level 7 prints "[" +
                        // the catalog text filled with 7 + "]: ".
                        out.print("[");
                        out.print(catalog.getString("Unknown_Log_level[_6", level));
                        out.print("]: ");
                        break;
                }

                out.println(message);
                if (sr != null) {
                    out.println(sr);
                }
                if (throwable != null) {
                    throwable.printStackTrace(out);
                }
            }
        }
    }
}
