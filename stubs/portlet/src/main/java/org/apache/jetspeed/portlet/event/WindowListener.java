// Stand-in for org.apache.jetspeed.portlet.event.WindowListener,
// a listener interface of the portlet API (wps.jar), which is not served.
// The WAB tool's portlet step only tests whether a portlet class implements it.
package org.apache.jetspeed.portlet.event;

/**
 * A portlet that receives window events.
 */
public interface WindowListener {
}
