/*
 * Announces the bundle's start and stop with its name plus a localized greeting or farewell. The
 * text goes to the OSGi log service when one is registered, and otherwise to the console. The
 * context saved in start is what log and getBundleName read, and stop clears it only after its own
 * message is out.
 */
package com.ibm.osg.sample.simple;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class SimpleBundleActivator implements BundleActivator {

    private BundleContext bc;
    
    // log service class is resolved lazily by name
    static final String logServiceName = 
      (SimpleBundleActivator.logServiceClass == null ? (SimpleBundleActivator.logServiceClass = classForName("org.osgi.service.log.LogService")) : SimpleBundleActivator.logServiceClass).getName();
    /**
     * Set as a side effect of initializing logServiceName; it has no initializer of its own, so
     * that stored value is kept.
     */
    static Class logServiceClass;


    public void start(BundleContext bc) throws Exception {

        this.bc = bc;
        String msg = getBundleName() + Msg.getString("__Hi_1");
        // Console output is the fallback when no log service took the message.
        if ( ! log(LogService.LOG_INFO, msg, null) ) {
            print( LogService.LOG_INFO, msg, null );
        }

    }

    public void stop(BundleContext bc) throws Exception {

        String msg = getBundleName() + Msg.getString("__Bye_2");
        if ( ! log(LogService.LOG_INFO, msg, null) ) {
            print( LogService.LOG_INFO, msg, null );
        }
        this.bc = null;

    }

    protected boolean log(int severityLevel, 
			  String message, 
			  Throwable throwable) {

        // The service is looked up on every call, and the finally block releases it even if
        // logging throws.
        ServiceReference sr = bc.getServiceReference(logServiceName);
        if (sr != null) {
            LogService logService = (LogService) bc.getService(sr);
            if (logService != null) {
	        try {
                    logService.log(severityLevel, message, throwable); 
                    return true;
		} finally {
		    bc.ungetService(sr);
                }
            }
        }
        return false;
    }
    
    protected void print(int severityLevel, 
			 String message, 
			 Throwable throwable) {

      // Levels other than error, warning and info print no message, but a throwable is still
      // traced.
      switch(severityLevel) {
      case LogService.LOG_ERROR:
        System.err.println(Msg.getString("Error___3")+message);
        break;
      case LogService.LOG_WARNING:
        System.out.println(Msg.getString("Warning___4")+message);
        break;
      case LogService.LOG_INFO:
        System.out.println(message);
        break;
      }
      
      if (throwable != null) {
        throwable.printStackTrace(System.err);
      }
    }

    public String getBundleName(){
        try {
            // A null context, an invalid bundle or a denied header read yields null, which callers
            // concatenate as the text null.
            return (String)bc.getBundle().getHeaders().get(Constants.BUNDLE_NAME);
	} catch (NullPointerException npe) {
	    // ignore and return null
        } catch (IllegalStateException ise) {
	    // ignore and return null
        } catch (SecurityException ise) {
	    // ignore and return null
        }
        return null;
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // Rethrown as an Error so the static initializer can fail without a checked exception.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
