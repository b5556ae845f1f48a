/*
 * Renders the services pages of the admin UI as HTML: without the "servicedetail" parameter it
 * lists every registered service with its owning bundle, and with it it shows one service chosen
 * by the "id" parameter. doGet runs the real work, processGet, inside a privileged action.
 * processGet either builds the listing or hands off to serviceDetail, then closes the page. Each
 * listing row is first packed into one "*"-separated string, collected through a Sorter over a
 * Vector, and later split back into table cells by fillServiceTable.
 */
package com.ibm.osg.smfadmin;

import com.ibm.pvc.msg.MessageFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class ServiceMain extends HttpServlet{

	SMFAdminBundle adminBundle;
	BundleContext bc;
	
	/**
	 * The activator's context is copied once here, so the activator must have stored its
	 * BundleContext before creating this servlet, as its start method does before registering
	 * servlets.
	 */
	public ServiceMain(SMFAdminBundle adminBundle){
		this.adminBundle = adminBundle;
		this.bc = adminBundle.bc;
	}
	
	public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws IOException, ServletException{
		res.setContentType("text/html;charset=utf-8");

		// The framework queries and page writing run under this bundle's own permissions rather
		// than those of the calling HTTP code.
		PrivilegedExceptionAction pea = new PrivilegedExceptionAction(){
			public Object run() throws Exception{
				processGet(req, res);
				return null;
			}
		};
		
		try{
			try{
				AccessController.doPrivileged(pea);
			} catch (PrivilegedActionException pae){
				// Unwrapping the cause lets the IOException and ServletException branches below
				// rethrow it unchanged to the container.
				throw pae.getException();
			}
		} catch (IOException ioe){
			throw ioe;
		} catch (ServletException se){
			throw se;
		} catch (Exception e){
			// Any other failure is only logged, so the client may receive a partly written page.
			SMFAdminBundle.logError("Exception in Services page", e);
		}
	}
	
	private void processGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException{
		Utils.setHeader(res);
		PrintWriter writer = res.getWriter();
		MessageFormat format = Utils.getMessageFormat(req, adminBundle);
		
		// A bare "servicedetail" flag with no value still counts as present, which is how the
		// links built in fillServiceTable select the detail view.
		if (req.getParameter("servicedetail") == null){
			String SERVICE_REGISTERED = format.getString("SERVICE_REGISTERED");
			String SERVICE_OWNER_BUNDLE = format.getString("SERVICE_OWNER_BUNDLE");
			
			Utils.writeTitle(writer, "", SERVICE_REGISTERED, SERVICE_REGISTERED, format.getString("ADMINISTRATION"), format);				
			ServiceReference[] servRefs = null;
			try{
				// A null class and a null filter ask the framework for references to all
				// registered services.
				servRefs = bc.getServiceReferences(null, null);
			} catch (Throwable t){
				SMFAdminBundle.logError("Exception in ServiceMain", t);
				writer.print(format.getString("SERVICE_ERROR"));
				Utils.closePage(writer, format);
				return;
			}

			Vector v = new Vector(servRefs.length);
			Sorter sorter = new Sorter(v);
			
			boolean desc = false;
			// Only the exact value "desc" reverses the order; a missing or any other value gives
			// ascending order.
			String sort = req.getParameter("sort");
			if (sort != null && sort.equals("desc"))
				desc = true;
			
			for (int i=0;i<servRefs.length; i++){
				StringBuffer sb = fillServiceClass(servRefs[i]);
				Bundle b = servRefs[i].getBundle();
				// Packs the row as "classes*location*serviceid*bundleid", for example
				// "a.B,a.C*file:x.jar*12*3", the four fields fillServiceTable splits apart again.
				sb.append("*" + b.getLocation() + "*" + servRefs[i].getProperty(Constants.SERVICE_ID) + "*" + b.getBundleId());
				sorter.add(sb.toString());
			}

			HTMLTable table = new HTMLTable(1, format.getString("SERVICE_TABLE_SUMMARY"), "servicetbl");
			// In descending mode the header links to "sort=asc" and the vector is read from its
			// last element back to the first; ascending mode mirrors this.
			if (desc){
				String [] headNoSorter = {new StringBuffer().append("<A href=\"").append(res.encodeURL(Utils.constructURI(req, new String[] {"sort=asc"}))).append("\">").
												append(SERVICE_REGISTERED).append("</A> <img src=\"").append(SMFAdminBundle.STATIC_URI).append("/desc.gif\" alt=\"").
												append(format.getString("DESCENDING")).append("\">").toString(), 
												SERVICE_OWNER_BUNDLE};
				table.createHeading(headNoSorter);
				for (int i=v.size()-1; i>=0; i--){
					fillServiceTable((String)v.get(i), table);
				}
			}
			else{
				String [] headSorter = {new StringBuffer().append("<A href=\"").append(res.encodeURL(Utils.constructURI(req, new String[] {"sort=desc"}))).append("\">").
											append(SERVICE_REGISTERED).append("</A> <img src=\"").append(SMFAdminBundle.STATIC_URI).append("/asc.gif\" alt=\"").
											append(format.getString("ASCENDING")).append("\">").toString(), 
											SERVICE_OWNER_BUNDLE};
				table.createHeading(headSorter);									
				for (int i=0; i<v.size(); i++){
					fillServiceTable((String)v.get(i), table);				
				}
			}			
			writer.print(table.construct());
		}
		else{
			serviceDetail(req, res, format);
		}
		Utils.closePage(writer, format);
		writer.close();
	}

	private void fillServiceTable(String service_class, HTMLTable table){
		// Splits the packed row on "*" and reads exactly four tokens, in the order classes,
		// location, service id and bundle id.
		StringTokenizer tok = new StringTokenizer(service_class, "*");
		//str[0] = classname, str[1] = location ,str[2] = serviceid, str[3] = bundleid
		String [] str = new String[4];
		for (int i=0; i<str.length; i++){
			str[i] = tok.nextToken();
		}
		
		String[] rows = new String[2];
		// The class-name cell links back to this servlet's detail view by service id; the location
		// cell links to the bundle detail page by bundle id.
		rows[0] = new StringBuffer().append("<A href=\"").append(SMFAdminBundle.SERVICEMAIN_URI).append("?servicedetail&id=").append(str[2]).
											append("\">").append(str[0]).append("</A>").toString();
		rows[1] = new StringBuffer().append("<A href=\"").append(SMFAdminBundle.BUNDLEMAIN_URI).append("?bundledetail&bundleid=").append(str[3]).
											append("\">").append(str[1]).append("</A>").toString();
		
		table.createRow(rows);
	}
	
	public void serviceDetail(HttpServletRequest req, HttpServletResponse res, MessageFormat format) throws IOException, ServletException{
		String id = req.getParameter("id");
		String error = req.getParameter("msg");
		PrintWriter writer = res.getWriter();
		
		String SERVICE_REGISTERED_INFO = format.getString("SERVICE_REGISTERED_INFO");
		String SERVICE_INVALID_REQUEST = format.getString("SERVICE_INVALID_REQUEST");
		
		// The optional "msg" parameter is HTML-escaped before it appears as the page message.
		Utils.writeTitle(writer, Utils.isEmptyString(error) ? "" : escapeHtml(error), SERVICE_REGISTERED_INFO, SERVICE_REGISTERED_INFO, format.getString("ADMINISTRATION"), format);		
		if (id == null){
			writer.print(SERVICE_INVALID_REQUEST);
			return;
		}
		
		ServiceReference[] servRefs = null;
		try{
			// The id is escaped and placed into an LDAP filter, so id "12" yields
			// "(service.id=12)".
			servRefs = bc.getServiceReferences(null, new StringBuffer().append("(").append(Constants.SERVICE_ID).append("=").
														append(escapeFilterValue(id)).append(")").toString());
		} catch (InvalidSyntaxException ise){
			writer.print(SERVICE_INVALID_REQUEST);
			return;
		}

		// getServiceReferences returns null when no service matches, for instance for an unknown
		// id.
		if (servRefs == null || servRefs[0] == null){
			writer.print(SERVICE_INVALID_REQUEST);
			return;
		}
		
		HTMLTable table = new HTMLTable(1, format.getString("SERVICE_DETAILS_TABLE_SUMMARY"), "service");

		String [] head = {format.getString("SERVICE_NAME")};
		String [] col = {fillServiceClass(servRefs[0]).toString()};

		table.createHeading(head);
		table.createRow(col);
		writer.print(table.construct());
		
		Bundle b = servRefs[0].getBundle();	

		writer.print("<P>");	
		// The localized SERVICE_REGISTERED_BY text is used as a pattern whose one argument is a
		// link to the registering bundle.
		writer.print(format.getString(format.getString("SERVICE_REGISTERED_BY"), 
										new Object[] {new StringBuffer().append("<A href=\"").append(SMFAdminBundle.BUNDLEMAIN_URI).append("?bundledetail&bundleid=").append(b.getBundleId()).
													append("\">").append(b.getLocation()).append("</A>").toString()}));
		
		Bundle [] bundles = servRefs[0].getUsingBundles();
		
		// getUsingBundles returns null when no bundle uses the service, so the null and empty
		// cases both print the "no dependent bundles" heading.
		if (bundles != null && bundles.length > 0){
			writer.print(new StringBuffer().append("<H3>").append(format.getString("SERVICE_DEPENDENT_BUNDLES")).append("</H3>").toString());
			table = new HTMLTable(1, format.getString("SERVICE_BUNDLE_TABLE_SUMMARY"), "depbundles");
			String [] r = {format.getString("SERVICE_BUNDLE")};
			table.createHeading(r);
			for (int i=0; i<bundles.length; i++){
				String[] rows = {new StringBuffer().append("<A href=\"").append(SMFAdminBundle.BUNDLEMAIN_URI).append("?bundledetail&bundleid=").
												append(bundles[i].getBundleId()).append("\">").
												append(bundles[i].getLocation()).append("</A>").toString()};
				table.createRow(rows);
			}
			writer.print(table.construct());
		}
		else{
			writer.print(new StringBuffer().append("<H3>").append(format.getString("SERVICE_NO_DEPENDENT_BUNDLES")).append("</H3>").toString());
		}
	}	
	
	/**
	 * Encodes the characters that have a special meaning in HTML text.
	 */
	private static String escapeHtml(String value){
		// For example, "<b>" becomes "&lt;b&gt;".
		StringBuffer sb = new StringBuffer(value.length());
		for (int i=0; i<value.length(); i++){
			char c = value.charAt(i);
			switch (c){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Escapes the characters that have a special meaning in a filter value.
	 */
	private static String escapeFilterValue(String value){
		StringBuffer sb = new StringBuffer(value.length());
		for (int i=0; i<value.length(); i++){
			char c = value.charAt(i);
			// Each backslash, asterisk or parenthesis gets a backslash in front, so "1*" becomes
			// "1\*" and matches literally instead of acting as a wildcard.
			if (c == '\\' || c == '*' || c == '(' || c == ')')
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * Joins the object class names with commas, so {"a.B","a.C"} gives "a.B,a.C", and a null
	 * reference gives an empty buffer.
	 */
	public static StringBuffer fillServiceClass(ServiceReference servRef){
		StringBuffer sb = new StringBuffer();
		if (servRef != null){
			String[] objclazz = (String[])servRef.getProperty(Constants.OBJECTCLASS);
			for (int i=0; i<objclazz.length; i++){
				sb.append(objclazz[i]);
				if (i<objclazz.length - 1)
					sb.append(",");
			}
		}
		return sb;
	}
}
