/*
 * Serves the navigation menu of the admin frameset: doGet runs processGet with this code's own
 * privileges, and processGet writes a page of localized links that open in the frame named right.
 * The user admin and log viewer entries become links only when the bundle behind the matching
 * service reference is active; otherwise they appear as plain text. Message strings come from a
 * MessageFormat obtained through Utils for each request.
 */
package com.ibm.osg.smfadmin;

import com.ibm.pvc.msg.MessageFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
* Servlet to display the left frame of the HTML admin frameset.
*/
public class LeftFrame extends HttpServlet
{
	SMFAdminBundle adminBundle;
	
	public LeftFrame(SMFAdminBundle a)
	{
		adminBundle = a;
	}
	
	public void doGet (final HttpServletRequest req,
                       final HttpServletResponse res) 
		throws IOException, ServletException
        {
                res.setContentType("text/html;charset=utf-8");
              
		try {
			try {
				// Runs the page output inside doPrivileged so that permission checks stop at this
				// code rather than at its callers; checked exceptions from processGet come back
				// wrapped in PrivilegedActionException.
				AccessController.doPrivileged(new PrivilegedExceptionAction()
				{
				   public Object run() throws Exception
				   {
					      processGet(req, res);
					      return null;
				   }
				});
			} catch (PrivilegedActionException ex)
			{
				// Unwraps the cause so that the IOException and ServletException branches below
				// can rethrow it unchanged; any other exception is only logged, leaving the
				// response as written so far.
				throw ex.getException();
			}
		} catch(IOException ioe) {
		    throw ioe;
		} catch(ServletException se) {
			throw se;
		} catch(java.lang.Exception e) {
			SMFAdminBundle.logError("Exception in LeftFrame", e);
		}
	}
    
public void processGet(HttpServletRequest req, HttpServletResponse res)
		throws IOException, ServletException
{
	Utils.setHeader(res);
	PrintWriter out = res.getWriter();
	String mi;
	
	
	// message substitution stuff
	MessageFormat mf = Utils.getMessageFormat(req, adminBundle);

	out.print(new StringBuffer().append("<HTML><HEAD><TITLE>")
    .append(mf.getString("MENU"))
    .append("</TITLE></HEAD>").toString());

	out.print("<BODY bgcolor=\"#006699\" text = \"#ffffff\" link=\"#ffffff\" vlink = \"#ffffff\" alink = \"#00ffff\">");

	mi = mf.getString("LF_FRAMEWORK_TITLE");
	out.print(new StringBuffer().append("<H4>").append(mi).append("</H4>").toString());

	mi = mf.getString("LF_MAIN_TITLE");
	out.print(new StringBuffer().append("<P><A href=\"/bundlemain\" target=\"right\">")
    .append(mi)
    .append("</A></P>").toString());

	mi = mf.getString("LF_SERVICES_TITLE");
	
	out.print(new StringBuffer().append("<P><A href=\"/servicemain\" target=\"right\">")
    .append(mi)
    .append("</A></P>").toString());
	
	ServiceReference userAdmRef = SMFAdminBundle.usrAdminRef;
	mi = mf.getString("LF_USERADMIN_TITLE");
	
	// With no reference, or with a bundle that is not active, the title is shown without a link.
	if (userAdmRef != null && userAdmRef.getBundle().getState() == Bundle.ACTIVE)
	{
	    out.print(new StringBuffer().append("<P><A href=\"")
        .append(Utils.constructURI(req, "/useradmin", null))
        .append("\" target=\"right\">")
        .append(mi)
        .append("</A></P>").toString());
	}
	else
	{
		out.print(new StringBuffer().append("<P>")
        .append(mi)
        .append("</P>").toString());
	}

	mi = mf.getString("LF_LOGVIEWER_TITLE");
	
	// Only the first log reader reference in the list is checked; an empty list yields null and
	// the title is shown without a link.
	ServiceReference lrs = ((SMFAdminBundle.logReaderRef.size() > 0) ? (ServiceReference)SMFAdminBundle.logReaderRef.get(0) : null);  // used to query the state of the log reader
	if (lrs != null && lrs.getBundle().getState() == Bundle.ACTIVE){
		out.print(new StringBuffer().append("<P><A href=\"")
        .append(Utils.constructURI(req, "/logview", null))
        .append("\" target=\"right\">")
        .append(mi)
        .append("</A></P>").toString());
	} else {
		out.print(new StringBuffer().append("<P>")
        .append(mi)
        .append("</P>").toString());
	}

	
	out.print("</BODY></HTML>");
}

};
