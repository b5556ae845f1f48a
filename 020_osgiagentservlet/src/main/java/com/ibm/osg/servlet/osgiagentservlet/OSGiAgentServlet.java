/*
 * Serves an HTML control panel for an agent service inside an OSGi framework, and is also that
 * bundle's activator, service-tracker customizer, HTTP context and event receiver. start opens two
 * trackers whose shared callback addingService picks up the agent service, registering this object
 * as its EventService, and the HttpService, registering this servlet at /osgiagentservlet with
 * itself as HttpContext so handleSecurity screens requests. doGet routes path info to page
 * builders that draw a frameset: a left menu, and a right frame that loads whichever page last
 * stored itself in currentBody. Forms post to the bare servlet URL, where doPost dispatches on the
 * localized submit-button label, while POSTs to /ConnectAgentToServer are handled as server
 * notifications. Agent events reach eventCallBack, which fills a 100-slot ring of event lines and
 * sets the shared message and softwareListFlag fields read by the status and software pages.
 */
package com.ibm.osg.servlet.osgiagentservlet;

import com.ibm.pvc.osgiagent.core.EventService;
import com.ibm.pvc.osgiagent.core.OSGiAgentService;
import com.ibm.pvc.osgiagent.core.OSGiEventObject;
import com.ibm.osg.util.LogTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/*
 * This module is the interface to the dynamic update feature for the OSGi Framework
 */

