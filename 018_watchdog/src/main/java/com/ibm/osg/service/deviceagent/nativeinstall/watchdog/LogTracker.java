/*
 * Forwards log calls to every tracked LogService and prints to a given stream when none is
 * tracked. The constructor opens the tracker immediately, and the shorter log overloads all pass
 * to the four-argument method, which does the dispatch.
 */
package com.ibm.osg.service.deviceagent.nativeinstall.watchdog;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

public class LogTracker extends ServiceTracker implements LogService
{

    /**
     * Class name used as the tracker's filter.
     */
    protected static final String clazz = "org.osgi.service.log.LogService";

    protected PrintStream out;

    public LogTracker(BundleContext ctx, PrintStream out)
    {
        super(ctx, clazz, null);
        this.out = out;
        open();
    }

    public void log(String message)
    {
        log(null, LogService.LOG_DEBUG, message, null);
    }

    public void log(int level, String message)
    {
        log(null, level, message, null);
    }

    public void log(int level, String message, Throwable exception)
    {
        log(null, level, message, exception);
    }

    public void log(ServiceReference sr, int level, String message)
    {
        log(sr, level, message, null);
    }

    /**
     * Sends the entry to each tracked log service; a service that throws is skipped.
     * getServiceReferences returns null when nothing is tracked, and only then is the stream
     * fallback used.
     */
    synchronized public void log(ServiceReference sr, int level,
            String message, Throwable exception)
    {

        ServiceReference[] refs = getServiceReferences();
        if (refs != null)
        {
            for (int i = 0; i < refs.length; i++)
            {
                LogService logger = (LogService) getService(refs[i]);
                if (logger != null)
                    try
                    {
                        logger.log(sr, level, message, exception);
                    } catch (Exception e)
                    {
                        // Skip log services which throw exceptions
                    }
            }
        } else
            noLogService(level, message, exception, sr);
    }

    /**
     * Prints a level prefix such as "Error: " followed by the message, then the service reference
     * and stack trace when present. Level 7, for example, prints "Unknown Log level[7]: ". Nothing
     * is printed when out is null, and locking out keeps the lines of concurrent calls together.
     */
    protected void noLogService(int level, String message, Throwable exception,
            ServiceReference sr)
    {
        if (out == null)
            return;
        synchronized (out)
        {
            switch (level)
            {
            case LogService.LOG_ERROR:
                out.print("Error: ");
                break;
            case LogService.LOG_WARNING:
                out.print("Warning: ");
                break;
            case LogService.LOG_INFO:
                out.print("Info: ");
                break;
            case LogService.LOG_DEBUG:
                out.print("Debug: ");
                break;
            default:
                out.print("Unknown Log level[");
                out.print(level);
                out.print("]: ");
                break;
            }
            out.println(message);
            if (sr != null)
                out.println(sr);
            if (exception != null)
                exception.printStackTrace(out);
        }
    }
}
