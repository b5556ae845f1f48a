package com.ibm.osg.weblog;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogService;

/**
 * Wrapper for one LogEntry object giving public access to each field. 
 */
public class LogEntryData {

  // log entry this class is wrapping
  protected LogEntry logentry;
  
  
  /**
   * Wraps the given LogEntry.
   * @param logentry The log entry to wrap.
   */
  public LogEntryData(LogEntry logentry) {
    this.logentry = logentry;
  }
  
  /**
   * Returns the log level of the wrapped LogEntry in human readable form.
   * @return the level
   */
  public String getLevel() {
    int level = this.logentry.getLevel();

    switch(level)
    {
      case LogService.LOG_WARNING:
        return "warning";
      case LogService.LOG_INFO:
        return "info";
      case LogService.LOG_DEBUG:
        return "debug";
      case LogService.LOG_ERROR:
        return "error";
      default:
        return new Integer( level ).toString();
    }
  }
  
  /**
   * Returns the time of the wrapped LogEntry in human readable form.
   * @return the time
   */
  public String getTime() {
    return new Date(this.logentry.getTime()).toString();
  }

  /**
   * Returns the message and exception of the wrapped LogEntry.
   * @return the message and exception
   */
  public String getMessage() {
    StringBuffer sb = new StringBuffer();
    sb.append( escapeHtml( String.valueOf( this.logentry.getMessage() ) ) );
    
    Throwable t = this.logentry.getException();
    if ( t != null )
    {
      
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      PrintWriter pw = new PrintWriter( os );
      printStackTrace( pw, t );
      pw.flush();
      sb.append( os.toString() );
    }
    
    return sb.toString();
  }

  /**
   * Returns a human readable string identifying an OSGi service or the
   * bundle associated with the wrapped LogEntry.
   * 
   * @return the string identifying an OSGi service or the bundle
   */
  public String getServiceBundle() {
    final StringBuffer sb = new StringBuffer();
    
    ServiceReference svcref = this.logentry.getServiceReference(); 
    if ( svcref != null )
    {
      // get the object class (interface names)
      String[] clazzes = (String[]) svcref.getProperty( "objectClass" );
      int size = clazzes.length;
      for( int j = 0; j < size; j++ )
      {
        if ( j > 0 )
          sb.append( ", " );
        sb.append( escapeHtml( String.valueOf( clazzes[j] ) ) );
      }
      sb.append( " [" );
      sb.append( escapeHtml( String.valueOf( svcref.getProperty( "service.id" ) ) ) );
      sb.append( ']' );
    }
    else
    { // no service associated, try bundle
      final Bundle ownerbundle = this.logentry.getBundle();
      if ( ownerbundle != null )
      {
        AccessController.doPrivileged( new PrivilegedAction()
            {
              public Object run()
              {
                sb.append( escapeHtml( String.valueOf( ownerbundle.getLocation() ) ) );
                sb.append( " [" );
                sb.append( ownerbundle.getBundleId() );
                sb.append( ']' );
                return null;
              }
            } );
      }
      else
      {
        sb.append( "&lt;" + Msg.getString("Bundle_unavailable_8") + "&gt;" );
      }
    }
    
    return sb.toString();
  }
  
  // Recursively navigate the exception stack trace behavior 
  // using methods of the Throwable derived classes that start
  // with "get" and return Throwables.
  void printStackTrace( PrintWriter out, Throwable t )
  {
    // print the original (outermost) stack trace
    out.print( "<p><pre>" );
    StringWriter sw = new StringWriter();
    PrintWriter spw = new PrintWriter( sw );
    t.printStackTrace( spw );
    spw.flush();
    out.print( escapeHtml( sw.toString() ) );
    out.print( "</pre>" );
    
    // find inner exceptions
    Method[] methods = t.getClass().getMethods();
    int size = methods.length;
    Class throwable = Throwable.class;
    for ( int i = 0; i < size; i++ )
    {
      Method method = methods[i];
      if ( 
          Modifier.isPublic( method.getModifiers() ) &&
          method.getName().startsWith( "get" ) &&
          throwable.isAssignableFrom( method.getReturnType() ) &&
          method.getParameterTypes().length == 0
         ) 
      {
        Throwable nested = null;
        try
        {
          nested = (Throwable) method.invoke( t, null );
          if ( nested != null && nested != t )
          { // protect against self reference
            out.print( "<p>Nested Exception:" );
            printStackTrace( out, nested );
          }
        }
        catch ( IllegalAccessException e)
        {
          // never happens for public methods
        }
        catch ( InvocationTargetException e )
        {
          // ignore
        }
      }
    }
  }

  // Encodes text so that it is shown literally inside HTML.
  private static String escapeHtml( String s )
  {
    StringBuffer buf = new StringBuffer( s.length() );
    for ( int i = 0; i < s.length(); i++ )
    {
      char c = s.charAt( i );
      switch ( c )
      {
        case '<': buf.append( "&lt;" ); break;
        case '>': buf.append( "&gt;" ); break;
        case '&': buf.append( "&amp;" ); break;
        case '"': buf.append( "&quot;" ); break;
        case '\'': buf.append( "&#39;" ); break;
        default: buf.append( c );
      }
    }
    return buf.toString();
  }
}