public class OSGiAgentServlet extends HttpServlet implements HttpContext, BundleActivator,
   BundleListener, ServiceTrackerCustomizer, EventService  {

  public final static 	String copyrightString = "\n\nLicensed Materials - Property of Acme Systems\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright Acme Systems 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Systems.\n\n";
  /**
   * Alias under which the servlet is registered with the HttpService; also the action of the forms
   * built from HTML_FORM_ACTION and the base of the account-selection redirect.
   */
  private static String SERVLET_URL = "/osgiagentservlet";
  private static String AGENT_BUNDLE_NAME = "OSGiAgent";
  /**
   * Name of the submit input; doPost reads this parameter and compares its value with the
   * localized button labels, so the labels in the resource bundle act as command names.
   */
  private static String BUTTON_NAME = "controlAgent";
  /**
   * Checkbox on the create and edit forms; doPostAccountCreate makes the account the default only
   * when this parameter comes back with the value keyDefaultAccountID.
   */
  public static final String DEFAULT_ACCOUNT_CHECKBOX =
      "DefaultAccountCheckbox";
  /**
   * Checkbox on the device form; when doPostDeviceInfo finds it absent, polling is switched off
   * whatever interval was chosen.
   */
  public static final String ENABLE_POLLING_CHECKBOX =
      "EnablePollingCheckbox";
  /**
   * Set in start and cleared in stop; addingService and removedService use it to get, register and
   * release services.
   */
  BundleContext bc = null;
  ServiceTracker httpTracker = null;
  ServiceTracker agentTracker = null;
  /**
   * Set when the agent service appears and cleared when it leaves or the bundle stops; the page
   * builders and post handlers call through it.
   */
  OSGiAgentService agentSvc = null;
  /**
   * HttpService the servlet is registered with; null when registration failed or the service went
   * away.
   */
  HttpService http = null;
  /**
   * Bundle that provides the agent service; doGetAgentLog shows only log entries from this bundle.
   */
  Bundle agentBundle = null;

  /**
   * Last status table from the agent; when the agent call throws, getAgentStatus keeps this table,
   * or makes one, and overwrites only STATE.
   */
  Hashtable agentStatus = null;
  Locale reqloc = null;
  /**
   * objectClass names that addingService and removedService compare against to tell which
   * tracker's service arrived or left.
   */
  private static String agentClass =
      "com.ibm.pvc.osgiagent.core.OSGiAgentService";
  private static String httpClass = HttpService.class.getName();

  /**
   * Interface name under which addingService registers this object, making eventCallBack reachable
   * through that registration.
   */
  private static String eventServiceClass =
      "com.ibm.pvc.osgiagent.core.EventService";
  /**
   * Reloaded on each getString call.
   */
  public PropertyResourceBundle props;
  /**
   * Bundle ID to display name table from the latest successful list fetch; doPostSoftwareInstall
   * looks up the chosen bundle's name here.
   */
  public Hashtable softwareList = null;
  /**
   * Account the pages act on; starts as the agent's default account, is changed by
   * doGetSelectAccount and is reset to the default after a delete.
   */
  private String currentAccount;
  /**
   * Seconds in the status page's meta refresh; the fast and slow handlers keep it between 1 and
   * 60.
   */
  private int refreshValue = 5;
  /**
   * While true the status page reloads itself; the connect handlers set it and doGetAgentStatus
   * clears it once the agent reports disconnected or idle.
   */
  private boolean refreshFlag = false;
  /**
   * Marks the first status poll after a connect request, so an idle STATE of false on that poll
   * does not yet stop the auto refresh.
   */
  private boolean connectingFlag = false;
  private boolean statusButtonFlag = false;
  /**
   * Written by eventCallBack when the list is complete and polled by doGetAvailableSoftware on the
   * request thread; volatile so that loop sees the write.
   */
  private volatile boolean softwareListFlag = false;

  /**
   * Capacity of the event ring held in OSGiAgentEvents.
   */
  private static final int OSGiAgentEventLen = 100;
  private String[] OSGiAgentEvents = new String[OSGiAgentEventLen];

  /**
   * Write position and start position of the ring; OSGiEventLogUpdate advances both, and
   * OSGiEventLogDisplay walks backwards from the slot before OSGiAgentEventStart.
   */
  private int OSGiAgentEventStop = 0;
  private int OSGiAgentEventStart = 0;

  /**
   * Index into the decoded notification bytes; the ID bytes follow directly after the length byte
   * found here.
   */
  private static int SERVERIDLENGTH_OFFSET = 29;

  /**
   * Set by doPostSoftwareInstall when nothing was chosen; doGetAvailableSoftware shows the error
   * once and clears it.
   */
  private boolean NoSoftwareSelectedError = false;


  /**
   * Base name of the resource bundle supplying colors, labels, button texts and the
   * ENABLE_SECURITY switch.
   */
  private static final String PROPS =
      "com.ibm.osg.servlet.osgiagentservlet.OSGiAgentServletResources";

  /**
   * Stays null when the log reader lookup in start fails.
   */
  LogReaderService logReader = null;

// Strings for HTTP headers.
  private static final String HTML_BR = "<BR>";
  private static final String HTML_P = "<P>";
  private static final String HTML_TR = " <TR>";
  private static final String HTML_TD = "  <TD>";
  private static final String HTML_TR_END = " </TR>";
  private static final String HTML_TABLE =
      "<TABLE BORDER=1 CELLPADDING=5 CELLSPACING=1>";
  private static final String HTML_TABLE_END = "</TABLE>";
  private static final String HTML_FORM_END = "</FORM>";
  private static final String HTML_TD_B_LEFT =
      "  <TD ALIGN=LEFT  HEIGHT=35><B>";
  private static final String HTML_TD_LEFT =
      "  <TD ALIGN=LEFT  HEIGHT=35>";
  private static final String HTML_TD_EM_LEFT =
      "  <TD ALIGN=LEFT><B><FONT SIZE=+1><EM>";
  private static final String HTML_TD_B_RIGHT =
      "  <TD ALIGN=RIGHT HEIGHT=35><B>";
  private static final String HTML_TD_END = "</TD>";
  private static final String HTML_TD_EM_END =
      "</EM></FONT></B></TD>";
  private static final String HTML_TD_B_END = "</B></TD>";
  /**
   * Forms post to the servlet's own alias with no path info, so doPost chooses the action from the
   * submit label rather than the path.
   */
  private static final String HTML_FORM_ACTION =
      "<FORM ACTION=" + SERVLET_URL + " METHOD=POST>";
  private static final String HTML_TD_STATUS_R =
      "  <TD ALIGN=RIGHT BGCOLOR=#FFFFFF><B>";
  private static final String HTML_TD_STATUS_L =
      "  <TD ALIGN=LEFT  BGCOLOR=#FFFFFF><B>";
  /**
   * Width of the log text area; longer entries are split, and each continuation line carries
   * AGENT_LOG_TEXT, that is 80 - 22 = 58, characters after an indent.
   */
  private static final int AGENT_LOG_WIDTH = 80;
  private static final int AGENT_LOG_DATE = 22;
  private static final int AGENT_LOG_TEXT = AGENT_LOG_WIDTH - AGENT_LOG_DATE;
  private static final String DMSERVER_START = "http://";
  private static final String DMSERVER_END = "/dmserver/SyncMLDMServlet";
  private static final String DMAUTH_END =
      "/dmserver/SyncMLDMServletAuthRequired";

// Strings for HTTP parameters.
  private static final String PANEL_BODY = "PanelBody";
  private static final String PANEL_STATUS = "PanelStatus";
  private static final String PANEL_LEFT_SIDE = "PanelLeftSide";
  private static final String PANEL_RIGHT_SIDE = "PanelRightSide";
  /**
   * Parameter names of the hour and minute selects on the device form; their values are two-digit
   * strings made by fixDate.
   */
  private static final String POLL_ENABLE_HOUR = "PollEnableHour";
  private static final String POLL_ENABLE_MINUTE = "PollEnableMinute";
  private static final String POLL_START_HOUR = "PollStartHour";
  private static final String POLL_START_MINUTE = "PollStartMinute";
  private static final String POLL_STOP_HOUR = "PollStopHour";
  private static final String POLL_STOP_MINUTE = "PollStopMinute";

// Strings for HTTP commands.
  private static final String PATH_LEFT_SIDE = "/LeftSide";
  private static final String PATH_RIGHT_SIDE = "/RightSide";
  private static final String PATH_STATUS = "/Status";
  private static final String PATH_SELECT_ACCOUNT = "/SelectAccount";
  private static final String PATH_AVAIL_SOFTWARE =
      "/AvailableSoftware";
  private static final String PATH_STATUS_SLOW = "/StatusSlow";
  private static final String PATH_STATUS_FAST = "/StatusFast";
  private static final String PATH_AGENT_LOG = "/AgentLog";
  private static final String PATH_AGENT_EVENT = "/AgentEvent";
  private static final String PATH_DEVICE_INFO = "/DeviceInfo";
  private static final String PATH_ACCT_CREATE = "/AccountCreate";
  private static final String PATH_ACCT_EDIT = "/AccountEdit";
  /**
   * Notification path; handleSecurity lets it through from other addresses when the properties
   * file exists, and doPost returns right after handling it.
   */
  private static final String PATH_CONNECT = "/ConnectAgentToServer";
  /**
   * First and second step of the connect started from the menu: step one redraws the frameset, and
   * step two runs inside its right frame and calls the agent.
   */
  private static final String PATH_CONNECT1 = "/ConnectAgentToServer1";
  private static final String PATH_CONNECT2 = "/ConnectAgentToServer2";
  private static final String PATH_SHOWTREE = "/ShowTree";

  /**
   * Scheme choices; https must be tested before http because http is its prefix, and the form
   * option values 1 and 2 map to indexes 0 and 1.
   */
  private static final String[] ADDR_TYPES =
      {
      "https", "http"};

  /**
   * Colors read from the resource bundle by initResources.
   */
  private String COLOR_PANEL_LEFT;
  private String COLOR_PANEL_STATUS;
  private String COLOR_PANEL_BODY;
  private String COLOR_LEFT_TEXT;
  private String COLOR_STATUS_TEXT;
  private String COLOR_BODY_TEXT;
  private String COLOR_FUNC_BUTTONS;
  private String COLOR_CURR_ACCT;
  /**
   * Default server path offered in the create form's path field.
   */
  private static final String HTTP_AUTH_END =
       "dmserver/SyncMLDMServletAuthRequired";
  /**
   * Registration of this object as EventService; created when the agent arrives and unregistered
   * when it leaves.
   */
  private ServiceRegistration eventServiceRegistration = null;

  public LogTracker log = null;

  /**
   * Path the right frame loads; each body page stores itself here so redrawing the frameset
   * returns to it, and the connect step resets it so a reload does not connect again.
   */
  private String currentBody = PATH_SELECT_ACCOUNT;
  private String lastButton = PATH_SELECT_ACCOUNT;
  /**
   * Resource key, not display text, for the status line; eventCallBack switches it between the
   * idle, busy, sending and receiving keys.
   */
  private String message = null;

  public OSGiAgentServlet() {
  }

  public void start(BundleContext bc) {
    this.bc = bc;
    bc.addBundleListener(this);
    // Created before the trackers are opened, since opening them can call addingService at once
    // and that method logs.
    this.log = new LogTracker(bc, System.err);
    log.log(LogService.LOG_DEBUG, "OSGiAgentServlet start");
    httpTracker = new ServiceTracker(bc, httpClass, this);
    agentTracker = new ServiceTracker(bc, agentClass, this);
    // Both trackers use this object as customizer, so addingService and removedService sort the
    // services by objectClass.
    httpTracker.open();
    agentTracker.open();
    // Any exception from this lookup, for example when no log reader is registered, is logged and
    // leaves logReader null.
    try{
      logReader = (LogReaderService) bc.getService(
          bc.getServiceReference(
          "org.osgi.service.log.LogReaderService"));
    }catch (Exception e) {
      log.log(LogService.LOG_ERROR, "OSGiAgentServlet start Error");
    }
    initResources();
    // Fills each slot with an empty string; OSGiEventLogDisplay calls equals on every slot and
    // depends on this.
    OSGiEventLogInit();
  }

  public void stop(BundleContext context) {
    // Unregisters the servlet alias before dropping references; the log tracker is closed after
    // its last use here.
    log.log(LogService.LOG_DEBUG, "OSGiAgentServlet stop");
    if (null != http) {
      http.unregister(SERVLET_URL);
      http = null;
    }
    agentSvc = null;
    log.close();
    context.removeBundleListener(this);
    bc = null;
  }

  public void bundleChanged(BundleEvent event) {
    if ((event.getBundle() == bc.getBundle()) &&
        (event.getType() == BundleEvent.STARTED)) {
    }
  }

  /**
   * Called by either tracker when a matching service appears; returns the service to have it
   * tracked, or null after releasing it when the servlet could not be registered, in which case
   * the tracker does not keep that HttpService.
   */
  public Object addingService(ServiceReference reference) {
    Object result = null;
    String[] property = (String[]) reference.getProperty("objectClass");
    for (int i = 0; i < property.length; i++) {
      if (property[i].equals(agentClass)) {
        log.log(LogService.LOG_DEBUG, "adding agent service");
        agentSvc = (OSGiAgentService) bc.getService(reference);
        agentBundle = reference.getBundle();
        result = agentSvc;
        // The agent's default account becomes the current one each time the agent service appears.
        currentAccount = agentSvc.getDefaultAccountID();
        // Registers this object under the EventService interface, whose callback is eventCallBack.
        eventServiceRegistration = bc.registerService(
            eventServiceClass, this, null);
      } else if (property[i].equals(httpClass)) {
        log.log(LogService.LOG_DEBUG, "adding http service");
        http = (HttpService) bc.getService(reference);
        if (http != null) {
          try {
            // Passing this object as HttpContext makes the HttpService call handleSecurity before
            // requests to the alias.
            http.registerServlet(SERVLET_URL, this, null, this);
          } catch (ServletException e) {
            log.log(LogService.LOG_ERROR, "Exception", e);
            Throwable rootCause = e.getRootCause() == null ? e : e.
                getRootCause();
            // On either failure the service is released and http left null, so null is returned.
            bc.ungetService(reference);
            http = null;
          } catch (NamespaceException e) {
            log.log(LogService.LOG_ERROR, "Exception", e);
            Throwable ex = e.getException() == null ? e : e.getException();
            bc.ungetService(reference);
            http = null;
          }
        }
        result = http;
      }
    }
    return result;
  }

  public void modifiedService(ServiceReference reference, Object service) {
  }

  /**
   * Undoes addingService for the departing service: the event registration is withdrawn before the
   * agent reference is released, and the alias is unregistered on the HttpService that is leaving.
   */
  public void removedService(ServiceReference reference, Object service) {
    Object result = null;
    String[] property = (String[]) reference.getProperty("objectClass");
    for (int i = 0; i < property.length; i++) {
      if (property[i].equals(agentClass)) {
        log.log(LogService.LOG_DEBUG, "removing agent service");
        eventServiceRegistration.unregister();
        bc.ungetService(reference);
        agentSvc = null;
      } else if (property[i].equals(httpClass)) {
        log.log(LogService.LOG_DEBUG, "removing http service");
        http = (HttpService) service;
        http.unregister(SERVLET_URL);
        bc.ungetService(reference);
        http = null;
      }
    }
  }

  public boolean handleSecurity(HttpServletRequest request,
                                HttpServletResponse response) throws
      IOException {
    boolean secure = true;
    if (getString("ENABLE_SECURITY").equals("true") &&
        !(request.getRemoteAddr().equals("127.0.0.1"))) {
      try {
        // A missing file, a file without the allowed-address key (AllowedAddress stays null and
        // equals no address) or any exception all answer 401 and return false.
        String servletPropertiesPath = getServletPropertiesPath();
        if (servletPropertiesPath != null) {
          File f = new File(servletPropertiesPath);
          FileInputStream fileInputStream = new FileInputStream(f);
          PropertyResourceBundle bundle = null;
          String AllowedAddress = null;
          try {
            bundle = new PropertyResourceBundle(fileInputStream);
            AllowedAddress = bundle.getString(OSGiAgentConstants.
                                              keyAllowAddress);
          } catch (MissingResourceException e) {
          } finally {
            fileInputStream.close();
          }
          if (request.getRemoteAddr().equals(AllowedAddress) != true &&
              request.getRequestURI().endsWith(PATH_CONNECT) != true) {
            response.sendError(response.SC_UNAUTHORIZED);
            secure = false;
          }
        } else {
          // Without a properties file each non-local request is refused, notifications included.
          response.sendError(response.SC_UNAUTHORIZED);
          secure = false;
        }
      } catch (Exception e) {
        response.sendError(response.SC_UNAUTHORIZED);
        secure = false;
      }
    }
    return secure;
  }

  /**
   * getResource and getMimeType return null; a null MIME type leaves the choice to the
   * HttpService.
   */
  public URL getResource(String name) {
    return null;
  }

  public String getMimeType(String name) {
    return null;
  }

  public void initResources() {
    // Colors are read once here; message starts at the idle key.
    COLOR_PANEL_LEFT = getString("COLOR_PANEL_LEFT");
    COLOR_PANEL_STATUS = getString("COLOR_PANEL_STATUS");
    COLOR_PANEL_BODY = getString("COLOR_PANEL_BODY");
    COLOR_LEFT_TEXT = getString("COLOR_LEFT_TEXT");
    COLOR_STATUS_TEXT = getString("COLOR_STATUS_TEXT");
    COLOR_BODY_TEXT = getString("COLOR_BODY_TEXT");
    COLOR_FUNC_BUTTONS = getString("COLOR_FUNC_BUTTONS");
    COLOR_CURR_ACCT = getString("COLOR_CURR_ACCT");
    message = "NLS_STATUS_IDLE";
  }

  /**
   * Blocks the calling request thread; an interrupt only ends the sleep early.
   */
  private void mySleep(int seconds) {
    try {
      Thread.sleep(1000 * seconds);
    } catch (Exception e) {}
  }

  /**
   * Blank account table used by the create form and for new accounts: the ID plus empty server
   * address, server password, user name and client password.
   */
  public Hashtable initializeAccountData(String id) {
    String[] keys =
        {
        OSGiAgentConstants.keyAddr, OSGiAgentConstants.keyServerPW,
        OSGiAgentConstants.keyUserName, OSGiAgentConstants.keyClientPW};
    Hashtable accountData = new Hashtable();
    accountData.put(OSGiAgentConstants.keyAccountID, id);
    for (int i = 0; i < keys.length; i++) {
      accountData.put(keys[i], "");
    }
    return accountData;
  }

  /**
   * Reloads the bundle on each call; a missing bundle or key prints the key and returns the text
   * null value, so callers get a non-null string. doGetAgentStatus passes the message field
   * through here, so message has to hold a key.
   */
  private String getString(String key) {
    String value = "null value";
    try {
      props = (PropertyResourceBundle) PropertyResourceBundle.getBundle(
          PROPS);
      value = props.getString(key);
    } catch (Exception e) {
      System.out.println("invalid key: "+key);
    }
    return value;
  }

  private void doGetHeader(PrintWriter writer) {
    writer.println("<HTML>");
    writer.println("<HEAD>");
    writer.println("<TITLE>" + getString("NLS_SERVLET_TITLE") + "</TITLE>");
    writer.println("</HEAD>");
  }

  /**
   * Common start of right-frame pages: head, colored body, title block and an open CENTER that
   * doGetTrailer closes.
   */
  private void doGetBodyHeader(PrintWriter writer, String title,
                               String curr_account) {
    doGetHeader(writer);
    writer.print("<BODY BGCOLOR=" + COLOR_PANEL_BODY);
    writer.print(" TEXT=" + COLOR_BODY_TEXT);
    writer.print(" VLINK=" + COLOR_BODY_TEXT);
    writer.print(" ALINK=" + COLOR_BODY_TEXT);
    writer.println(" LINK=" + COLOR_BODY_TEXT + ">");
    writer.println("<P ALIGN=RIGHT>");
    writer.println("<TABLE BORDER=0>");
    writer.println(HTML_TR);
    writer.println(HTML_TD_EM_LEFT + getString("TITLE_AGENT") +
                   HTML_TD_EM_END);
    writer.println(HTML_TR_END);
    writer.println(HTML_TR);
    writer.println(HTML_TD_EM_LEFT + getString("TITLE_CONTROL_PANEL") +
                   HTML_TD_EM_END);
    writer.println(HTML_TR_END);
    writer.println(HTML_TABLE_END);
    writer.println("</P>" + HTML_BR);
    writer.println("<CENTER>");
    writer.println("<B><FONT SIZE=+2>" + title + "</FONT></B>" + HTML_BR);
  }

  /**
   * Closes the CENTER, BODY and HTML opened by doGetBodyHeader.
   */
  private void doGetTrailer(PrintWriter writer) {
    writer.println("</CENTER>");
    writer.println("</BODY>");
    writer.println("</HTML>");
  }

  private void doGetTableHeader(PrintWriter writer) {
    writer.println(HTML_TABLE);
    writer.println(HTML_TR);
    writer.println(
        "  <TD ALIGN=CENTER WIDTH=200 HEIGHT=35><B>"
        +
        getString("NLS_PARAMETER_NAME") + HTML_TD_B_END);
    writer.println(
        "  <TD ALIGN=CENTER WIDTH=350 HEIGHT=35><B>"
        +
        getString("NLS_PARAMETER_VALUE") + HTML_TD_B_END);
    writer.println(HTML_TR_END);
  }

  /**
   * The button text becomes the submitted value of controlAgent, which doPost matches against the
   * same resource strings.
   */
  private void doGetSubmitButton(PrintWriter writer, String button) {
    writer.println("<INPUT TYPE=SUBMIT NAME=" + BUTTON_NAME + " VALUE=\"" +
                   button + "\">");
  }

  /**
   * Pads to two digits: 7 gives 07 and 12 stays 12; wider values such as a four-digit year are
   * written unchanged.
   */
  private String fixDate(int x) {
    String date = null;
    if (x < 10) {
      date = "0" + x;
    } else {
      date = "" + x;
    }
    return date;
  }

  /**
   * Builds month/day/year followed by hour, minute and second, each padded by fixDate and the time
   * parts joined by the TimeSep resource; Calendar months count from 0, hence the + 1, so month
   * index 2 prints as 03.
   */
  private String printDate(Date dt) {
    String date = null;
    Calendar c = Calendar.getInstance();
    c.setTime(dt);
    int min = c.get(c.MINUTE);
    int sec = c.get(c.SECOND);
    date = fixDate(c.get(c.MONTH) + 1) + "/" + fixDate(c.get(c.DAY_OF_MONTH) +
        0) +
        "/" + fixDate(c.get(c.YEAR) + 0) + " " +
        fixDate(c.get(c.HOUR_OF_DAY) + 0) +
        getString("TimeSep") + fixDate(min + 0) + getString("TimeSep") +
        fixDate(sec + 0);
    return date;
  }

  /**
   * Menu cell linking url into the named frame; the status variant below differs only in its
   * background color.
   */
  private void doGetLeftSideHref(PrintWriter writer, String url, String frame,
                                 String name) {
    writer.println(HTML_TR);
    writer.print("  <TD VALIGN=MIDDLE ALIGN=CENTER HEIGHT=28 BGCOLOR=" +
                 COLOR_PANEL_BODY + ">");
    writer.print("<A HREF=" + url + " TARGET=" + frame + ">");
    writer.print("<FONT FACE=sans-serif><B>" + name + "</B></FONT></A>");
    writer.print(HTML_TD_END);
    writer.println(HTML_TR_END);
  }

  private void doGetLeftSideStatusHref(PrintWriter writer, String url,
                                       String frame, String name) {
    writer.println(HTML_TR);
    writer.print("  <TD VALIGN=MIDDLE ALIGN=CENTER HEIGHT=28 BGCOLOR=" +
                 COLOR_PANEL_STATUS + ">");
    writer.print("<A HREF=" + url + " TARGET=" + frame + ">");
    writer.print("<FONT FACE=sans-serif><B>" + name + "</B></FONT></A>");
    writer.print(HTML_TD_END);
    writer.println(HTML_TR_END);
  }

  private String doGetKeyAddr(String keyAddr) {
    String s = keyAddr.toLowerCase();
    try {
      for (int i = 0; i < ADDR_TYPES.length; i++) {
        if (s.startsWith(ADDR_TYPES[i].toLowerCase())) {
          String rest = keyAddr.substring(ADDR_TYPES[i].length() + 3,
                                          keyAddr.length());
          return rest.substring(0, rest.indexOf("/"));
        }
      }
    } catch (Exception e) {
    }
    return keyAddr;
  }

  private String doGetKeyServerPath(String keyAddr) {
    String s = keyAddr.toLowerCase();
    try {
      for (int i = 0; i < ADDR_TYPES.length; i++) {
        if (s.startsWith(ADDR_TYPES[i].toLowerCase())) {
          keyAddr = keyAddr.substring(ADDR_TYPES[i].length() + 3,
                                      keyAddr.length());
          return keyAddr.substring(keyAddr.indexOf("/") + 1);
        }
      }
    } catch (Exception e) {
    }
    return keyAddr;
  }

  /**
   * Maps an address to its scheme's option value: https gives 1, http gives 2, and anything else,
   * including null, gives 1. The test is case sensitive; the create form passes http and so
   * preselects http.
   */
  private String doGetKeyAddrTypeIndex(String defaultValue,
                                       String value) {
    String retval = "1";
    try {
      if (value.startsWith(ADDR_TYPES[0])) {
        retval = "1";
      } else if (value.startsWith(ADDR_TYPES[1])) {
        retval = "2";
      }
    } catch (Exception e) {
      retval = "1";
    }
    return retval;
  }

  /**
   * Replaces the five HTML-special characters with entities; null passes through as null.
   */
  private static String htmlEscape(String s) {
    if (s == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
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

  private void doGetDisplayMessage(PrintWriter writer, String msg) {
    writer.println(HTML_BR + HTML_BR + "<FONT SIZE=+1><B>" + msg +
                   "</B></FONT>");
  }

  /**
   * Select of the two schemes with option values 1 and 2, preselecting the one
   * doGetKeyAddrTypeIndex reports for value.
   */
  private void doGetKeyAddrType(PrintWriter writer, String key,
                                String value, String defaultValue) {
    String keyValue = doGetKeyAddrTypeIndex(defaultValue, value);
    writer.print("<SELECT NAME=" + OSGiAgentConstants.keyAddrType + ">");
    for (int i = 0; i < ADDR_TYPES.length; i++) {
      String if_string = String.valueOf(i + 1);
      String selected = "";
      if (if_string.equals(keyValue)) {
        selected = " SELECTED";
      }
      writer.print("<OPTION VALUE=\"" + if_string + "\"" + selected + ">" +
                   ADDR_TYPES[i] + "</OPTION>");
    }
    writer.print("</SELECT>");
  }

  /**
   * When the agent call throws, for example while agentSvc is null, STATE is forced to
   * disconnected so doGetAgentStatus still has a state to show.
   */
  private void getAgentStatus() {
    try {
      agentStatus = agentSvc.getAgentStatus();
    }
    catch (Exception e) {
      if (agentStatus == null) {
        agentStatus = new Hashtable();
      }
      agentStatus.put("STATE", "disconnected");
    }
  }

  /**
   * Draws the status table from the agent's STATE: disconnected shows stopped and ends auto
   * refresh, false shows the text of the message key, and any other value is taken as an active
   * session whose URL_COUNT, XFER_COUNT and INSTALL_COUNT give progress.
   */
  private void doGetAgentStatus(PrintWriter writer) {
    Object str_state = null;
    int xferCount = 0;
    int installCount = 0;

    getAgentStatus();

    writer.println("<TABLE CELLSPACING=1 CELLPADDING=12>");
    writer.println("<TBODY>");

    str_state = agentStatus.get("STATE");
    if (str_state.equals("disconnected")) {
      refreshFlag = false;
      connectingFlag = false;
      writer.println(HTML_TR);
      writer.print("  <TD ALIGN=CENTER BGCOLOR=#FFFFFF><B>" + getString("NLS_STATUS_TITLE"));
      writer.println(" " + getString("NLS_STATUS_STOPPED") + HTML_TD_B_END);
      writer.println(HTML_TR_END);
      writer.println("</TBODY>");
      writer.println(HTML_TABLE_END);
      return;
    } else if (str_state.equals("false")) {
      // The first idle poll after a connect only clears connectingFlag, so the page keeps
      // refreshing until the session starts; a later idle poll stops the refresh.
      if (connectingFlag) connectingFlag = false;
      else refreshFlag = false;
      writer.println(HTML_TR);
      writer.print("<TD ALIGN=CENTER><B>" + getString("NLS_STATUS_TITLE"));
      writer.println(" " + getString(message) + HTML_TD_B_END);
      writer.println(HTML_TR_END);
      writer.println("</TBODY>");
      writer.println(HTML_TABLE_END);
      return;
    }
    connectingFlag = false;
    // Only reached for an active state, which has to carry URL_COUNT and, when that is non-zero,
    // the transfer fields parsed below.
    int urlCount = Integer.parseInt(agentStatus.get("URL_COUNT").toString());
    if (urlCount == 0) {
      writer.println(HTML_TR);
      writer.println("  <TD ALIGN=CENTER BGCOLOR=#FFFFFF><B>" + getString("NLS_STATUS_TITLE"));
      writer.println(" " + getString(message) + HTML_TD_B_END);
      writer.println(HTML_TR_END);
      writer.println("</TBODY>");
      writer.println(HTML_TABLE_END);
      return;
    }
    Date dt = new Date(Long.parseLong(agentStatus.get("XFER_START_TIME").
                                      toString()));
    Calendar c = Calendar.getInstance();
    c.setTime(dt);
    xferCount = Integer.parseInt(agentStatus.get("XFER_COUNT").toString());
    installCount = Integer.parseInt(agentStatus.get("INSTALL_COUNT").
                                    toString());

    writer.println(HTML_TR);
    writer.println(HTML_TD_STATUS_R + getString("NLS_STATUS_TITLE") +
                   HTML_TD_B_END);
    // Example: URL_COUNT 3 and XFER_COUNT 1 shows file 2 of 3 with the byte count; once XFER_COUNT
    // is 3 and INSTALL_COUNT 0 it shows installing 1 of 3, and with both at 3 neither line
    // appears.
    if (xferCount < urlCount) {
      writer.println(HTML_TD_STATUS_L + getString("NLS_STATUS_CURRENT_FILE") +
                     " ");
      writer.print( (xferCount + 1) + " " + getString("NLS_STATUS_OF") + " " +
                   urlCount);
      writer.print(" (" +
                   agentStatus.get("XFER_BYTE_COUNT")
                   + " " + getString("NLS_STATUS_BYTES") + ")" +
                   HTML_TD_B_END);
    }

    if ( (xferCount == urlCount) && (installCount < urlCount)) {
      writer.println(HTML_TD_STATUS_L +
                     getString("NLS_STATUS_INSTALLING_FILE") + " ");
      writer.println( (installCount + 1) + " " +
                     getString("NLS_STATUS_OF") + " " + urlCount +
                     HTML_TD_B_END);
    }

    writer.println(HTML_TD_END);
    writer.println(HTML_TR);
    writer.println("  <TD ALIGN=LEFT  BGCOLOR=#FFFFFF><B>" + "&nbsp;" +
                   HTML_TD_END);
    writer.print(HTML_TD_STATUS_L + getString("NLS_STATUS_START_TIME") +
                 " ");
    writer.println(printDate(dt) + HTML_TD_B_END);
    writer.println(HTML_TR_END);
    writer.println("</TBODY>");
    writer.println(HTML_TABLE_END);
  }

//============== servlet doGets

  private void doGetIndex(HttpServletRequest request, PrintWriter writer) {
    // Top frameset: left menu and right side, each fetched by a further GET on this servlet.
    log.log(LogService.LOG_DEBUG, "doGetIndex()");
    doGetHeader(writer);
    writer.println("<FRAMESET COLS=25%,75%>");
    writer.println("<FRAME SRC=" + request.getServletPath() +
                   PATH_LEFT_SIDE + " NAME=" + PANEL_LEFT_SIDE + ">");
    writer.println("<FRAME SRC=" + request.getServletPath() +
                   PATH_RIGHT_SIDE + " NAME=" + PANEL_RIGHT_SIDE + ">");
    writer.println("</FRAMESET>");
    writer.println(HTML_TABLE_END);
  }

  private void doGetLeftSide(HttpServletRequest request,
                             PrintWriter writer) {
    // Menu frame showing currentAccount and the function links; most links load into the PanelBody
    // frame inside the right side.
    log.log(LogService.LOG_DEBUG, "doGetLeftSide()");
    doGetHeader(writer);
    writer.println("<STYLE TYPE=\"text/css\">");
    writer.println("<!--");
    writer.println("A {text-decoration:none}");
    writer.println("-->");
    writer.println("</STYLE>");
    writer.print("<BODY");
    writer.print(" TEXT=" + COLOR_LEFT_TEXT);
    writer.print(" VLINK=" + COLOR_LEFT_TEXT);
    writer.print(" ALINK=WHITE");
    writer.print(" LINK=" + COLOR_LEFT_TEXT);
    writer.println(" BGCOLOR=" + COLOR_PANEL_LEFT + ">");
    writer.println("<CENTER>");
    writer.println("<FONT SIZE=+2><EM>" + getString("CURRENT_ACCOUNT_FLAG") +
                   "</FONT><EM></EM>" + HTML_BR);
    writer.println("<B><FONT SIZE=+1>" + currentAccount + "</FONT></B>" +
                   HTML_BR + HTML_BR);
    writer.println("<TABLE WIDTH=100% BGCOLOR=" + COLOR_FUNC_BUTTONS +
                   " BORDER=1>");
    writer.println("<TBODY>");
    writer.println(HTML_TR);
    writer.println(
        "<TD VALIGN=MIDDLE ALIGN=CENTER HEIGHT=28 BGCOLOR=#C0C0C0>" +
        "<FONT SIZE=+2>" + getString("FRAME_TITLE_GENERAL_FUNCTIONS") +
        "</FONT></TD>");
    writer.println(HTML_TR_END);
    // Get Updates targets _parent so the whole frameset is replaced and its right frame runs the
    // second connect step.
    doGetLeftSideHref(writer, request.getServletPath() + PATH_CONNECT1,
                        "_parent",
                      getString("FRAME_BUTTON_GET_UPDATES"));
    doGetLeftSideHref(writer, request.getServletPath() + PATH_AVAIL_SOFTWARE,
                      PANEL_BODY,
                      getString("FRAME_BUTTON_AVAILABLE_SOFTWARE"));

    writer.println("</TBODY>");
    writer.println(HTML_TABLE_END);
    writer.println(HTML_BR + HTML_BR);
    writer.println("<TABLE WIDTH=100% BGCOLOR=" + COLOR_FUNC_BUTTONS +
                   " BORDER=1>");
    writer.println("<TBODY>");
    writer.println(HTML_TR);
    writer.println(
        "<TD VALIGN=MIDDLE ALIGN=CENTER HEIGHT=28 BGCOLOR=#C0C0C0>" +
        "<FONT SIZE=+2>" + getString("FRAME_TITLE_ADMIN_FUNCTIONS") +
        "</FONT></TD>");
    writer.println(HTML_TR_END);
    doGetLeftSideHref(writer, request.getServletPath() + PATH_SELECT_ACCOUNT,
                      PANEL_BODY, getString("FRAME_BUTTON_SELECT_ACCOUNT"));
    doGetLeftSideHref(writer, request.getServletPath() + PATH_ACCT_CREATE,
                      PANEL_BODY,
                      getString("FRAME_BUTTON_CREATE_NEW_ACCOUNT"));
    doGetLeftSideHref(writer, request.getServletPath() + PATH_ACCT_EDIT,
                      PANEL_BODY,
                      getString("FRAME_BUTTON_ACCOUNT_CONFIGURATION"));
    doGetLeftSideHref(writer, request.getServletPath() + PATH_DEVICE_INFO,
                      PANEL_BODY,
                      getString("FRAME_BUTTON_DEVICE_INFORMATION"));
    doGetLeftSideHref(writer, request.getServletPath() + PATH_AGENT_EVENT,
                      PANEL_BODY, getString("FRAME_BUTTON_AGENT_EVENT"));
    doGetLeftSideHref(writer, request.getServletPath() + PATH_AGENT_LOG,
                      PANEL_BODY, getString("FRAME_BUTTON_AGENT_LOG"));
    writer.println("</TBODY>");
    writer.println(HTML_TABLE_END);
    doGetTrailer(writer);
  }

  private void doGetRightSide(HttpServletRequest request,
                              PrintWriter writer) {
    // Wraps PanelBody in a one-row frameset so menu links have a named target; the frame starts at
    // currentBody, the body page visited last.
    log.log(LogService.LOG_DEBUG, "doGetRightSide()");
    doGetHeader(writer);
    writer.println("<FRAMESET ROWS=100%>");
    writer.println("<FRAME SRC=" + request.getServletPath() + currentBody +
                   " NAME=" + PANEL_BODY + ">");
    writer.println("</FRAMESET>");
    writer.println("</HTML>");
  }

  private void doGetStatusFast(HttpServletRequest request,
                               HttpServletResponse response,
                               PrintWriter writer) {
    log.log(LogService.LOG_DEBUG, "doGetStatusFast()");
    // Each fast request shortens the refresh by one second down to 1, then redraws the menu.
    if (refreshValue > 1) {
      refreshValue--;
    }
    doGetLeftSide(request, writer);
  }

  private void doGetStatusSlow(HttpServletRequest request,
                               HttpServletResponse response,
                               PrintWriter writer) {
    log.log(LogService.LOG_DEBUG, "doGetStatusSlow()");
    // Each slow request lengthens the refresh by one second up to 60, then redraws the menu.
    if (refreshValue < 60) {
      refreshValue++;
    }
    doGetLeftSide(request, writer);
  }

  private void doGetStatus(HttpServletRequest request,
                           HttpServletResponse response, PrintWriter writer) {
    writer.println("<HTML>");
    writer.println("<HEAD>");
    writer.println("<TITLE> " + getString("NLS_SERVLET_TITLE") + "</TITLE>");

    // The header is written before doGetAgentStatus can clear refreshFlag, so a cleared flag only
    // stops the refresh from the next load on.
    if (refreshFlag) {
      writer.println(
          "<META http-equiv=refresh content=" + refreshValue + ">");
    }

    writer.println("</HEAD>");
    writer.println(
        "<BODY BGCOLOR=" + COLOR_PANEL_STATUS + " TEXT=" +
        COLOR_STATUS_TEXT +
        ">");
    writer.println("<CENTER>");
    doGetAgentStatus(writer);
    doGetTrailer(writer);
  }

  private void doGetConnectAgentToServer1(HttpServletRequest request,
                                          PrintWriter writer) {
    // Step one: turns on auto refresh and points the body at step two, then redraws the whole
    // frameset so the right frame runs step two.
    log.log(LogService.LOG_DEBUG, "doGetConnectAgentToServer1()");
    refreshFlag = true;
    currentBody = PATH_CONNECT2;
    doGetIndex(request, writer);
  }

  private void doGetConnectAgentToServer2(HttpServletRequest request,
                                          PrintWriter writer) {
    log.log(LogService.LOG_DEBUG, "doGetConnectAgentToServer2()");
    // The body is pointed back at account selection before connecting, so later reloads of the
    // right frame do not start another connection.
    currentBody = PATH_SELECT_ACCOUNT;
    refreshFlag = true;
    connectingFlag = true;
    doGetBodyHeader(writer, getString("TITLE_CONNECT_TO_SERVER"),
                    currentAccount);
    try {
      // Agent errors are only logged; the page shows the title alone and the status frame reports
      // progress.
      agentSvc.connectToManagementServer(currentAccount);
    } catch (Exception e) {
      log.log(LogService.LOG_ERROR, "Exception", e);
    }
    doGetTrailer(writer);
  }

  private void doGetDeviceInfo(HttpServletRequest request,
                               PrintWriter writer) {
    // Form for device settings: read-only device ID and model, default account, temporary file
    // location, polling times, log size and log threshold, all read from the agent.
    log.log(LogService.LOG_DEBUG, "doGetDeviceInfo()");
    String defaultAccountID = agentSvc.getDefaultAccountID();
    String value = null;

    Hashtable deviceInfo = agentSvc.getDeviceInfo();
    currentBody = PATH_DEVICE_INFO;
    doGetBodyHeader(writer, getString("TITLE_DEVICE_INFORMATION"),
                    currentAccount);
    writer.println(HTML_FORM_ACTION);
    doGetTableHeader(writer);

    String key = OSGiAgentConstants.keyDevId;
    value = (String) deviceInfo.get(OSGiAgentConstants.keyDevId);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    writer.println(HTML_TD_B_LEFT + value + HTML_TD_B_END);
    writer.println(HTML_TR_END);

    key = OSGiAgentConstants.keyMod;
    value = (String) deviceInfo.get(OSGiAgentConstants.keyMod);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    writer.println(HTML_TD_B_LEFT + value + HTML_TD_B_END);
    writer.println(HTML_TR_END);

    Vector v = agentSvc.getAccounts();

    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString("NLS_DEFAULT_ACCOUNT") +
                   HTML_TD_B_END);
    writer.print(HTML_TD_LEFT);
    writer.print("<SELECT NAME=" + OSGiAgentConstants.keyDefaultAccountID +
                 ">");
    // The default account is written first as the selected option, and the loop skips it so it is
    // not listed twice.
    writer.print("<OPTION VALUE=\"" + defaultAccountID + "\""
                 + " SELECTED >" + defaultAccountID + "</OPTION>");
    Enumeration e = v.elements();
    while (e.hasMoreElements()) {
      String s = (String) e.nextElement();
      if (!s.equals(defaultAccountID)) {
        writer.print(
            "<OPTION VALUE=\"" + s + "\">" + s + "</OPTION>");
      }
    }
    writer.print("</SELECT>");
    writer.println(HTML_TD_END);
    writer.println(HTML_TR_END);
     writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString("PARM_TEMP_FILE_LOCATION") +
                   HTML_TD_B_END);
    writer.print(HTML_TD_LEFT);
    writer.print("<INPUT TYPE=TEXT SIZE=50 NAME=\"" +
                 OSGiAgentConstants.keyTempFileLoc + "\" VALUE=\"" +
                 agentSvc.getTempFileLoc() + "\">" + HTML_BR);
    writer.println(HTML_TD_END);
    writer.println(HTML_TR_END);
     String pollHour = "";
    String pollMinute = "";
    int index = 0;
    String pollingInterval = "";
    boolean enabled = agentSvc.getPollingEnabled();
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT +
                   getString(OSGiAgentConstants.keyPollingEnabled) +
                   HTML_TD_B_END);
    writer.print(HTML_TD_LEFT);
    if (enabled) {
      writer.
          println("<INPUT TYPE=CHECKBOX NAME=" + OSGiAgentServlet.
                  ENABLE_POLLING_CHECKBOX + " VALUE=" +
                  OSGiAgentConstants.keyPollingEnabled + " CHECKED>");
    } else {
      writer.
          println("<INPUT TYPE=CHECKBOX NAME=" + OSGiAgentServlet.
                  ENABLE_POLLING_CHECKBOX + " VALUE=" +
                  OSGiAgentConstants.keyPollingEnabled + " >");
    }
    writer.println(HTML_TD_END);
    writer.println(HTML_TR_END);
    String tmp = "";
    // Stored times are split at the colon into the hour and the two characters after it; an option
    // is preselected only when that text equals its two-digit label, as 01:30 does for 01 and 30.
    // With polling off, no option is marked.
    if (enabled) {
      String temp2 = agentSvc.getPollingInterval();
      index = temp2.indexOf(":");
      pollHour = temp2.substring(0, index);
      pollMinute = temp2.substring(index + 1, index + 3);
    }
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString("PollingInterval") +
                   HTML_TD_B_END);
    writer.println(HTML_TD_END);
    writer.println(HTML_TD_LEFT);
    writer.print("<SELECT NAME=" + POLL_ENABLE_HOUR + ">");
    // Interval hours run 0 to 24, whereas start and stop hours run 0 to 23.
    for (int i = 0; i <= 24; i++) {
      String selected = "";
      if (enabled) {
        if (fixDate(i).equals(pollHour)) {
          selected = " SELECTED";
        }
      }
      writer.print("<OPTION VALUE=\"" + fixDate(i) + "\"" + selected +
                   ">" +
                   fixDate(i) + "</OPTION>");
    }

    writer.print("</SELECT>");
    writer.println(
        "&nbsp;<B>" + getString("HOURS") + "</B>&nbsp;&nbsp;");

    writer.print("<SELECT NAME=" + POLL_ENABLE_MINUTE + ">");
    for (int i = 0; i <= 59; i++) {
      String selected = "";
      if (enabled) {
        if (fixDate(i).equals(pollMinute)) {
          selected = " SELECTED";
        }
      }
      writer.print("<OPTION VALUE=\"" + fixDate(i) + "\"" + selected +
                   ">" +
                   fixDate(i) + "</OPTION>");
    }
    writer.print("</SELECT>");
    writer.println(
        "&nbsp;<B>" + getString("MINUTES") +
        "</B>&nbsp;&nbsp;");
    writer.println(HTML_TD_END);
    writer.println(HTML_TR_END);

    // references needed to generate current page
    String startHour = "";
    String startMinute = "";
    String stopHour = "";
    String stopMinute = "";
    tmp = "";
    if (enabled) {
      String temp2 = agentSvc.getPollingStartTime();
      index = temp2.indexOf(":");
      startHour = temp2.substring(0, index);
      startMinute = temp2.substring(index + 1, index + 3);
    }
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString("PollingStart") +
                   HTML_TD_B_END);
    writer.println(HTML_TD_END);
    writer.println(HTML_TD_LEFT);
    writer.print("<SELECT NAME=" + POLL_START_HOUR + ">");
    for (int i = 0; i <= 23; i++) {
      String selected = "";
      if (enabled) {
        if (fixDate(i).equals(startHour)) {
          selected = " SELECTED";
        }
      }
      writer.print("<OPTION VALUE=\"" + fixDate(i) + "\"" + selected +
                   ">" +
                   fixDate(i) + "</OPTION>");
    }
    writer.print("</SELECT>");
    writer.println(
        "&nbsp;<B>" + getString("TimeSep") + "</B>&nbsp;");

    writer.print("<SELECT NAME=" + POLL_START_MINUTE + ">");
    for (int i = 0; i <= 59; i++) {
      String selected = "";
      if (enabled) {
        if (fixDate(i).equals(startMinute)) {
          selected = " SELECTED";
        }
      }
      writer.print("<OPTION VALUE=\"" + fixDate(i) + "\"" + selected +
                   ">" +
                   fixDate(i) + "</OPTION>");
    }
    writer.print("</SELECT>");
    writer.println(HTML_TD_END);
    writer.println(HTML_TR_END);

    tmp = "";
    if (enabled) {
      String temp2 = agentSvc.getPollingEndTime();
      index = temp2.indexOf(":");
      stopHour = temp2.substring(0, index);
      stopMinute = temp2.substring(index + 1, index + 3);
    }

    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString("PollingEnd") +
                   HTML_TD_B_END);
    writer.println(HTML_TD_END);
    writer.println(HTML_TD_LEFT);
    writer.print("<SELECT NAME=" + POLL_STOP_HOUR + ">");
    for (int i = 0; i <= 23; i++) {
      String selected = "";
      if (enabled) {
        if (fixDate(i).equals(stopHour)) {
          selected = " SELECTED";
        }
      }
      writer.print("<OPTION VALUE=\"" + fixDate(i) + "\"" + selected +
                   ">" +
                   fixDate(i) + "</OPTION>");
    }
    writer.print("</SELECT>");
    writer.println(
        "&nbsp;<B>" + getString("TimeSep") + "</B>&nbsp;");

    writer.print("<SELECT NAME=" + POLL_STOP_MINUTE + ">");
    for (int i = 0; i <= 59; i++) {
      String selected = "";
      if (enabled) {
        if (fixDate(i).equals(stopMinute)) {
          selected = " SELECTED";
        }
      }
      writer.print("<OPTION VALUE=\"" + fixDate(i) + "\"" + selected +
                   ">" +
                   fixDate(i) + "</OPTION>");
    }
    writer.print("</SELECT>");

    writer.println(HTML_TD_END);
    writer.println(HTML_TR_END);

    int index2 = 0;

    int i = agentSvc.getConfigPropertiesforLogging(OSGiAgentConstants.
        PARM_LOG_SIZE, 200);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString("LogSize") + HTML_TD_B_END);
    writer.
        print(HTML_TD_LEFT);
    writer.print("<INPUT TYPE=TEXT SIZE=20 NAME=\"" +
                 OSGiAgentConstants.keyLogSize + "\" VALUE=\"" + i +
                 "\">" + HTML_BR);
    writer.println(HTML_TD_END);
    writer.println(HTML_TR_END);
    String selected = "";
    int j = agentSvc.getConfigPropertiesforLogging(OSGiAgentConstants.
        PARM_LOG_THRESHOLD, 2);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT +
                   getString("LogThreshold") +
                   HTML_TD_B_END);
    writer.println(HTML_TD_END);
    writer.println(HTML_TD_LEFT);
    writer.
        print("<SELECT NAME=" + OSGiAgentConstants.keyLogThreshold + ">");
    // Threshold values 1 to 4 index LOG_SEVERITY_LEVEL from 0; doPostDeviceInfo reverses this with
    // hr2 - 1.
    for (int x = 1; x <= 4; x++) {
      selected = "";
      if (x == j) {
        selected = " SELECTED";
      }
      writer.print("<OPTION VALUE=\"" + x + "\"" + selected +
                   ">" +
                   getString(OSGiAgentConstants.LOG_SEVERITY_LEVEL[x - 1]) +
                   "</OPTION>");
    }
    writer.print("</SELECT>");
    writer.println(HTML_TD_END);
    writer.println(HTML_TR_END);

    writer.println("</TABLE>");
    writer.println("<P>");
    doGetSubmitButton(writer, getString("BUTTON_DEVICE_INFORMATION"));
    writer.println(HTML_FORM_END);
    doGetTrailer(writer);
  }

  private void doGetCreateAccount(HttpServletRequest request,
                                  PrintWriter writer) {
    // Empty account form from initializeAccountData; rows follow the Hashtable's enumeration
    // order, and the client password row appears right after the user name row only when the
    // client password key was enumerated earlier.
    log.log(LogService.LOG_DEBUG, "doGetCreateAccount()");
    String key = null;
    String value = null;
    String cpw = null;
    currentBody = PATH_ACCT_CREATE;

    Hashtable accountData = initializeAccountData("");
    doGetBodyHeader(writer, getString("TITLE_CREATE_ACCOUNT"), currentAccount);
    writer.println(HTML_FORM_ACTION);
    doGetTableHeader(writer);

    key = OSGiAgentConstants.keyAccountID;
    value = (String) accountData.get(key);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    writer.print(HTML_TD_B_LEFT);
    writer.print(
        "<INPUT TYPE=TEXT SIZE=50 NAME=\"" + key + "\" VALUE=\"" + value +
        "\">");
    writer.println(HTML_TD_END);
    writer.println(HTML_TR_END);

    Enumeration e = accountData.keys();
    while (e.hasMoreElements()) {
      key = (String) e.nextElement();
      // The ID has its own row above, and the address is asked for after the loop as scheme, host
      // and path.
      if (key.equals(OSGiAgentConstants.keyAccountID) ||
          key.equals(OSGiAgentConstants.keyAddr)) {}
      else if (key.equals(OSGiAgentConstants.keyClientPW)) {
        cpw = (String) accountData.get(key);
      } else {
        value = (String) accountData.get(key);
        writer.println(HTML_TR);
        writer.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
        writer.print(HTML_TD_LEFT);

        if (key.equals(OSGiAgentConstants.keyServerPW)) {
          writer.
              print("<INPUT TYPE=PASSWORD SIZE=50 NAME=\"" + key +
                    "\" VALUE=\"" + value + "\">");
        } else if (key.equals(OSGiAgentConstants.keyUserName) && (cpw != null)) {
          writer.
              print("<INPUT TYPE=TEXT SIZE=50 NAME=\"" + key +
                    "\" VALUE=\"" +
                    value + "\">");
          writer.println(HTML_TR);
          writer.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.
              keyClientPW) + HTML_TD_B_END);
          writer.print(HTML_TD_LEFT);
          writer.print(
              "<INPUT TYPE=PASSWORD SIZE=50 NAME=\"" +
              OSGiAgentConstants.keyClientPW + "\" VALUE=\"" +
              cpw +
              "\">");
        } else {
          writer.
              print("<INPUT TYPE=TEXT SIZE=50 NAME=\"" + key +
                    "\" VALUE=\"" +
                    value + "\">");
        }
        writer.println(HTML_TD_END);
        writer.println(HTML_TR_END);
      }
    }
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyAddrType) +
                   HTML_TD_B_END);
    writer.print(HTML_TD_LEFT);
    // Passing http preselects option 2, so new accounts start with http.
    doGetKeyAddrType(writer, OSGiAgentConstants.keyAddrType, "http", "2");
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyAddr) +
                   HTML_TD_B_END);
    writer.print(HTML_TD_LEFT);
    writer.print("<INPUT TYPE=TEXT SIZE=50 NAME=\"ServerAddress1\" VALUE=\"\">");
    writer.println(HTML_TD_END);
    writer.println(HTML_TR_END);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString("DM_SERVER_PATH") +
                   HTML_TD_B_END);
    writer.println(HTML_TD_LEFT);
    writer.
        print("<INPUT TYPE=TEXT SIZE=50 NAME=\"ServerAddress2\" VALUE=\"" + HTTP_AUTH_END +
              "\">");
    writer.println(HTML_TD_END);
    writer.println(HTML_TR_END);
    writer.println(HTML_TABLE_END);
    writer.println(HTML_BR);
    writer.println(HTML_P);
    writer.
        println("<INPUT TYPE=CHECKBOX NAME=" + DEFAULT_ACCOUNT_CHECKBOX +
                " VALUE=" +
                OSGiAgentConstants.keyDefaultAccountID + " >");
    writer.println(
        "<B>"
        +
        getString("CHECKBOX_DEFAULT_ACCOUNT") + "</B><BR><P>");
    doGetSubmitButton(writer, getString("BUTTON_CREATE_ACCOUNT"));
    writer.println(HTML_BR);
    writer.println(HTML_FORM_END);
    doGetTrailer(writer);
  }

  private void doGetEditAccount(HttpServletRequest request,
                                PrintWriter writer) {
    // Edit form for currentAccount; when the agent returns no account table, only an invalid-ID
    // message is shown.
    log.log(LogService.LOG_DEBUG, "doGetEditAccount()");
    String key = null;
    String value = null;
    String cpw = null;
    currentBody = PATH_ACCT_EDIT;

    Hashtable accountInfo = agentSvc.getAccountInfo(currentAccount);
    if (accountInfo == null) {
      doGetBodyHeader(writer, getString("TITLE_EDIT_ACCOUNT"), currentAccount);
      doGetDisplayMessage(writer, getString("ERROR_INVALID_ACCOUNT_ID"));
      doGetTrailer(writer);
      return;
    }
    // ServerId is taken out of the table so it is not offered as a field.
    accountInfo.remove("ServerId");
    doGetBodyHeader(writer, getString("TITLE_EDIT_ACCOUNT"), currentAccount);
    writer.println(HTML_FORM_ACTION);
    doGetTableHeader(writer);

    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyAccountID) +
                   HTML_TD_B_END);
    writer.println(HTML_TD_B_LEFT + currentAccount + HTML_TD_B_END);
    writer.println(HTML_TR_END);

    Enumeration e = accountInfo.keys();
    while (e.hasMoreElements()) {
      key = (String) e.nextElement();
      // These keys have their own rows or none; the address is split below, and the auth
      // preference is printed as plain text rather than an input.
      if (key.equals(OSGiAgentConstants.keyAccountID) ||
          key.equals(OSGiAgentConstants.keyAddr) ||
          key.equals(OSGiAgentConstants.keyAddrType) ||
          key.equals(OSGiAgentConstants.keyConRef)) {}
      else if (key.equals(OSGiAgentConstants.keyClientPW)) {
        cpw = (String) accountInfo.get(key);
      } else {
        value = (String) accountInfo.get(key);
        writer.println(HTML_TR);
        writer.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
        writer.print(HTML_TD_LEFT);
        if (key.equals(OSGiAgentConstants.keyAuthPref)) {
          writer.print(value);
        } else if (key.equals(OSGiAgentConstants.keyServerPW)) {
          writer.
              print("<INPUT TYPE=PASSWORD SIZE=50 NAME=\"" + key +
                      "\" VALUE=\"" +
                      value + "\">" +
                      HTML_BR);
        } else if (key.equals(OSGiAgentConstants.keyUserName) && (cpw != null)) {
          writer.
              print("<INPUT TYPE=TEXT SIZE=50 NAME=\"" + key +
                    "\" VALUE=\"" +
                    value + "\">");
          writer.println(HTML_TR);
          writer.
              println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyClientPW) +
                    HTML_TD_B_END);
          writer.print(HTML_TD_LEFT);
          writer.
              print("<INPUT TYPE=PASSWORD SIZE=50 NAME=\"" +
                    OSGiAgentConstants.keyClientPW + "\" VALUE=\"" +
                    cpw + "\">");
        } else {
          writer.
              print("<INPUT TYPE=TEXT SIZE=50 NAME=\"" + key +
                      "\" VALUE=\"" +
                      value + "\">" +
                      HTML_BR);
        }
        writer.println(HTML_TD_END);
        writer.println(HTML_TR_END);
      }
    }
    value = (String) accountInfo.get(OSGiAgentConstants.keyAddr);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyAddrType) +
                   HTML_TD_B_END);
    writer.print(HTML_TD_LEFT);
    doGetKeyAddrType(writer, OSGiAgentConstants.keyAddrType, value, "1");
    writer.println(HTML_TD_END);
    writer.println(HTML_TR_END);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyAddr) +
                   HTML_TD_B_END);
    writer.print(HTML_TD_LEFT);
    writer.print("<INPUT TYPE=TEXT SIZE=50 NAME=\"ServerAddress1\" VALUE=\"" +
                 doGetKeyAddr(value) + "\">");

    writer.println(HTML_TD_END);
    writer.println(HTML_TR_END);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString("DM_SERVER_PATH") +
                   HTML_TD_B_END);
    writer.println(HTML_TD_LEFT);
    writer.print("<INPUT TYPE=TEXT SIZE=50 NAME=\"ServerAddress2\" VALUE=\"" +
                 doGetKeyServerPath(value) + "\">");
    writer.println(HTML_TD_END);
    writer.println(HTML_TR_END);
    writer.println(HTML_TABLE_END);
    // The account ID is shown as text, so a hidden field carries it in the submission.
    writer.println(" <INPUT TYPE=HIDDEN NAME=AccountID VALUE=\"" +
                   currentAccount + "\">");
    writer.println(HTML_P);
    // The default checkbox starts checked for the default account; clearing it on update makes
    // doPostAccountCreate print the account-is-default warning.
    if (currentAccount.equals(agentSvc.getDefaultAccountID())) {
      writer.
          println("<INPUT TYPE=CHECKBOX NAME=" + DEFAULT_ACCOUNT_CHECKBOX +
                  " VALUE=" +
                  OSGiAgentConstants.keyDefaultAccountID + " CHECKED>" +
                  "<B>" + getString("CHECKBOX_DEFAULT_ACCOUNT") + "</B><P>");
    } else {
      writer.
          println("<INPUT TYPE=CHECKBOX NAME=" + DEFAULT_ACCOUNT_CHECKBOX +
                  " VALUE=" +
                  OSGiAgentConstants.keyDefaultAccountID + ">" +
                  "<B>" + getString("CHECKBOX_DEFAULT_ACCOUNT") + "</B><P>");
    }
    // Both buttons submit the same form; doPost tells update from delete by the label.
    doGetSubmitButton(writer, getString("BUTTON_UPDATE_ACCOUNT"));
    writer.println("&nbsp;&nbsp;");
    doGetSubmitButton(writer, getString("BUTTON_DELETE_ACCOUNT"));
    writer.println(HTML_FORM_END);
    doGetTrailer(writer);
  }

  private void doGetAvailableSoftware(HttpServletRequest request,
                                      PrintWriter writer) {
    // Asks the agent for the software list, then waits for eventCallBack to report that it is
    // complete; on a failed request or when no list arrives, only the title is shown.
    log.log(LogService.LOG_DEBUG, "doGetAvailableSoftware()");
    // The error flag from a failed install is read once and cleared, so it shows on this page
    // only.
    boolean noListSelected = NoSoftwareSelectedError;
    NoSoftwareSelectedError = false;
    // The body is pointed at account selection, so redrawing the frameset does not fetch the list
    // again.
    currentBody = PATH_SELECT_ACCOUNT;

    // Cleared before the request so a flag left from an earlier list cannot end the wait early.
    softwareListFlag = false;
    try {
      agentSvc.requestSoftwareList(currentAccount);
    } catch (Exception e) {
      doGetBodyHeader(writer, getString("TITLE_AVAILABLE_SOFTWARE"),
                      currentAccount);
      doGetTrailer(writer);
      return;
    }
    // Polls once a second for up to 10 seconds, holding the request thread meanwhile.
    for (int i = 0; i < 10; i++) {
      mySleep(1);
      if (softwareListFlag) {
        break;
      }
    }
    if (!softwareListFlag) {
      doGetBodyHeader(writer, getString("TITLE_AVAILABLE_SOFTWARE"),
                      currentAccount);
      doGetTrailer(writer);
      return;
    }
    softwareList = agentSvc.getSoftwareList();

    doGetBodyHeader(writer, getString("TITLE_AVAILABLE_SOFTWARE"),
                    currentAccount);
    writer.println(HTML_FORM_ACTION);
    writer.println(HTML_TABLE);
    writer.println(HTML_TR);
    writer.println(" <TD>");
    writer.println("<SELECT NAME=" + OSGiAgentConstants.keyBundleID +
                   " SIZE=15>");
    // Only the first option written is preselected.
    String selected = " SELECTED";
    String key;
    String name;
    Enumeration e = softwareList.keys();
    while (e.hasMoreElements()) {
      key = (String) e.nextElement();
      name = (String) softwareList.get(key);
      // Names ending in - null lose those six characters, so Foo 1.0 - null becomes Foo 1.0 with a
      // trailing space.
      if ((name.endsWith("- null")))
        name = name.substring(0, name.length() - 6);
      writer.println("<OPTION VALUE=\"" + key + "\"" + selected + ">" + name +
                     "</OPTION>");
      selected = "";
    }
    // Trailing option of value 0 padded with 130 spaces to widen the list; doPostSoftwareInstall
    // treats 0 as no selection.
    writer.print("<OPTION VALUE=\"0\">");
    for (int i = 0; i < 130; i++) {
      writer.print("&nbsp;");
    }
    writer.println("</OPTION>");
    writer.print("</SELECT>");
    writer.println(HTML_TD_END);
    writer.println(HTML_TR_END);
    writer.println(HTML_TABLE_END + HTML_P);
    doGetSubmitButton(writer, getString("BUTTON_SOFTWARE_INSTALL"));
    writer.println("&nbsp;&nbsp;");
    doGetSubmitButton(writer, getString("BUTTON_SOFTWARE_REFRESH"));

    if (noListSelected) {
      writer.println(HTML_P);
      writer.println(getString("ERROR_MAKE_A_SELECTION"));
    }
    writer.println(HTML_FORM_END);
    doGetTrailer(writer);
  }

  private void doGetAgentLog(HttpServletRequest request,
                             PrintWriter writer) {
    // Shows framework log entries written by the agent's bundle, each prefixed with its printDate
    // time; uses logReader from start and agentBundle from addingService.
    log.log(LogService.LOG_DEBUG, "doGetAgentLog()");
    currentBody = PATH_AGENT_LOG;

    doGetBodyHeader(writer, getString("TITLE_AGENT_LOG"), currentAccount);
    writer.println("<TEXTAREA READONLY ROWS=20 COLS=80>");

    Enumeration logs = logReader.getLog();
    while (logs.hasMoreElements()) {
      LogEntry entry = (LogEntry) logs.nextElement();

      if (entry.getBundle() != null && entry.getBundle().equals(agentBundle)) {
        long time = entry.getTime();
        Date dt = new Date(time);
        String logmsg = "[" + printDate(dt) + "] " +
            (entry.getMessage().trim());
        if (logmsg.length() <= AGENT_LOG_WIDTH) {
          writer.println(logmsg);
        } else {
          // wrap long entries, indenting continuation lines past the date column
          writer.println(logmsg.substring(0, AGENT_LOG_WIDTH));
          // Example: a 200-character entry prints characters 0 to 80, then loop = (120 / 58) + 1 =
          // 3 continuation lines covering 80 to 138, 138 to 196 and 196 to 200, the last end
          // clamped to the length.
          int loop = ( (logmsg.length() - AGENT_LOG_WIDTH) / AGENT_LOG_TEXT) +
              1;
          for (int i = 0; i < loop; i++) {
            int startPos = AGENT_LOG_WIDTH + i * AGENT_LOG_TEXT;
            int endPos = startPos + AGENT_LOG_TEXT;
            if (endPos > logmsg.length()) {
              endPos = logmsg.length();
            }
            writer.println("                      " + logmsg.substring(startPos, endPos));
          }
        }
      }
    }
    writer.println("</TEXTAREA>");
    writer.println(HTML_P);
    // The refresh button posts back, and doPostAgentLog answers with a redirect to this page.
    writer.println(HTML_FORM_ACTION);
    doGetSubmitButton(writer, getString("BUTTON_LOG_REFRESH"));
    writer.println(HTML_FORM_END);
    doGetTrailer(writer);
  }
  //========= agent event
  private void doGetAgentEvent(HttpServletRequest request,
                               PrintWriter writer) {
    // Shows the ring of agent event lines newest first, as produced by OSGiEventLogDisplay.
    log.log(LogService.LOG_DEBUG, "doGetAgentEvent()");
    currentBody = PATH_AGENT_EVENT;

    doGetBodyHeader(writer, getString("TITLE_AGENT_EVENT"), currentAccount);
    writer.println("<TEXTAREA READONLY ROWS=20 COLS=80>");
    OSGiEventLogDisplay(writer);
    writer.println("</TEXTAREA>");
    writer.println(HTML_P);
    writer.println(HTML_FORM_ACTION);
    doGetSubmitButton(writer, getString("BUTTON_EVENT_REFRESH"));
    writer.println(HTML_FORM_END);
    doGetTrailer(writer);
  }

  private void doGetSelectAccount(HttpServletRequest request,
                                  HttpServletResponse response,
                                  PrintWriter writer) {
    // Reached for any path that is not a command: the path info minus its leading slash is taken
    // as an account name and made current only when the agent lists it. An account named like a
    // command path is routed to that command instead.
    log.log(LogService.LOG_DEBUG, "doGetSelectedAccount()");
    currentBody = PATH_SELECT_ACCOUNT;
    String temp = request.getPathInfo();
    String acctName = temp.substring(1, temp.length());
    try {
      // Re-decodes the name from its ISO-8859-1 bytes as UTF-8, as i18nConvert does; if that fails
      // the name stays as read.
      acctName = new String(acctName.getBytes("ISO-8859-1"), "UTF-8");
    }catch (Exception ignored) {
    }

    Vector v = agentSvc.getAccounts();
    Enumeration e = v.elements();
    String account;
    while (e.hasMoreElements()) {
      account = (String) e.nextElement();
      if (account.equals(acctName)) {
        currentAccount = acctName;
        break;
      }
    }
    try {
      // Sends the left frame to the menu so it shows the newly current account.
      response.sendRedirect(SERVLET_URL + PATH_LEFT_SIDE);
    } catch (Exception ignored) {
    }
  }

  private void doGetSelectAccountDisplay(HttpServletRequest request,
                                         HttpServletResponse response,
                                         PrintWriter writer) {
    // Lists each account as a link to servlet path + / + name targeted at the left frame, so a
    // click passes through doGetSelectAccount and the menu reloads with that account current.
    log.log(LogService.LOG_DEBUG, "doGetSelectedAccountDisplay()");
    currentBody = PATH_SELECT_ACCOUNT;

    Vector v = agentSvc.getAccounts();
    doGetBodyHeader(writer, getString("TITLE_SELECT_ACCOUNT"), currentAccount);
    writer.println(HTML_BR);
    writer.println("<TABLE BORDER=1 CELLPADDING=5 CELLSPACING=1>");
    Enumeration e = v.elements();
    String account;
    while (e.hasMoreElements()) {
      account = (String) e.nextElement();
      writer.println(HTML_TR);
      writer.println("<TD ALIGN=CENTER WIDTH=200>" +
                     "<FONT SIZE=+1><B><A HREF=\"" + request.getServletPath() +
                     "/"
                     + account + "\" TARGET=" + PANEL_LEFT_SIDE + ">" +
                     account + "</A></B></FONT>&nbsp;</TD>");
      writer.println(HTML_TR_END);
    }
    writer.println(HTML_TABLE_END);
    doGetTrailer(writer);
  }

  public void doGet(HttpServletRequest request,
                    HttpServletResponse response) {
    String path = null;
    PrintWriter writer = null;
    // Entry point for GET: writes a common preamble, then routes on path info; no path gives the
    // frameset, known paths their page, and anything else an account selection.
    response.setContentType("text/html;charset=utf-8");
    try {
      // If the writer cannot be obtained nothing more is sent.
      writer = response.getWriter();
      writer.println("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
      writer.println("<!--(C) Copyright Acme Systems 2003,2004   All Rights Reserved.-->");
      writer.println("<!--US Government Users Restricted Rights - Use, duplication or disclosure-->");
      writer.println("<!--restricted by GSA ADP Schedule Contract with Acme Systems.-->");
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    path = request.getPathInfo();
    if ( (path == null) || path.equals("")) {
      //handle request for index.
      doGetIndex(request, writer);
      return;
    }
    if (path.equals(PATH_LEFT_SIDE)) {
      doGetLeftSide(request, writer);
    } else if (path.equals(PATH_RIGHT_SIDE)) {
      doGetRightSide(request, writer);
    } else if (path.equals(PATH_STATUS)) {
      doGetStatus(request, response, writer);
    } else if (path.equals(PATH_STATUS_FAST)) {
      doGetStatusFast(request, response, writer);
    } else if (path.equals(PATH_STATUS_SLOW)) {
      doGetStatusSlow(request, response, writer);
    } else if (path.equals(PATH_SELECT_ACCOUNT)) {
      lastButton = PATH_SELECT_ACCOUNT;
      doGetSelectAccountDisplay(request, response, writer);
    } else if (path.equals(PATH_CONNECT1)) {
      lastButton = PATH_CONNECT1;
      doGetConnectAgentToServer1(request, writer);
    } else if (path.equals(PATH_CONNECT2)) {
      lastButton = PATH_CONNECT1;
      doGetConnectAgentToServer2(request, writer);
    } else if (path.equals(PATH_AVAIL_SOFTWARE)) {
      lastButton = PATH_AVAIL_SOFTWARE;
      doGetAvailableSoftware(request, writer);
    } else if (path.equals(PATH_ACCT_EDIT)) {
      lastButton = PATH_ACCT_EDIT;
      doGetEditAccount(request, writer);
    } else if (path.equals(PATH_ACCT_CREATE)) {
      lastButton = PATH_ACCT_CREATE;
      doGetCreateAccount(request, writer);
    } else if (path.equals(PATH_DEVICE_INFO)) {
      lastButton = PATH_DEVICE_INFO;
      doGetDeviceInfo(request, writer);
    } else if (path.equals(PATH_AGENT_LOG)) {
      lastButton = PATH_AGENT_LOG;
      doGetAgentLog(request, writer);
    } else if (path.equals(PATH_AGENT_EVENT)) {
      lastButton = PATH_AGENT_EVENT;
      doGetAgentEvent(request, writer);
    }
    else {
      doGetSelectAccount(request, response, writer);
    }
  }

  //============================== servlet doPost

  public void doPostDeviceInfo(HttpServletRequest request,
                               HttpServletResponse response,
                               PrintWriter writer) {
    // Applies the device form and echoes each saved value in a table.
    log.log(LogService.LOG_DEBUG, "doPostDeviceInfo()");
    String value = null;
    String key = null;
    String temp = null;

    Hashtable deviceInfo = agentSvc.getDeviceInfo();
    doGetBodyHeader(writer, getString("TITLE_DEVICE_INFORMATION"),
                    currentAccount);
    writer.println(HTML_P);
    doGetTableHeader(writer);
    key = OSGiAgentConstants.keyDevId;
    value = (String) deviceInfo.get(key);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    writer.println(HTML_TD_B_LEFT + value + HTML_TD_B_END);
    writer.println(HTML_TR_END);

    key = OSGiAgentConstants.keyMod;
    value = (String) deviceInfo.get(key);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    writer.println(HTML_TD_B_LEFT + value + HTML_TD_B_END);
    writer.println(HTML_TR_END);

    key = OSGiAgentConstants.keyDefaultAccountID;
    temp = getParameter(request, key);
    agentSvc.setDefaultAccountID(temp);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT +
                   getString("CHECKBOX_DEFAULT_ACCOUNT") + HTML_TD_B_END);
    writer.println(HTML_TD_B_LEFT + temp + HTML_TD_B_END);
    writer.println(HTML_TR_END);

    key = OSGiAgentConstants.keyTempFileLoc;
    temp = getParameter(request, key);
    temp = temp.trim();
    agentSvc.setTempFileLoc(temp);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT +
                   getString("PARM_TEMP_FILE_LOCATION") + HTML_TD_B_END);
    writer.println(HTML_TD_B_LEFT + temp + HTML_TD_B_END);
    writer.println(HTML_TR_END);

    String check = request.getParameter(ENABLE_POLLING_CHECKBOX);
    String hr = getParameter(request, POLL_ENABLE_HOUR);
    String mn = getParameter(request, POLL_ENABLE_MINUTE);

    // Polling is turned off when the checkbox is missing or the interval is 00:00; otherwise
    // interval, start and stop are stored as HH:MM.
    if (check == null || (hr.equals("00") && mn.equals("00"))) {
      agentSvc.setPollingEnabled(false);
      writer.println(HTML_TR);
      writer.println(
          HTML_TD_B_RIGHT +
          getString(OSGiAgentConstants.keyPollingInterval) +
          HTML_TD_B_END);
      writer.println(
          HTML_TD_B_LEFT + getString("PollingDisabled") +
          HTML_TD_B_END);
      writer.println(HTML_TR_END);
    } else {
      key = OSGiAgentConstants.keyPollingInterval;
      agentSvc.setPollingInterval(hr + ":" + mn);
      writer.println(HTML_TR);
      writer.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
      writer.println(HTML_TD_B_LEFT + hr +
                     getString("TimeSep") + mn + HTML_TD_B_END);
      writer.println(HTML_TR_END);

      hr = getParameter(request, POLL_START_HOUR);
      mn = getParameter(request, POLL_START_MINUTE);
      key = OSGiAgentConstants.keyPollingStart;
      agentSvc.setPollingStartTime(hr + ":" + mn);
      writer.println(HTML_TR);
      writer.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
      writer.println(HTML_TD_B_LEFT + hr +
                     getString("TimeSep") + mn + HTML_TD_B_END);
      writer.println(HTML_TR_END);

      hr = getParameter(request, POLL_STOP_HOUR);
      mn = getParameter(request, POLL_STOP_MINUTE);
      key = OSGiAgentConstants.keyPollingEnd;
      agentSvc.setPollingEndTime(hr + ":" + mn);
      writer.println(HTML_TR);
      writer.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
      writer.println(HTML_TD_B_LEFT + hr +
                     getString("TimeSep") + mn + HTML_TD_B_END);
      writer.println(HTML_TR_END);
      // Polling is enabled only after the interval, start and stop times are all set.
      agentSvc.setPollingEnabled(true);
    }

    // A non-numeric log size or threshold makes parseInt throw out of this handler after the
    // earlier settings were already applied.
    int hr2 = Integer.parseInt(getParameter(request,
        OSGiAgentConstants.keyLogSize));
    agentSvc.setConfigPropertiesforLogging(OSGiAgentConstants.PARM_LOG_SIZE,
                                           hr2);
    key = OSGiAgentConstants.keyLogSize;
    writer.println(HTML_TR);
    writer.
        println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    writer.println(HTML_TD_B_LEFT + hr2 + HTML_TD_B_END);
    writer.println(HTML_TR_END);

    hr2 = Integer.parseInt(getParameter(request,
                                        OSGiAgentConstants.keyLogThreshold));
    agentSvc.setConfigPropertiesforLogging(
        OSGiAgentConstants.PARM_LOG_THRESHOLD, hr2);
    key = OSGiAgentConstants.keyLogThreshold;
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    writer.println(
        HTML_TD_B_LEFT +
        getString(OSGiAgentConstants.LOG_SEVERITY_LEVEL[hr2 - 1]) +
        HTML_TD_B_END);
    writer.println(HTML_TR_END);

    writer.println(HTML_TABLE_END);
    writer.println(HTML_P);
    writer.print(HTML_BR);
    writer.print("<FONT SIZE=+1><B>"+getString("MSG_DEVICE_CONFIGURATION_SAVED")+"</B></FONT>");
    writer.println(HTML_BR);
    doGetTrailer(writer);

  }

  public void doPostAccountCreate(HttpServletRequest request,
                                  HttpServletResponse response,
                                  PrintWriter writer) {
    // Handles both create and update, told apart by the button label. Each field is then read from
    // the request, trimmed and put into the table, passwords being echoed as one asterisk per
    // character, and the table goes to addAccount under the ID.
    log.log(LogService.LOG_DEBUG, "doPostAccountCreate()");
    String key = null;
    String value = null;
    String cpw = null;

    String button = getParameter(request, BUTTON_NAME);

    String accountId = getParameter(request, OSGiAgentConstants.keyAccountID);
    accountId = accountId.trim();

    if (button.equals(getString("BUTTON_CREATE_ACCOUNT"))) {
      doGetBodyHeader(writer, getString("TITLE_CREATE_ACCOUNT"),
                      currentAccount);
    } else {
      doGetBodyHeader(writer, getString("TITLE_EDIT_ACCOUNT"), currentAccount);
    }

    Hashtable account = agentSvc.getAccountInfo(accountId);

    // An ID of only spaces is empty after the trim and is rejected here; create is also refused
    // for an ID the agent already knows.
    if (accountId.equals("")) {
      doGetDisplayMessage(writer, getString("ERROR_INVALID_ACCOUNT_ID"));
      doGetTrailer(writer);
      return;
    } else if ( (account != null) &&
               button.equals(getString("BUTTON_CREATE_ACCOUNT"))) {
      doGetDisplayMessage(writer, getString("ERROR_ACCOUNT_ALREADY_EXISTS"));
      doGetTrailer(writer);
      return;
    } else {

      if (button.equals(getString("BUTTON_CREATE_ACCOUNT"))) {
        account = initializeAccountData(accountId);
      } else {
        account = agentSvc.getAccountInfo(accountId);
      }
      // For update, a missing stored account also stops here, reusing the already-exists message.
      if (null == account) {
        doGetDisplayMessage(writer, getString("ERROR_ACCOUNT_ALREADY_EXISTS"));
        doGetTrailer(writer);
        return;
      }
    }
    writer.println(HTML_P);
    doGetTableHeader(writer);
    key = OSGiAgentConstants.keyAccountID;
    account.put(key, accountId);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    writer.println(HTML_TD_B_LEFT + htmlEscape(accountId) + HTML_TD_B_END);
    writer.println(HTML_TR_END);

    key = OSGiAgentConstants.keyUserName;
    value = getParameter(request, key);
    value = value.trim();
    account.put(key, value);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    writer.println(HTML_TD_B_LEFT + value + HTML_TD_B_END);
    writer.println(HTML_TR_END);

    key = OSGiAgentConstants.keyClientPW;
    cpw = getParameter(request, key);
    cpw = cpw.trim();
    String cpwBullets = "";
    for (int i = 0; i < cpw.length(); i++) {
      cpwBullets += "*";
    }
    account.put(key, cpw);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    writer.println(HTML_TD_B_LEFT + cpwBullets + HTML_TD_B_END);
    writer.println(HTML_TR_END);

    key = OSGiAgentConstants.keyServerPW;
    value = getParameter(request, key);
    value = value.trim();
    String vBullets = "";
    for (int i = 0; i < value.length(); i++) {
      vBullets += "*";
    }

    account.put(key, value);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString(key) + HTML_TD_B_END);
    writer.println(HTML_TD_B_LEFT + vBullets + HTML_TD_B_END);
    writer.println(HTML_TR_END);

    key = OSGiAgentConstants.keyAddrType;
    String keyType = getParameter(request, key);
    // Option value 1 or 2 from the scheme select, used below as an ADDR_TYPES index after
    // subtracting 1.
    int retval = (new Integer(keyType)).intValue();
    // keyAddrType is stored as 1 whatever was chosen; the chosen scheme is carried in the address
    // prefix instead.
    value = "1";

    account.put(key, value);

    key = OSGiAgentConstants.keyAddr;
    String s1 = getParameter(request, "ServerAddress1");
    s1 = s1.trim();
    String s2 = getParameter(request, "ServerAddress2");
    s2 = s2.trim();

    value = ADDR_TYPES[retval - 1] + "://" + s1 + "/" + s2;
    account.put(key, value);
    writer.println(HTML_TR);
    writer.println(HTML_TD_B_RIGHT + getString(OSGiAgentConstants.keyAddr) +
                   HTML_TD_B_END);
    writer.println(HTML_TD_B_LEFT + value + HTML_TD_B_END);
    writer.println(HTML_TR_END);

    agentSvc.addAccount(accountId, account);
    String defaultId = agentSvc.getDefaultAccountID();

    String checkBoxValue = request.getParameter(DEFAULT_ACCOUNT_CHECKBOX);
    // Checking the box makes this account the default; updating the current default with the box
    // cleared only prints a warning and leaves the default as it was; other cases leave the
    // default untouched.
    if( (checkBoxValue != null) &&
         checkBoxValue.equals(OSGiAgentConstants.keyDefaultAccountID) ) {
      writer.println(HTML_TR);
      writer.println(HTML_TD_B_RIGHT + getString("NLS_DEFAULT_ACCOUNT") +
                     HTML_TD_B_END);
      writer.println(HTML_TD_B_LEFT + htmlEscape(accountId) + HTML_TD_B_END);
      writer.println(HTML_TR_END);
      writer.println(HTML_TABLE_END);
      writer.println(HTML_P);
      agentSvc.setDefaultAccountID(accountId);
    } else if (button.equals(getString("BUTTON_UPDATE_ACCOUNT")) &&
               checkBoxValue == null &&
               accountId.equals(defaultId)) {
      writer.println(HTML_TABLE_END);
      writer.println(HTML_P);
      writer.println(HTML_BR);
      writer.println(getString("ERROR_ACCOUNT_IS_DEFAULT"));
    } else {
      writer.println(HTML_TABLE_END);
      writer.println(HTML_P);
    }

    doGetDisplayMessage(writer,getString("MSG_ACCOUNT_SAVED"));
    doGetTrailer(writer);

  }

  public void doPostAccountDelete(HttpServletRequest request,
                                  HttpServletResponse response,
                                  PrintWriter writer) {
    // Deletes the account named in the form unless it is the default, then makes the default
    // account current so currentAccount does not name a deleted account.
    log.log(LogService.LOG_DEBUG, "doPostAccountDelete()");

    doGetBodyHeader(writer,getString("TITLE_DELETE_ACCOUNT"), currentAccount);
    String accountId = getParameter(request, OSGiAgentConstants.keyAccountID);
    String defaultId = agentSvc.getDefaultAccountID();
    if (defaultId.equals(accountId) == false) {
      doGetDisplayMessage(writer, htmlEscape(accountId));
      doGetDisplayMessage(writer, getString("MSG_ACCOUNT_DELETED"));
      agentSvc.deleteAccount(accountId);
      currentAccount = agentSvc.getDefaultAccountID();
    } else {
      doGetDisplayMessage(writer, htmlEscape(accountId));
      doGetDisplayMessage(writer, getString("MSG_ACCOUNT_NOT_DELETED"));
      doGetDisplayMessage(writer, getString("ERROR_CANNOT_DELETE_DEFAULT"));
    }
    doGetTrailer(writer);
  }

  public void doPostAgentLog(HttpServletRequest request,
                             HttpServletResponse response,
                             PrintWriter writer) {
    // Answers the refresh button with a redirect, so the browser fetches the log page by GET and a
    // reload does not post the form again.
    log.log(LogService.LOG_DEBUG, "doPostAgentLog()");
    try {
      response.sendRedirect(request.getRequestURI() + PATH_AGENT_LOG);
    } catch (Exception ignored) {
    }
  }

  public void doPostAgentEvent(HttpServletRequest request,
                               HttpServletResponse response,
                               PrintWriter writer) {
    // Same redirect pattern for the event page.
    log.log(LogService.LOG_DEBUG, "doPostAgentEvent()");
    try {
      response.sendRedirect(request.getRequestURI() + PATH_AGENT_EVENT);
    } catch (Exception ignored) {
    }
  }

  public void doPostSoftwareInstall(HttpServletRequest request,
                                    HttpServletResponse response,
                                    PrintWriter writer) {
    String bundleName;
    // No selection, or the padding option 0, sets NoSoftwareSelectedError and redirects to the
    // list, which shows the error once. Otherwise the name comes from softwareList filled by the
    // last list page, and the agent installs bundleID for the current account. Exceptions are
    // printed to standard output and no page body is written.
    log.log(LogService.LOG_DEBUG, "doPostSoftwareInstall()");
    NoSoftwareSelectedError = false;
    String bundleID = getParameter(request, OSGiAgentConstants.keyBundleID);
    try {
      if ( (bundleID == null) || bundleID.equals("0")) {
        NoSoftwareSelectedError = true;
        response.sendRedirect(request.getRequestURI() + PATH_AVAIL_SOFTWARE);
      } else {
        bundleName = (String) softwareList.get(bundleID);
        agentSvc.installBundle(currentAccount, bundleID);
        doGetBodyHeader(writer, getString("TITLE_INSTALL_SOFTWARE"), currentAccount);
        doGetDisplayMessage(writer, bundleName);
        doGetTrailer(writer);
      }
    }
    catch (BundleException e) {
      System.out.println(e.getMessage());
    } catch (Exception ee) {
      System.out.println("Agent Service Not Found");
    }
  }

  public void doPostSoftwareRefresh(HttpServletRequest request,
                                    HttpServletResponse response,
                                    PrintWriter writer) {
    // Redirect to the list page, which requests a fresh list from the agent.
    log.log(LogService.LOG_DEBUG, "doPostSoftwareRefresh()");
    try {
      response.sendRedirect(request.getRequestURI() + PATH_AVAIL_SOFTWARE);
    } catch (Exception ignored) {
    }
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) {
    // Entry point for POST. A POST to /ConnectAgentToServer is a server notification: unless the
    // properties file is missing or turns external notifications off, the server ID is taken from
    // the query string and the agent connects for that account.
    log.log(LogService.LOG_DEBUG, "doPost()");
    String path = null;
    PrintWriter writer = null;
    response.setContentType("text/html;charset=utf-8");
    try {
      writer = response.getWriter();
      writer.println("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
      writer.println("<!--(C) Copyright Acme Systems 2003,2004   All Rights Reserved.-->");
      writer.println("<!--US Government Users Restricted Rights - Use, duplication or disclosure-->");
      writer.println("<!--restricted by GSA ADP Schedule Contract with Acme Systems.-->");
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    String button;
    path = request.getPathInfo();
    if ( (path != null) && !path.equals("")) {

      if (path.equals("/ConnectAgentToServer") == true) {
        boolean runPost = true;

        String allowExternal = null;
        // A missing file, or a file without the key (getString throws), turns the notification off
        // as well.
        String tmpname = getServletPropertiesPath();
        if (tmpname == null) {
          runPost = false;
        }
        if (runPost) {
          File f = new File(tmpname);
          try {
            FileInputStream fileInputStream = new FileInputStream(f);
            PropertyResourceBundle bundle = null;
            try {
              bundle = new PropertyResourceBundle(fileInputStream);
            } finally {
              fileInputStream.close();
            }
            allowExternal = bundle.getString(OSGiAgentConstants.
                                             keyAllowExternalNotifications);
          } catch (Exception e) {
            runPost = false;
            allowExternal = null;
          }
        }
        //Don't change runpost if allowExternal is null unless test tells us to stop
        if (allowExternal != null && allowExternal.trim().equalsIgnoreCase("no")) {
          runPost = false;
        }
        if (runPost) {
          try {
            String qs = request.getQueryString();
            String serverID = GetServerIDFromNotification(qs);
            // Empty means no account matched and the default-account fallback was not allowed.
            if (serverID.equals("")) {
              log.log(LogService.LOG_ERROR, "Notification error: Either an invalid account was specified, or default notification is not allowed at this client.");
            } else {
              agentSvc.connectToManagementServer(serverID);
            }
          }
          catch (Exception e) {
            log.log(LogService.LOG_DEBUG, "Exception", e);
          }
        }
      }
    }

    // Tested on the URI rather than path info, so notification requests never reach the button
    // dispatch, even when runPost was false.
    if (request.getRequestURI().endsWith(PATH_CONNECT)) {
      // notification requests only trigger a connection to the server
      return;
    }

    // Labels come from the resource bundle, so changing a button text there changes the command it
    // triggers; an unknown or missing label writes nothing beyond the preamble.
    button = getParameter(request, BUTTON_NAME);
    if (button != null) {
      if (button.equals(getString("BUTTON_DEVICE_INFORMATION"))) {
        doPostDeviceInfo(request, response, writer);
      } else if (button.equals(getString("BUTTON_CREATE_ACCOUNT"))) {
        doPostAccountCreate(request, response, writer);
      } else if (button.equals(getString("BUTTON_DELETE_ACCOUNT"))) {
        doPostAccountDelete(request, response, writer);
      } else if (button.equals(getString("BUTTON_UPDATE_ACCOUNT"))) {
        doPostAccountCreate(request, response, writer);
      } else if (button.equals(getString("BUTTON_LOG_REFRESH"))) {
        doPostAgentLog(request, response, writer);
      } else if (button.equals(getString("BUTTON_EVENT_REFRESH"))) {
        doPostAgentEvent(request, response, writer);
      } else if (button.equals(getString("BUTTON_SOFTWARE_INSTALL"))) {
        doPostSoftwareInstall(request, response, writer);
      } else if (button.equals(getString("BUTTON_SOFTWARE_REFRESH"))) {
        doPostSoftwareRefresh(request, response, writer);
      }
    }
  }

  private String GetServerIDFromNotification(String QueryString) {
    // Finds the account a notification refers to by matching the decoded ID against the agent's
    // accounts, ignoring case. With no match, the default account is returned unless the
    // properties file is missing, lacks the default-notification key or sets it to no; then the
    // empty string is returned.
    String SID = "";
    boolean runNull = true;
    String allowDefault = null;
    String tmpname = getServletPropertiesPath();
    if (tmpname == null) {
      runNull = false;
    }
    if (runNull) {
      File f = new File(tmpname);
      try {
        FileInputStream fileInputStream = new FileInputStream(f);
        PropertyResourceBundle bundle = null;
        try {
          bundle = new PropertyResourceBundle(fileInputStream);
        } finally {
          fileInputStream.close();
        }
        allowDefault = bundle.getString(OSGiAgentConstants.
                                        keyAllowDefaultAccountForNotifications);
      } catch (Exception e) {
        runNull = false;
        allowDefault = null;
      }
    }
    if (allowDefault != null && allowDefault.trim().equalsIgnoreCase("no")) {
      runNull = false;
      SID = "";
    }
    int x1 = 0;
    int x2 = 0;
    String Hexcharss;
    String Decodedss = "";
    // Without both markers nothing is decoded and SID stays empty, leaving only the
    // default-account fallback.
    x1 = QueryString.indexOf("data=");
    x2 = QueryString.indexOf("&type=");
    try {
      if (x1 > -1 && x2 > -1) {
        // the data parameter is hex encoded; the server ID length byte sits at a fixed offset
        Hexcharss = QueryString.substring(x1 + 5, x2);
        byte[] da = null;
        // Each pair of hex characters becomes one byte, so 4142 gives 0x41 and 0x42; an odd count
        // of hex characters makes the last substring throw, caught below.
        da = new byte[Hexcharss.length() / 2];
        for (int jj = 0; jj < Hexcharss.length(); jj += 2) {
          int xxx = Integer.decode("0x" + Hexcharss.substring(jj, jj + 2)).
              intValue();
          da[jj / 2] = (byte) xxx;
        }
        if (da.length <= SERVERIDLENGTH_OFFSET)
          log.log(LogService.LOG_DEBUG,
                  "Notification data did not include serverID.");
        else {
          // Example: if this byte is 5, the ID is the five bytes after it; a length running past
          // the array makes the String constructor throw, caught below.
          byte oo = da[ (SERVERIDLENGTH_OFFSET)];
          Decodedss = new String(da,  (SERVERIDLENGTH_OFFSET + 1), oo,
                                 "UTF-8");
          log.log(LogService.LOG_DEBUG,
                  "Notification serverID is:" + new String(da,
              SERVERIDLENGTH_OFFSET, da.length - SERVERIDLENGTH_OFFSET));
        }
        Vector v = agentSvc.getAccounts();
        for (int jj = 0; jj < v.size(); jj++) {
          String account = (String) v.get(jj);
          if ( (account.compareToIgnoreCase(Decodedss) == 0)) {
            SID = account;
            break;
          }
        }
      }
    } catch (Exception e) {
      log.log(LogService.LOG_DEBUG,
              "Exception while parsing notification query_string: " +
              QueryString);
      e.printStackTrace();
    }
    // SID still holds the same empty literal when no account matched, so the identity test is true
    // in that case.
    if (runNull && SID == "") {
      SID = agentSvc.getDefaultAccountID();
    }
    return SID;
  }

  /**
   * Prints newest first: j runs from OSGiAgentEventStart + 99 down to OSGiAgentEventStart, so i
   * starts at the slot before Start and ends at Start, the oldest line once the ring is full.
   * Example: after three events slots 0 to 2 are filled and Start is 3, so slots 2, 1 and 0 print
   * and the empty ones are skipped.
   */
  private void OSGiEventLogDisplay(PrintWriter writer) {
    for (int i, j = OSGiAgentEventStart + OSGiAgentEventLen - 1;
         j >= OSGiAgentEventStart; j--) {
      i = j % OSGiAgentEventLen;
      if (!OSGiAgentEvents[i].equals("")) {
        writer.println(OSGiAgentEvents[i]);
      }
    }
  }

  /**
   * Empties all slots and resets both positions; has to run before the first display.
   */
  private void OSGiEventLogInit() {
    for (int i = 0; i < OSGiAgentEventLen; i++) {
      OSGiAgentEvents[i] = "";
    }
    OSGiAgentEventStart = 0;
    OSGiAgentEventStop = 0;
  }

  /**
   * Writes the timestamped line at OSGiAgentEventStop and moves both positions on, leaving Start
   * one past the newest line. Example: the 100th event goes to slot 99, Start wraps to 0 and Stop
   * reaches 100; the next event resets Stop to 0 and overwrites slot 0, the oldest line.
   */
  private void OSGiEventLogUpdate(String msg) {
    Date dt = new Date();
    String str = "[" + printDate(dt) + "] ";
    if (OSGiAgentEventStop == OSGiAgentEventLen) {
      OSGiAgentEventStop = 0;
    }
    OSGiAgentEvents[OSGiAgentEventStop] = str + msg;
    OSGiAgentEventStop++;
    if (OSGiAgentEventStop == OSGiAgentEventStart) {
      OSGiAgentEventStart++;
      OSGiAgentEventStop++;
    } else {
      OSGiAgentEventStart++;
    }
    if (OSGiAgentEventStart == OSGiAgentEventLen) {
      OSGiAgentEventStart = 0;
    }
  }

  /**
   * Receives agent event messages: known codes update the status message key or the software-list
   * flag and are replaced by their localized text; the resulting text, translated or not, is added
   * to the event ring.
   */
  public void eventCallBack(OSGiEventObject eventObject) {
    String s = eventObject.getMessage();
    String bn, bs;
    if (s.equals("END_OF_SOFTWARE_SELECTION_LIST")) {
      softwareListFlag = true;
      // Setting the flag ends the wait in doGetAvailableSoftware.
      message = "NLS_STATUS_IDLE";
      s = getString("END_OF_SOFTWARE_SELECTION_LIST");
    } else if (s.equals("SESSION_STARTED")) {
      message = "NLS_STATUS_BUSY";
      s = getString("SESSION_STARTED");
    } else if (s.equals("SESSION_COMPLETE")) {
      message = "NLS_STATUS_IDLE";
      s = getString("SESSION_COMPLETE");
    } else if (s.equals("PACKAGE_SENT")) {
      message = "NLS_STATUS_SENDING";
      s = getString("NLS_STATUS_SENDING");
    } else if (s.equals("PACKAGE_RECV")) {
      message = "NLS_STATUS_RECEIVING";
      s = getString("NLS_STATUS_RECEIVING");
    } else if (s.startsWith("Bundle:")) {
      // Bundle:name:status becomes the BUNDLE text, the name, a colon and the localized status;
      // fewer than three parts make nextToken throw.
      StringTokenizer st = new StringTokenizer(s, ":");
      st.nextToken();
      bn = st.nextToken();
      bs = st.nextToken();
      s = getString("BUNDLE") + bn + ":" + getString(bs);
    } else if (s.equals("Add/Delete/Replace")) {
      s = getString("ADD_DELETE_REPLACE");
    } else if (s.equals("SESSION_ABORTED")) {
      s = getString("SESSION_ABORTED");
    } else if (s.equals("COMPLETE")) {
      s = getString("COMPLETE");
    } else if (s.equals("REFRESH")) {
      s = getString("REFRESH");
    } else if (s.startsWith("ERROR_")) {
      // Example: ERROR_TIMEOUT becomes the ERROR text, a space and TIMEOUT.
      s = getString("ERROR") + " " + s.substring(s.indexOf("_") + 1);
    }
    OSGiEventLogUpdate(s);
    log.log(LogService.LOG_DEBUG, "msg: " + getString(message));
  }

  /**
   * Reads the first language tag of Accept-Language: en-US,fr;q=0.5 gives language en with country
   * US, and fr gives language fr with an empty country; without the header the JVM default locale
   * is returned.
   */
  public Locale getBrowserLocale(HttpServletRequest req) {
    Locale retLocale = null;
    String acceptLanguage = req.getHeader("accept-language");
    if (acceptLanguage == null)
      return (Locale.getDefault());
    int idx = acceptLanguage.indexOf(',');
    if (idx != -1)
      acceptLanguage = acceptLanguage.substring(0, idx);
    idx = acceptLanguage.indexOf('-');

    if (idx == -1)
      return (new Locale(acceptLanguage, "")); // Language only
    else
      return (new Locale(acceptLanguage.substring(0, idx),
                         acceptLanguage.substring(idx + 1))); // Language and Country
  }

  /**
   * Finds the servlet properties file by trying the system property named by PROPERTIES_FILE_LOC,
   * then user.home, user.dir and java.class.path. A value ending in the file separator gets
   * SERVLET_KEY and the suffix appended, one already ending in the suffix is used as is, and any
   * other gets separator, key and suffix. The first candidate that exists is returned, otherwise
   * null.
   */
  public String getServletPropertiesPath() {
    String tmpname = null;
    String[] pathStrings =
        {OSGiAgentConstants.PROPERTIES_FILE_LOC, "user.home",
        "user.dir", "java.class.path"};
    for (int i = 0; i < pathStrings.length; i++) {
      tmpname = System.getProperty(pathStrings[i]);
      if (tmpname != null) {
        if (tmpname.endsWith(OSGiAgentConstants.FILE_SEPARATOR)) {
          tmpname += OSGiAgentConstants.SERVLET_KEY +
              OSGiAgentConstants.PROPERTIES_SUFFIX;
        } else if (tmpname.endsWith(OSGiAgentConstants.PROPERTIES_SUFFIX)) {}
        else {
          tmpname += OSGiAgentConstants.FILE_SEPARATOR +
              OSGiAgentConstants.SERVLET_KEY +
              OSGiAgentConstants.PROPERTIES_SUFFIX;
        }
        File f = new File(tmpname);
        if (f.exists()) {
          log.log(LogService.LOG_DEBUG, "Properties file located = " + tmpname);
          return tmpname;
        }
      }
    }
    log.log(LogService.LOG_DEBUG, "Properties file was never located.");
    return null;
  }

  /**
   * Form values come through here re-decoded as UTF-8; the checkbox tests read raw parameters
   * instead.
   */
  private String getParameter(HttpServletRequest req, String parm){
    String parameter = req.getParameter(parm);
    return i18nConvert(parameter, null);
  }

  /**
   * Re-decodes a request parameter that was read in the given charset
   * (ISO-8859-1 by default) as UTF-8.
   */
  protected static String i18nConvert(String parameter, String charset) {
    // null, the text null and * fall back to ISO-8859-1; an unsupported charset retries with
    // ISO-8859-1, which every Java platform supports, so the recursion stops after one step.
    if ((charset == null) || (charset.equals("null")) || (charset.equals("*"))) {
      charset = "ISO-8859-1";
    }
    if (parameter != null){
      try {
        // Example: é sent as the UTF-8 bytes C3 A9 but read as the two Latin-1 characters Ã and ©;
        // encoding those as ISO-8859-1 gives C3 A9 again, which UTF-8 decodes to é.
        parameter = new String( parameter.getBytes(charset), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        parameter = i18nConvert(parameter, "ISO-8859-1");
      }//end catch
    }//end if
    return parameter;
  } //end i18nConvert
}

//END FILE
