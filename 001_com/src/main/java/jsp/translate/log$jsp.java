/*
 * Renders the web log page as an HTML table. _jspService gets a page context and writer from the
 * default JSP factory and writes the head with a localized title. It then reads the Vector that
 * Controller stores under ATTR_LOG_DATA and prints one row per LogEntryData: level, time, message,
 * and service or bundle. Without that attribute it prints a single localized "not available" row.
 * Any Throwable clears buffered output and goes to the page context's exception handling, and the
 * page context is released in every case.
 */
package jsp.translate;

import com.ibm.osg.webapp.jsp.BaseHttpJspPage;
import com.ibm.osg.weblog.Controller;
import com.ibm.osg.weblog.LogEntryData;
import com.ibm.osg.weblog.Msg;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class log$jsp extends BaseHttpJspPage
{
  private static boolean _jspx_inited = false;

  public final void _jspx_init() throws JspException
  {
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;

    try
    {
      // Checked outside and again inside the lock, so once initialization is done later requests
      // skip synchronizing.
      if (!_jspx_inited) {
        synchronized (this) {
          if (!_jspx_inited) {
            _jspx_init();
            _jspx_inited = true;
          }
        }
      }
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html; charset=ISO-8859-1");
      // No error page URL, a session is required, and output is buffered in 8192 characters with
      // autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
			"", true, 8192, true);
      pageContext.getServletContext();
      pageContext.getServletConfig();
      pageContext.getSession();
      out = pageContext.getOut();

      out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n\n<!-- \n .COPYRIGHT:                                                                \n    Licensed Material - Program-Property of IBM                             \n    (C) Copyright IBM Corp. 1999, 2003 - All Rights Reserved                \n-->\n\n<HTML>\n<HEAD>\n");
      out.write("\n\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n\n<META http-equiv=\"Content-Type\" content=\"text/html\">\n<META http-equiv=\"Content-Style-Type\" content=\"text/css\">\n<LINK href=\"theme/Master.css\" rel=\"stylesheet\" type=\"text/css\">\n<TITLE>");
      out.print( Msg.getString("Log_jsp.Web_Log_Example_1") );
      out.write("</TITLE>\n</HEAD>\n<BODY>\n<CENTER>\n<TABLE border=\"1\">\n\t<TBODY>\n\t<!--\n\t  Get the Model from the request attribute and then display the model\n\t  using HTML code.\n\t-->\n");
      // Controller sets this attribute only when it holds a LogReaderService, so null means no log
      // service. An empty Vector still prints the header row, just with no entries.
      Vector logData = (Vector) request.getAttribute( Controller.ATTR_LOG_DATA );
      if ( logData != null ) { 
      out.write("\n\t\t<TR><th>");
      out.print( Msg.getString("Log_jsp.Level_1") );
      out.write("</th><th>");
      out.print( Msg.getString("Log_jsp.Time_1") );
      out.write("</th><th>");
      out.print( Msg.getString("Log_jsp.Message_1") );
      out.write("</th><th>");
      out.print( Msg.getString("Log_jsp.Service_1") );
      out.write('/');
      out.print( Msg.getString("Log_jsp.Bundle_1") );
      out.write("</th></TR>\n");
 
        Enumeration enumeration = logData.elements ();

        while ( enumeration.hasMoreElements () )
        {
          LogEntryData data = (LogEntryData) enumeration.nextElement ();
      out.write("\n\t\t\t\t<TR>\n\t\t\t\t\t<TD>");
      out.print( data.getLevel() );
      out.write("</TD><TD>");
      out.print( data.getTime() );
      out.write("</TD><TD>");
      // getMessage and getServiceBundle already HTML-escape their text and may add pre markup, so
      // they are printed as-is.
      out.print( data.getMessage() );
      out.write("</TD><TD>");
      out.print( data.getServiceBundle() );
      out.write("</TD>\n\t\t\t\t</TR>\n");

        }
      }
      else
      {
        // print that the log is unavailable
      out.write("\n\t\t\t<TR><TD>");
      out.print( Msg.getString("Log_jsp.Log_Service_is_not_available_1") );
      out.write("</TD></TR>\n");

      }
      out.write("\n\t</TBODY>\n</TABLE>\n</CENTER>\n</BODY>\n</HTML>\n");
    
      
    }
    catch( Throwable t )
    {
      // Discards partially written page output before error handling. With a zero buffer there is
      // nothing held to discard.
      if( out != null && out.getBufferSize() != 0 )
        out.clearBuffer();
      if( pageContext != null ) pageContext.handlePageException( t );
      return;
    }
    finally
    {
      // Runs on success and after the early return in catch; a null factory means setup failed
      // before any page context existed.
      if( _jspxFactory != null ) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
