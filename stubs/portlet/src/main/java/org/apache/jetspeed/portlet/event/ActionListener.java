// Stand-in for org.apache.jetspeed.portlet.event.ActionListener,
// a listener interface of the portlet API (wps.jar), which is not served.
// The WAB tool's portlet step only tests whether a portlet class implements it.
package org.apache.jetspeed.portlet.event;

/**
 * A portlet that receives action events.
 */
public interface ActionListener {
}
