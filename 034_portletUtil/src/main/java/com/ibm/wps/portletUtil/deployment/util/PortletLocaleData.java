package com.ibm.wps.portletUtil.deployment.util;

/**
 * One language entry of a portlet: locale, titles, description and keywords.
 */
public class PortletLocaleData
    extends PortletLocaleXmlDocument {

    private String locale;
    private String title;
    private String shortTitle;
    private String description;
    private String keys;

    public String getLocale() { return locale; }
    public String getTitle() { return title; }
    public String getShortTitle() { return shortTitle; }
    public String getDescription() { return description; }
    public String getKeys() { return keys; }
}
