/*
 * Base for locale entries that renders itself as a language XML fragment built from five values
 * supplied by subclasses.
 */
package com.ibm.wps.portletUtil.deployment.util;

public  abstract class PortletLocaleXmlDocument {
	
    private final static String COPYRIGHT =  "@copyright module";

  public abstract String getLocale();
  public abstract String getTitle();
  public abstract String getShortTitle();
  public abstract String getDescription();
  public abstract String getKeys();

  /**
   * The title is always written, as the text null when absent, while short title, description and
   * keywords are skipped when null. With locale en and title News alone the result is <language
   * locale="en"><title>News</title></language>.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(256);

    sb.append("<language locale=\"").append(getLocale()).append("\">");
    
    sb.append("<title>").append(getTitle()).append("</title>");
    
    if (getShortTitle() != null)
        sb.append("<title-short>").append(getShortTitle()).append("</title-short>");
    
    if (getDescription() != null)
        sb.append("<description>").append(getDescription()).append("</description>");

    if (getKeys() != null)
        sb.append("<keywords>").append(getKeys()).append("</keywords>");

    sb.append("</language>");

    return sb.toString();
  }
}
