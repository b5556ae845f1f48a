package com.ibm.osg.smfadmin;

import com.ibm.pvc.msg.MessageFormat;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 *  A utility class.
 */
public final class Utils {
	
	/**
	 * Action codes. Only START through UNINSTALL are handled by bundleAction; any other code gets
	 * the invalid-bundle message.
	 */
	public static final int START = 1;
	public static final int STOP= 2;
	public static final int UPDATE = 3;
	public static final int UNINSTALL = 4;
	public static final int INSTALL = 5;
	public static final int INSTALLSTART = 6;
	public static final int INITSL = 7;
	public static final int ACTIVESL = 8;
	public static final int BUNDLESL = 9;

	/**
	 * The resource string in session
	 */
	public static final String RESOURCE		= "resource_smfadmin";
	
	/**
	 *  Writes the header part of the HTML page.
	 *  @param	out		The writer to use
	 *  @param	module	The current module requested
	 *  @param	title		Page title
	 *  @param	title1		Page title
	 *  @param	title2		Page title
	 *  @param	nls		MessageFormat to use for locale alternates
	 */
	public static void writeTitle(PrintWriter out, String module, String title, 
								  String title1, String title2,
								  MessageFormat nls) {

		out.print("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\">");
		// title fills the browser title. title2 and title1 become the H2 and H3 headings, and the
		// module markup, if not blank, is printed unescaped between them.
		out.print("<HTML lang=\"" + nls.getLocale().getLanguage() +
				"\"><HEAD><TITLE>" + title +
				"</TITLE></HEAD><BODY BGCOLOR=\"WHITE\" TEXT=\"BLACK\" LINK=\"BLUE\" VLINK=\"BLUE\">");
		out.print("<img src=\"/staticcontent/ibmbanner.gif\" ALT=\"" + 
					nls.getString("UTIL_BANNER_ALT") + "\">");
		out.print("<H1>" + nls.getString("SMF") + "</H1>");
		out.print( "<H2>" + title2 + "</H2>");
		if(! Utils.isEmptyString(module)) {
			out.print(module);
		}
		out.print("<H3>" + title1 + "</H3><P>");
	}

	/**
	 *  Closes the HTML page correctly.
	 *  @param	out		The writer to use
	 *  @param	nls		The MessageFormat to use for locale alternates
	 */
	public static void closePage(PrintWriter out, MessageFormat nls) {
		out.print("<HR>" + nls.getString("UTIL_COPYRIGHT"));
		out.print("</BODY></HTML>");
		// Closes the writer, so nothing more can be written to the response after this.
		out.close();
	}

	/**
	 *  Installs a bundle.
	 *  @param	bc		The bundle context to use
	 *  @param	uri		The location of bundle to install
	 *  @param	out		StringBuffer to write message to
	 *  @param	nls		MessageFormat to use for locale alternates
	 *  @return	the installed bundle.
	 */
	public static Bundle installBundle(BundleContext bc, String uri, StringBuffer out, MessageFormat nls) {
		Bundle result = null;
		Object[] args = new Object[1];
		args[0] = uri;

		// Any failure is reported in out rather than thrown; the caller then gets null.
		try {
			result = bc.installBundle(uri);
			out.append(MessageFormat.format(nls.getString("UTIL_INSTALLED"), args));
		} catch(Throwable ex) {
			out.append(MessageFormat.format(nls.getString("UTIL_INSTALL_FAILED"), args));
		}
		return result;
	}

