/*
 * Renders an HTML page with one table row for each wire the wire admin service reports, using the
 * wire admin service and bundle context held by the stored admin bundle. doGet runs processGet
 * inside a privileged action and sorts out what escapes from it. processGet writes the page
 * header, then looks up each wire's producer and consumer services by their service.pid through an
 * LDAP filter. It adds a connection icon and a nested table of the wire's properties, sorted by
 * key. Text that comes from services or wire properties passes through escapeHtml before it is
 * written into the page.
 */
package com.ibm.osg.smfadmin;

import com.ibm.pvc.msg.MessageFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.wireadmin.Wire;
import org.osgi.service.wireadmin.WireConstants;

/**
 *  This class deals with displaying the wires connected
 *  in the framework.
 */
public class WireAdmn extends HttpServlet{
	
	/**
	 *  The smfadmin bundle that uses this package.
	 */
	SMFAdminBundle bundle;

	/**
	 *  WireAdmn constructor.
	 *  Stores the admin bundle.
	 *  @param	b	The bundle that is using this package.
	 */
	WireAdmn(SMFAdminBundle b) {
		this.bundle = b;
	}

	/**
	 *  Handles the HTTP requests.
	 *  @param	req	The HTTP request
	 *  @param	res	The HTTP response
	 */
	public void doGet(final HttpServletRequest req, final HttpServletResponse res) 
		throws IOException, ServletException {

		res.setContentType ("text/html;charset=utf-8");
		try {
			try {
				// doPrivileged means permission checks made inside processGet stop at this class's
				// protection domain instead of also checking the servlet container's callers.
				AccessController.doPrivileged(new PrivilegedExceptionAction(){
					public Object run() throws Exception {
						processGet(req, res);
						return null;
					}
				});
			} catch (PrivilegedActionException e) {
				// Checked exceptions thrown from run arrive wrapped in PrivilegedActionException;
				// rethrowing the cause lets the outer catches sort IOException and
				// ServletException from the rest.
				Exception ex = e.getException(); 
				throw ex;
			}
		} catch (java.io.IOException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (Exception e) {
			// Any other exception is logged and swallowed, so the client receives only whatever
			// part of the page was already written.
			SMFAdminBundle.logError("Exception in WireAdmin page",e);
		}
	}

	/**
	 *  Escapes the characters that have a meaning in an LDAP filter value.
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// The backslash is escaped too, so a value that already holds one is not read as an
			// escape sequence; "a*(b)" becomes "a\*\(b\)".
			if (c == '\\' || c == '*' || c == '(' || c == ')') {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

	/**
	 *  Encodes the characters that have a meaning in HTML text.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		// Covers the five characters that matter in text and in quoted attributes; "a<b" becomes
		// "a&lt;b".
		StringBuffer escaped = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '&': escaped.append("&amp;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 *  Handles the HTTP requests.
	 *  @param	request	The HTTP request
	 *  @param	response	The HTTP response
	 */
	 	public void processGet(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException {

		// Headers must be set before getWriter is called and output begins.
		Utils.setHeader(response);

		PrintWriter out = response.getWriter();

		// The MessageFormat is cached in the HTTP session, so the locale chosen on the first
		// request stays in use for later pages.
		MessageFormat nls = Utils.getMessageFormat(request, bundle);
	
		String title = nls.getString("WIRE_HEADING");
		String title2 = nls.getString("WIRE_ADMIN_HEADING");

		// no wire admin
		if (bundle.wireAdmin == null) {
			// writeTitle puts its third argument in the TITLE element, so here the error text
			// becomes the browser title. The wire headings become the H3 and H2 text.
			Utils.writeTitle(out, "", nls.getString("WIRE_ERROR"), title, title2, nls);
			Utils.closePage(out, nls);
			return;
		}
			
		Utils.writeTitle(out, "", "", title, title2, nls);

		HTMLTable table = new HTMLTable(1, true, nls.getString("WIRE_TABLE_SUMMARY"), "wireadmin");
		table.createHeading(new String[] {nls.getString("WIRE_PID"),
    										nls.getString("WIRE_PRODUCER_SERVICE"),
    										nls.getString("WIRE_CONSUMER_SERVICE"),
    										nls.getString("WIRE_CONNECTED"),
    										nls.getString("WIRE_PROPERTIES")});

		Wire[] wires = null;
		try {
			// By the Wire Admin specification a null filter asks for every wire, and the result is
			// null when there are none. A failure is logged and also leaves wires null.
			wires = bundle.wireAdmin.getWires(null);
		} catch (Throwable t) {
			SMFAdminBundle.logError("Exception while get Wires from the WireAdmin", t);
		}

		if (wires != null) {
    		for(int i=0; i<wires.length; i++) {
				Dictionary props = wires[i].getProperties();
				String producerPid = (String) props.get(WireConstants.WIREADMIN_PRODUCER_PID);
				String consumerPid = (String) props.get(WireConstants.WIREADMIN_CONSUMER_PID);
				
				// get producer service with this pid
				ServiceReference[] sr = null;
				String producerService = "";
				String producerServiceId = "";
				String producerBundle = ""; 
				try {
				sr = bundle.bc.getServiceReferences(null, 
					"(" + Constants.SERVICE_PID + "=" + escapeFilterValue(producerPid) + ")");
				} catch (InvalidSyntaxException ibse) {	}
				
				// getServiceReferences returns null when nothing matches. When several services
				// share the PID, only the first returned reference is shown.
				if (sr != null) { // use the first matching service
					producerBundle = " (" + escapeHtml(sr[0].getBundle().getLocation()) + ")";
					producerService = ServiceMain.fillServiceClass(sr[0]).toString();
					// The service.id property is a Long; it becomes the id parameter of the
					// service detail link.
					producerServiceId = ((Long)(sr[0].getProperty(Constants.SERVICE_ID))).toString();
				}

				// now consumer
				String consumerService = "";
				String consumerServiceId = "";
				String consumerBundle = ""; 
				try {
				sr = bundle.bc.getServiceReferences(null, 
					"(" + Constants.SERVICE_PID + "=" + escapeFilterValue(consumerPid) + ")");
				} catch (InvalidSyntaxException ibse) {	}
				
				if (sr != null) { // use the first matching service
					consumerBundle = " (" + escapeHtml(sr[0].getBundle().getLocation()) + ")";
					consumerService = ServiceMain.fillServiceClass(sr[0]).toString();
					consumerServiceId = ((Long)(sr[0].getProperty(Constants.SERVICE_ID))).toString();
				}
								
				String pid = escapeHtml((String) props.get(WireConstants.WIREADMIN_PID));
				StringBuffer image = new StringBuffer("<img src=\"/staticcontent");
				// A disconnected wire shows the installed icon, and a connected one shows the
				// running icon.
				if ( ! wires[i].isConnected()) {
					image.append("/installed.gif\" alt=\"" + nls.getString("WIRE_NOT_CONNECTED") + "\">");
				}
				else {
					image.append("/running.gif\" alt=\"" + nls.getString("WIRE_CONNECTED") + "\">");
				}
								
				// get all the properties of this wire
				HTMLTable tempTable = new HTMLTable(0, "non-data");
				// Sorter inserts each key into v at its ordered position, so v is sorted once the
				// loop ends. The wire PID is left out because it already fills the first column.
				Vector v = new Vector();
				Sorter sorter = new Sorter(v);
				Enumeration pen = props.keys();
				while (pen.hasMoreElements()) {
					String key = (String) pen.nextElement();
					if ( ! key.equals(WireConstants.WIREADMIN_PID)) {
						sorter.add(key);
					}
				}
				for (int k=0, size = v.size(); k<size; k++) {
					String key = (String) v.get(k);
					// String.valueOf turns a null value into "null" and other objects into their
					// toString text.
					String value = String.valueOf(props.get(key));
					tempTable.createRow(new String[] {escapeHtml(key), ":", escapeHtml(value)});
				}
    			// Cells follow the heading order. An empty service name falls back to the
    			// localized "no producer" or "no consumer" text instead of a link.
    			table.createRow(new String[]{	pid,  
    											(!Utils.isEmptyString(producerService) ? "<A href=\"/servicemain?servicedetail&id=" + producerServiceId + "\">" + producerService + "</A>" +
    											producerBundle : nls.getString("WIRE_NO_PRODUCER")),
    											(!Utils.isEmptyString(consumerService) ? "<A href=\"/servicemain?servicedetail&id=" + consumerServiceId + "\">" + consumerService + "</A>" +
    											consumerBundle : nls.getString("WIRE_NO_CONSUMER")),
    											image.toString(), 
    											tempTable.construct()});
			}
			out.print(table.construct());
		}
		else {
			// Reached whenever wires is null, meaning no wires exist or fetching them failed.
			out.print(nls.getString("WIRE_ERROR1"));
		}
		
		out.print("<BR>");
		// closePage closes the writer, so nothing can be printed after this call.
		Utils.closePage(out, nls);
	}
}
