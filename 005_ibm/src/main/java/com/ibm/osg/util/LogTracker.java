package com.ibm.osg.util;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
    This class is a simple skeleton class for tracking the OSGi 
    Framework log.
*/
public class LogTracker extends ServiceTracker implements LogService {
  // Implements:
  // * the org.osgi.util.tracker.ServiceTrackerCustomizer interface.
  // * the org.osgi.service.log.LogService interface.
  // * Extends:
  // * the org.osgi.util.tracker.ServiceTracker class.
 
  /** The name of the LogService class */
  protected static final String clazz = "org.osgi.service.log.LogService";
    
  /** Where to print the log messages of no service was available. */
  protected PrintStream out;
    
  /** The constructor.
      If out is null, this will not print messages if no other service is 
      installed to handle the messages.
      @param bc The BundleContext
      @param out The PrintStream where to printout messages if no service was
      available. 
  */
  public LogTracker(BundleContext bc, PrintStream out) {
    super(bc, clazz, null);
    this.out = out;
  open();
  }
  /**.  
     The log notifies all listeners with the given information.
     @param msg The message to place in the log.
  */
  public void log(String msg) { log(null,LOG_DEBUG,msg,null); }
  /**.
     The log notifies all listeners with the given information.
     @param level The debug level.
     @param msg The message to place in the log.
  */
  public void log(int level, String msg) { log(null,level,msg,null); }
  /**
     The log notifies all listeners with the given information.
     @param level The debug level.
     @param msg The message to place in the log.
     @param thrown The Throwable, or Exception to place in the log.
  */
  public void log(int level, String msg, Throwable thrown) { 
    log(null,level,msg,thrown); 
  }
  /**
     The log notifies all listeners with the given information.
     This can use null for the service's id.
     @param sr The service's reference.
     @param level The debug level.
     @param msg The message to place in the log.
  */
  public void log(ServiceReference sr, int level, String msg) {
    log(sr,level,msg,null);
  }

  /**
     The log notifies all listeners with the given information.
     This can use null for the service's id.
     @param sr The service's reference.
     @param level The debug level.
     @param msg The message to place in the log.
     @param thrown The Throwable, or Exception to place in the log.
  */
  public synchronized void log(ServiceReference sr, 
                               int level, 
                               String msg, 
                               Throwable thrown) {
    ServiceReference[] srl = getServiceReferences();
    if (srl != null) {
      for (int i = 0; i < srl.length; i++) {
        LogService s = (LogService) getService(srl[i]);
        if (s != null) {
          try {
            s.log(sr,level,msg,thrown);
          } 
          catch (Exception e) {
            // Since we are not able to log this exception, 
            // yet another reason not to implement a log in a subsystem
          }
        }
      }
    }
    else  {
      noLogService(level,msg,thrown,sr);
    }
  }

  /** Called if no services handles this kind of service.
      The default implementation will print this out to the PrintStream
      given to the constructor.
      @param level The debug level.
      @param text The message text.
      @param thrown The optional Exception.
      @param id The optional service reference.
  */
  protected void noLogService(int level, 
                              String text, 
                              Throwable thrown, 
                              ServiceReference id) {
    if (out != null) synchronized(out) {
      switch(level) {
        case LOG_ERROR:   out.print("Error: ");          break;
        case LOG_WARNING: out.print("Warning: ");        break;
        case LOG_INFO:    out.print("Info: ");           break;
        case LOG_DEBUG:   out.print("Debug: ");          break;
        default:          out.print("Unknown Log level["); 
                          out.print(level); 
                          out.print("]: ");
      }
      out.println(text);
      if (id != null) out.println(id);
      if (thrown != null) thrown.printStackTrace(out);
    }
  }
}