	/**
	 *  Performs the specified action (start,stop,update,uninstall) on the specified bundle.
	 *  @param	bundle	The bundle
	 *  @param	action	What action to perform
	 *  @param	nls		MessageFormat to use for locale alternates
	 *  @return	A status message.
	 */
	public static String bundleAction(Bundle bundle, int action, MessageFormat nls) {
		String state = null;
		if (bundle == null) {
			// not found
			return nls.getString("UTIL_INVALID_BUNDLE");
		}

		// Exceptions from the bundle operation become the returned message and are never thrown.
		try {
			Object[] args = new Object[1];
			args[0] = bundle.getLocation(); 
			switch (action) {
				case START:{
					bundle.start();
					state = MessageFormat.format(nls.getString("UTIL_STARTED"), args);
					break;
				}
				case STOP:{
					bundle.stop();
					state = MessageFormat.format(nls.getString("UTIL_STOPPED"), args);
					break;
				}
				case UPDATE:{
					bundle.update();
					state = MessageFormat.format(nls.getString("UTIL_UPDATED"), args);
					break;
				}
				case UNINSTALL:{
					bundle.uninstall();
					state = MessageFormat.format(nls.getString("UTIL_UNINSTALLED"), args);
					break;
				}
				default:{
					state = nls.getString("UTIL_INVALID_BUNDLE");
				}
			}
		} catch (Throwable e) {
			state = MessageFormat.format(nls.getString("UTIL_EXCEPTION"), new Object[]{e.toString()});
		}

		return state;
	}

