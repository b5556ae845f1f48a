/*
 * Models one portlet whose values come from subclass accessors, and toString serializes them into
 * a single portlet XML fragment. Elements appear in a fixed order: name, class, optional title
 * class, type, default locale, optional listeners, cache, optional allows, supports, config
 * params, then locale entries. Markup entries are rendered by casting to PortletMarkupXmlDocument
 * and locale entries by casting to PortletLocaleXmlDocument, so the enumerations must hold those
 * types or a ClassCastException follows.
 */
package com.ibm.wps.portletUtil.deployment.util;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class PortletXmlDocument {

	private static final String COPYRIGHT = "@copyright module";

	abstract public String 	 getName();
	abstract public String 	 getClassName();
	abstract public String 	 getTitleClass();
	abstract public String 	 getType();

	abstract public String 	 getActionListener();
	abstract public String 	 getWindowListener();
	abstract public String 	 getMessageListener();

	abstract public int		 getExpirationTimeout();
	abstract public boolean	 isShared();

	abstract public boolean	 isMaximized();
	abstract public boolean	 isMinimized();
	abstract public boolean	 isDetached();
	abstract public boolean	 isMoving();
	abstract public boolean	 isResizing();
	abstract public boolean  isClosed();

	abstract public String   getDefaultLocale();
	abstract public Enumeration getLocaleInfo();
	abstract public Enumeration getMarkupInfo();
	abstract public Hashtable	getConfigParams();

	/**
	 * Gives the yes/no text written inside the shared element.
	 */
	private static String booleanToString(boolean val) {
		return ( val ? "yes" : "no");
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("<portlet>");
		buf.append("<portlet-name>"  + getName()  + "</portlet-name>");
		buf.append("<portlet-class>" + getClassName() + "</portlet-class>");

		if (getTitleClass()!=null) {
			buf.append("<title-class>" + getTitleClass() + "</title-class>");
		}

		buf.append("<portlet-type>"  + getType()  + "</portlet-type>");
		buf.append("<default-locale>" + getDefaultLocale() + "</default-locale>");

		// The listener wrapper appears only when at least one listener is non-null, and each
		// non-null one becomes a listener-class element typed action, window or message.
		if ( getActionListener()!=null ||
			 getWindowListener()!=null ||
			 getMessageListener()!=null ) {

			buf.append("<listener>");
			if ( getActionListener()!=null ) {
				buf.append("<listener-class type=\"action\">"+getActionListener()+"</listener-class>");
			}
			if ( getWindowListener()!=null ) {
				buf.append("<listener-class type=\"window\">"+getWindowListener()+"</listener-class>");
			}
			if ( getMessageListener()!=null ) {
				buf.append("<listener-class type=\"message\">"+getMessageListener()+"</listener-class>");
			}
			buf.append("</listener>");
		}

		// Cache is always written; for example, a timeout of 300 with shared false gives
		// <cache><expires>300</expires><shared>no</shared></cache>.
		buf.append("<cache><expires>");
		  buf.append(getExpirationTimeout());
		buf.append("</expires><shared>");
		  buf.append(booleanToString(isShared()));
		buf.append("</shared></cache>");

		// Child tags follow the order maximized, minimized, detached, moving, resizing, closed,
		// which differs from the order the flags are tested here.
		if (isMaximized() || isMinimized() || isResizing() || isMoving() || isDetached() || isClosed() ) {
			buf.append("<allows>");
			if ( isMaximized() ) buf.append("<maximized/>");
			if ( isMinimized() ) buf.append("<minimized/>");
			if ( isDetached()  ) buf.append("<detached/>");
			if ( isMoving()    ) buf.append("<moving/>");
			if ( isResizing()  ) buf.append("<resizing/>");
			if ( isClosed()    ) buf.append("<closed/>");
			buf.append("</allows>");
		}

		// Supports is always written and stays empty when getMarkupInfo returns null or nothing.
		buf.append("<supports>");
		Enumeration eEnum = getMarkupInfo();
		while ( (eEnum!=null) && (eEnum.hasMoreElements()) ) {
			Object o = eEnum.nextElement();
			buf.append( ((PortletMarkupXmlDocument)o).toString() );
		}
		buf.append("</supports>");

		// Order follows Hashtable key enumeration, which is unspecified, so param order can differ
		// between runs.
		Hashtable cfgParams = getConfigParams();
		if (cfgParams != null) {
			Enumeration keyEnum = cfgParams.keys();
			while (keyEnum.hasMoreElements()) {
				String key = (String)keyEnum.nextElement();
				String value = (String)cfgParams.get(key);
				buf.append("<config-param>");
				buf.append("<param-name>");
				 buf.append(key);
				buf.append("</param-name>");
				buf.append("<param-value>");
				 buf.append(value);
				buf.append("</param-value>");
				buf.append("</config-param>");
			}
		}

		// Locale entries are appended directly with no wrapper element, and a null enumeration
		// skips them.
		eEnum = getLocaleInfo();
		while ( (eEnum!=null) && (eEnum.hasMoreElements()) ) {
			Object o = eEnum.nextElement();
			buf.append( ((PortletLocaleXmlDocument)o).toString() );
		}

		buf.append("</portlet>");
		return buf.toString();
	}


}
