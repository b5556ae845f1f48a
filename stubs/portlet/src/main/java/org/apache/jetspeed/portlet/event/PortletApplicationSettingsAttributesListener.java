// Stand-in for org.apache.jetspeed.portlet.event.PortletApplicationSettingsAttributesListener,
// a listener interface of the portlet API (wps.jar), which is not served.
// The WAB tool's portlet step only tests whether a portlet class implements it.
package org.apache.jetspeed.portlet.event;

/**
 * A portlet that is told of changes to its application settings attributes.
 */
public interface PortletApplicationSettingsAttributesListener {
}
