package com.ibm.osg.weblog;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * A Servlet which is supplied with data from the OSGi LogReaderService. The
 * data is stored in the request attribute ATTR_LOG_DATA. In the absence of a
 * LogReaderService, no log data is stored.
 *
 */
public class Controller extends HttpServlet implements ServiceTrackerCustomizer
{
  /**
   * The name of the ServletRequest attribute where the log data is stored.
   */
  public static final String ATTR_LOG_DATA = "log.data";

  /*package*/
  static String     logreadersvcClass = "org.osgi.service.log.LogReaderService";
  protected ServiceTracker    tracker;
  protected LogReaderService  logreader;

  public Controller()
  {
  }

  /**
   * Handles GET requests the same way as POST requests.
   */
  public void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
  {
    this.doPost( req, resp );
  }

  public void doPost( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
  {
    // if we have a LogReaderService, lets get the list of LogEntries form
    // the service and add this to the request
    LogReaderService reader = logreader;
    if ( reader != null )
    {
      // get data from the log service
      Vector logdata = new Vector ();
      for ( Enumeration logentries = reader.getLog (); logentries.hasMoreElements (); )
      {
        logdata.addElement ( new LogEntryData ((LogEntry) logentries.nextElement ()) );
      }
      ((ServletRequest) req).setAttribute ( ATTR_LOG_DATA, logdata );
    }

    // check if requested page is top.html
    String servletPath = req.getServletPath ();

    RequestDispatcher rd = null;

    if ( servletPath.equals ( "/top" ) )
    {
      rd = ((ServletRequest) req).getRequestDispatcher ( "/" + this.getHTMLLanguageURI (((ServletRequest) req).getLocale ()) + "/top.html" );
    }
    else if ( servletPath.equals ( "/log" ) )
    {
      // let the JSP render it
      rd = ((ServletRequest) req).getRequestDispatcher ( "log.jsp" );
      if ( rd == null )
      {
        this.log ( Msg.getString ("Could_not_find_log.jsp_4") );
        throw new IOException ("log.jsp not found");
      }
    }
    else
    {
      // else return index.html
      rd = ((ServletRequest) req).getRequestDispatcher ( "/" + this.getHTMLLanguageURI (((ServletRequest) req).getLocale ()) + "/index.html" );
    }

    // forward the request
    rd.forward ( req, resp );
	}

  /**
   * Called when this servlet is loaded.
   */
  public void init() throws ServletException
  {
    // get a tracker for the log reader service
    AccessController.doPrivileged ( new PrivilegedAction ()
    {
      public Object run ()
      {
        tracker = new ServiceTracker (WebLogActivator.bc, logreadersvcClass, Controller.this);
        tracker.open ();

        return null;
      }
    } );

  }

  /**
   * Called when this servlet is unloaded.
   */
  public void destroy()
  {
    if ( tracker != null )
    {
      tracker.close ();
      tracker = null;
    }
    super.destroy ();
  }

  /**
   * Called when the Log Reader service is available
   *
   * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
   */
  public Object addingService( ServiceReference ref )
  {
    if ( logreader == null )
    {
      logreader = (LogReaderService) WebLogActivator.bc.getService ( ref );
      return logreader;
    }
    return null;
  }

  /**
   * Nothing to do when the Log Reader service is modified.
   *
   * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference,
   *      java.lang.Object)
   */
  public void modifiedService( ServiceReference reference, Object service )
  {
  }

  /**
   * Called when the Log Reader service becomes unavailable
   *
   * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference,
   *      java.lang.Object)
   */
  public void removedService( ServiceReference reference, Object service )
  {
    logreader = null;
    WebLogActivator.bc.ungetService ( reference );
  }

  private String getHTMLLanguageURI( Locale locale )
  {
    // these sublocales have their own html directories
    String localeString = locale.toString();
    String htmlLangURI = null;

    if ( localeString.equals ( "pt_BR" ) || localeString.equals ( "zh_TW" ) || localeString.equals ( "zh_CN" ) )
    {
      htmlLangURI = localeString;
    }
    else
    {
      htmlLangURI = Locale.getDefault ().getLanguage ();
    }

    return htmlLangURI;
  }
}
