// Stand-in for org.apache.jetspeed.portlet.PortletPageListener,
// a listener interface of the portlet API (wps.jar), which is not served.
// The WAB tool's portlet step only tests whether a portlet class implements it.
package org.apache.jetspeed.portlet;

/**
 * A portlet that takes part in the page life cycle.
 */
public interface PortletPageListener {
}
