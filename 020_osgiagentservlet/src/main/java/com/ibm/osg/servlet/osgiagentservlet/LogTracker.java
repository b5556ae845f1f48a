package com.ibm.osg.servlet.osgiagentservlet;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * LogTracker tracks LogServices that are registered by other bundles in the
 * framework. It forwards all log messages to these services. If there is no
 * LogService registered, messages will go to the given output stream.
 */
public class LogTracker extends ServiceTracker implements LogService {
  
  public static final String copyrightString = "\n\nLicensed Materials - Property of IBM\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright IBM Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

  // *****************************************************************************
  // Class data
  // *****************************************************************************
  /** Name of the tracked service class */
  protected static final String clazz = "org.osgi.service.log.LogService";

  /** PrintStream used when no log service available */
  protected PrintStream          out;

  // *****************************************************************************
  // Constructors
  // *****************************************************************************
  /**
   * Constructor
   * 
   * @param context
   *          The BundleContext this LogTracker is running in
   * @param out
   *          PrintStream used in case no log service is available.
   */
  public LogTracker(BundleContext context, PrintStream out) {
    // Passing null for the customizer makes the tracker use its default, which fetches each
    // LogService object as it is tracked.
    super(context, clazz, null);
    this.out = out;
    // Tracking starts here. Without it getServiceReferences stays null and every entry goes to the
    // fallback stream.
    open();
  }

  /**
   * @param level
   *          the log level of the entry
   * @param message
   *          the message of the log entry
   */
  public void log(int level, String message) {
    log(null, level, message, null);
  }

  /**
   * @param level
   *          the log level of the entry
   * @param message
   *          the message of the log entry
   * @param exception
   *          an exception of the log entry
   */
  public void log(int level, String message, Throwable exception) {
    log(null, level, message, exception);
  }

  /**
   * @param sr
   *          the ServiceReference of the service that this log entry is
   *          associated with
   * @param level
   *          the log level of the entry
   * @param message
   *          the message of the log entry
   */
  public void log(ServiceReference sr, int level, String message) {
    log(sr, level, message, null);
  }

  /**
   * Log an entry into the LogServices
   * 
   * @param sr
   *          the ServiceReference of the service that this log entry is
   *          associated with
   * @param level
   *          the log level of the entry
   * @param message
   *          the message of the log entry
   * @param exception
   *          an exception of the log entry
   */
  public synchronized void log(ServiceReference sr, int level, String message, Throwable exception) {
    // This is null, not an empty array, when no LogService is tracked.
    ServiceReference[] services = getServiceReferences();
    if (services != null) {
      LogService service = null;
      // Each entry goes to every tracked LogService, not just the first one.
      for (ServiceReference reference : services) {
        // This can be null if the service was unregistered after the references were read; that
        // reference is skipped.
        service = (LogService) getService(reference);
        if (service != null) {
          // Catching Exception keeps one failing service from stopping delivery to the rest.
          // Errors still propagate.
          try {
            service.log(sr, level, message, exception);
          } catch (Exception ex) {
            // failures of a single log service are ignored
          }
        }
      }
    } else {
      noLogService(level, message, exception, sr);
    }
  }

  /**
   * Writes the entry to the output stream when no log service is available.
   * 
   * @param level
   *          the log level of the entry
   * @param message
   *          the message of the log entry
   * @param exception
   *          an exception of the log entry
   * @param sr
   *          the ServiceReference of the service that this log entry is
   *          associated with
   */
  protected void noLogService(int level, String message, Throwable exception, ServiceReference sr) {
    // With a null stream, entries logged while no LogService is tracked are dropped without
    // output.
    if (out != null) {
      // Locking the stream keeps the prefix, message, reference and stack trace together against
      // other writers that lock the same stream.
      synchronized (out) {
        switch (level) {
        case LOG_DEBUG:
          out.print("Debug: ");
          break;
        case LOG_ERROR:
          out.print("Error: ");
          break;
        case LOG_INFO:
          out.print("Info: ");
          break;
        case LOG_WARNING:
          out.print("Warning: ");
          break;
        default:
          // A level outside the four constants is still printed, e.g. level 7 gives "Unknown Log
          // level[7]: ".
          out.print("Unknown Log level[");
          out.print(level);
          out.print("]: ");
          break;
        } // end-switch

        out.println(message);
        if (sr != null)
          out.println(sr);
        if (exception != null) {
          exception.printStackTrace(out);
        }
      }
    }
  }

} // end-class LogTracker