	/**
	 *  Sets up the headers
	 *  @param  response    The HTTP response
	 */
	public static void setHeader(HttpServletResponse response) {
		response.setContentType("text/html");
		response.setHeader("cache-control", "no-cache");
		response.setHeader("cache-control", "no-store");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "0");
	}

	/**
	 * Determine if String is empty
	 */
	public static boolean isEmptyString(String str) {
		// A whitespace-only string counts as empty.
		return (str == null || str.trim().length() == 0);
	}

	/**
	 * Parse accepted languages and create new Locale
	 */
	public static Locale getLocale(String acceptedLanguages) {
		if (isEmptyString(acceptedLanguages)) {
			return Locale.getDefault();
		}
		Locale result = null;
		String language = "";
		String country = "";
		String variant = "";
		double b = 0;
    		StringTokenizer st = new StringTokenizer(acceptedLanguages, ",");
    		while (st.hasMoreTokens()) {
			// Reset
			language = "";
			country = "";
			variant = "";
			double q = 0.0;

			String languageRange = st.nextToken().trim();

			// Step 1. Parse language ranges
			String range = "";
			int hasQ = languageRange.indexOf(';');
			if (hasQ != -1) {
				range = languageRange.substring(0, hasQ);
				// Skips ";", spaces and "q=", so "fr;q=0.5" and "fr; q=0.5" give q 0.5. An
				// unparsable weight counts as 1.0.
				String qvalue = languageRange.substring(hasQ + 1, languageRange.length()).trim();
				try {
					q = new Double(qvalue.substring(2).trim()).doubleValue();
				} catch (Throwable t) {
					q = 1.0;
				}
			}
			else {
				range = languageRange;
				q = 1.0;
			}

			// Step 2. Parse range
			int hasSubtags = range.indexOf('-');
			// "en-US-x" splits into language en, country US and variant x.
			if (hasSubtags != -1) {
				language = range.substring(0, hasSubtags);	
				country = range.substring(hasSubtags+1);
				hasSubtags = country.indexOf('-');
				if (hasSubtags != -1) {
					variant = country.substring(hasSubtags+1);
					country = country.substring(0, hasSubtags);
				}				
			}
			else {
				language = range;
			}

			// Skip wild cards
			if (isEmptyString(language) || language.equals("*")) {
				continue;
			}

			// Step 3. Compute
			if (q > b) {
				result = new Locale(language, country, variant);
				b = q;
			}

			// Short circuit
			if (q == 1.0) {
				break;
			}
    		}

		// If result is null, return Locale.getDefault();
		return (result == null ? Locale.getDefault() : result);
	}

    
	/**
	 *  Returns a notification as to whether the bundle is in fact an 
	 *  HTTP bundle.
	 *  @return	boolean	True if the bundle is an HTTP bundle, false
	 *  otherwise.
	*/
	public static boolean isHTTPBundle(Bundle bundle) {

		// Matches by identity against the bundle of each service reference.
		for (int i = 0; i < SMFAdminBundle.httpRef.size(); i++) {
			Bundle b = ((ServiceReference)SMFAdminBundle.httpRef.get(i)).getBundle();
			if (bundle == b) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets MessageFormat from session, if one is not available, create new.
	 */
	public static MessageFormat getMessageFormat(HttpServletRequest request, 
				Object obj) {
		HttpSession session = request.getSession();

    	// The MessageFormat is cached in the session, so the locale comes from the first request's
    	// Accept-Language and stays for the whole session.
    	MessageFormat resource = (MessageFormat) session.getValue(
			RESOURCE);

    	if(resource == null) {
			resource = new MessageFormat("com.ibm.osg.smfadmin.nls.ExternalMessages",
			Utils.getLocale(request.getHeader("Accept-Language")), obj.getClass());
			session.putValue(RESOURCE, resource);
		}
		return resource;
	}

	/**
	 *  This is a convenience method for all the following
	 *  constructURI methods. It takes a list of parameters
	 *  and constructs a corresponding uri with parameters.
	 *  @param request - servlet request.
	 *  @param params, list of parameters
	 */
	public static String constructURI(HttpServletRequest request, String[] params) {
		return constructURI(request, null, params);
	}

	/**
	 *  This is a convenience method for all the following
	 *  constructURI methods. It takes an initial uri, a list of parameters, and
	 *  constructs a corresponding uri with parameters.
	 *  @param request - servlet request, uri is retrieved from there.
	 */
	public static String constructURI(HttpServletRequest request, String uri,
		String[] params) {

		StringBuffer result = new StringBuffer();
		result.append(request.getScheme());
		result.append("://");
		result.append(request.getServerName());
		result.append(":");
		result.append(request.getServerPort());
		if (uri == null) {
			result.append(request.getRequestURI());
		}
		else {
			result.append(uri);
		}
		
		if (params != null) {
			// Add '?' and the parameters
			if (result.charAt(result.length()-1) == '/') {
				result.deleteCharAt(result.length()-1);
			}
			result.append("?");
			for (int i=0; i < params.length; i++) {
				if (i != 0) {
					result.append("&");
				}
				result.append(params[i]);
			}
		}
		else {
			if (result.charAt(result.length()-1) != '/') {
				result.append("/");
			}
		}

		// Special characters are not allowed in URLs such as a space
		// Try to catch it and replace with %20;
		for (int i = 0; i < result.length(); i++) {
			if (result.charAt(i) == ' ') {
				try { // replace the space in place
					result.replace(i, i+1, "%20");
				}
				catch (NoSuchMethodError e) { // fall back to delete and insert
					result.deleteCharAt(i);
					result.insert(i, "%20");
				}
			}
		}

		return result.toString();
	}

	/**
	 *  Takes the bytes of a value in the given charset and decodes them as UTF-8.
	 *  Falls back to ISO-8859-1 when the charset is missing or unsupported.
	 *  @param	value		value to convert
	 *  @param	fCharSet		charset of the value
	 *  @return	out			the converted value, or null if value is null
	 */

	protected static String i18nConvert(String value, String fCharSet) {
		String out = null;
					
		// A missing charset, the literal "null" or "*" all mean ISO-8859-1.
		if (fCharSet == null || fCharSet.equals("null") || fCharSet.equals("*"))
			fCharSet = "ISO-8859-1";
				
		try {
			if (value != null)
				out = new String(value.getBytes(fCharSet), "UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			// The recursion ends here because ISO-8859-1 is supported on every Java platform.
			out = i18nConvert(value, "ISO-8859-1");
		}
		
		return out;
	}

	/**
	 *  Converts each of the values with i18nConvert(String, String).
	 * 
	 *  @param	values		list of values to convert
	 *  @param	fCharSet		charset of the values
	 *  @return	out			the converted values
	 */
	protected static String[] i18nConvert(String[] values, String fCharSet) {
		String[] out = new String[values.length];
					
		// Null elements stay null; a null array throws NullPointerException.
		for (int i=0; i<values.length; i++)
			out[i] = i18nConvert(values[i], fCharSet);
			
		return out;
	}

}
