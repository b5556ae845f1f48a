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
import javax.servlet.http.HttpSession;

/**
 * Servlet of the admin frameset: the menu on the left and, in the frame named "right", the
 * bundle that the last action was about (session value BundleID) or the bundle list.
 */
public class SMFAdmin extends HttpServlet
{
	/**
	 * How long the page waits for a start level change that this session asked for, in ms.
	 */
	static final long START_LEVEL_WAIT = 10000;

	SMFAdminBundle adminBundle;

	public SMFAdmin(SMFAdminBundle a)
	{
		adminBundle = a;
	}

	public void doGet(final HttpServletRequest req, final HttpServletResponse res)
		throws IOException, ServletException
	{
		res.setContentType("text/html;charset=utf-8");
		try {
			try {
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
				throw ex.getException();
			}
		} catch(IOException ioe) {
			throw ioe;
		} catch(ServletException se) {
			throw se;
		} catch(java.lang.Exception e) {
			SMFAdminBundle.logError("Exception in SMFAdmin", e);
		}
	}

public void processGet(HttpServletRequest req, HttpServletResponse res)
		throws IOException, ServletException
{
	Utils.setHeader(res);
	HttpSession session = req.getSession();
	MessageFormat mf = Utils.getMessageFormat(req, adminBundle);

	// A start level change asked for by this session: its id leaves fwActiveSL when the
	// framework reports STARTLEVEL_CHANGED, so the bundle list then shows the new states.
	if (session.getValue("activeSL") != null)
	{
		long end = System.currentTimeMillis() + START_LEVEL_WAIT;
		while (SMFAdminBundle.fwActiveSL.contains(session.getId()) && System.currentTimeMillis() < end)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		session.removeValue("activeSL");
	}

	String right = SMFAdminBundle.BUNDLEMAIN_URI;
	Long id = (Long) session.getValue("BundleID");
	session.removeValue("BundleID");
	if (id != null && id.longValue() != -1)
		right = SMFAdminBundle.BUNDLEMAIN_URI + "?bundledetail&bundleid=" + id;

	PrintWriter out = res.getWriter();
	out.print("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Frameset//EN\">");
	out.print(new StringBuffer().append("<HTML lang=\"").append(mf.getLocale().getLanguage())
	.append("\"><HEAD><TITLE>").append(mf.getString("ADMINISTRATION"))
	.append("</TITLE></HEAD>").toString());
	out.print("<FRAMESET cols=\"20%,80%\">");
	out.print(new StringBuffer().append("<FRAME src=\"").append(SMFAdminBundle.LEFTFRAME_URI)
	.append("\" name=\"left\" title=\"").append(mf.getString("MENU")).append("\">").toString());
	out.print(new StringBuffer().append("<FRAME src=\"").append(right)
	.append("\" name=\"right\" title=\"").append(mf.getString("BUNDLES")).append("\">").toString());
	out.print(new StringBuffer().append("<NOFRAMES><BODY><A href=\"").append(right).append("\">")
	.append(mf.getString("LF_MAIN_TITLE")).append("</A></BODY></NOFRAMES>").toString());
	out.print("</FRAMESET></HTML>");
	out.close();
}

}
