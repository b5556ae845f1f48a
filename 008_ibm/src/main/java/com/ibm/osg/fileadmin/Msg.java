package com.ibm.osg.fileadmin;

import com.ibm.pvc.msg.MessageFormat;

import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Handles routing requests to the correct internationalized resource.
 *
 * @see MessageFormat
 */

public class Msg 
{

    public static com.ibm.pvc.msg.MessageFormat formatter = new com.ibm.pvc.msg.MessageFormat("com.ibm.osg.fileadmin.nls.ExternalMessages", Locale.getDefault(), (new MsgObject()).getClass());
    public static final String RESOURCE = "resource_fileadmin";

    /**
     * Tests to see if a string is empty, meaning null or the trimmed length is zero.
     *
     * @param str The string to test
     * @return True if string is empty, false otherwise.
     */
    public static boolean isEmptyString(String str)
    {
	if(str == null || str.trim().length() == 0)
	{
	    return true;
	} else
	{
	    return false;
	}
    }

    /**
     * Take in a HTTP Accept-Language header and return a Locale to be used for that
     * request.
     *
     * @param acceptLangHeader Accept-Language header.
     */
    public static Locale getLocale(String acceptLangHeader)
    {
	if(isEmptyString(acceptLangHeader))
	{
	    return Locale.getDefault();
	}

       	String lang = "";
        String country = "";
	String  variant = "";
	Locale hReturn = null;

	// best quality seen so far
	double favoriteQuality = 0;

	StringTokenizer st = new StringTokenizer(acceptLangHeader, ",");

	while( st.hasMoreTokens() ) {
	    String  locale = st.nextToken().trim();
	    lang = "";
	    country = "";
	    variant = "";
	    double  quality = 0;

	    int start = locale.indexOf(';');

	    if( start != -1 )
	    {
		String  l = locale.substring(0, start);
		String  q = locale.substring(start + 1, locale.length()).trim();
		try {
		    quality = new Double(q.substring(2).trim());
		} catch(Throwable t)
		{
		    quality = 1;
		}
		locale = l;
	    } else
	    {
		quality = 1;
	    }

	    // extract the locale info...
	    start = locale.indexOf('-');
	    if( start != -1 ) {
		lang = locale.substring(0, start);
		country = locale.substring(start + 1);


		start = country.indexOf('-');
		if( start != -1 ) {
		    variant = country.substring(start + 1);
		    country = country.substring(0, start);
		}
	    } else
	    {
		lang = locale;
	    }

	    if(isEmptyString(lang) || lang.equals("*"))
	    {
		continue;
	    }
	    
	    // we found a locale we can handle
	    if( quality > favoriteQuality ) {
		hReturn = new Locale(lang, country, variant);
		favoriteQuality = quality;
	    }

	    if( quality == 1 )
		// full quality cannot be beaten, so stop looking
		break;
	}

	if ( hReturn == null ) {
	    hReturn = Locale.getDefault();
	}
	

	return hReturn;
    }

    public static com.ibm.pvc.msg.MessageFormat getMessageFormat(HttpServletRequest req, Object obj)
    {
	// first, see if the session already holds a formatter...
	HttpSession session = req.getSession();
	com.ibm.pvc.msg.MessageFormat response = (com.ibm.pvc.msg.MessageFormat) session.getValue(Msg.RESOURCE);
	if(response == null)
	{
	    response = new com.ibm.pvc.msg.MessageFormat("com.ibm.osg.fileadmin.nls.ExternalMessages", Msg.getLocale(req.getHeader("Accept-Language")), obj.getClass());
	    session.putValue(Msg.RESOURCE, response);
	}
	return response;
    }
}
