/*
 * Serves an HTML page that lists the entries of one OSGi LogReaderService. doGet runs processGet
 * inside a privileged block. processGet writes a form for choosing a reader by service id from
 * SMFAdminBundle.logReaderRef, then obtains that reader through getLogService. It renders each log
 * entry as a row of a four-column table showing level, time, escaped message with stack traces,
 * and the source service or bundle. getLogService keeps the service it obtained in the instance
 * field holdingSer and releases it on the next call. Because of that shared field, processGet is
 * synchronized.
 */
package com.ibm.osg.smfadmin;

import com.ibm.pvc.msg.MessageFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

public class LogView extends HttpServlet {

    SMFAdminBundle adminBundle;

    LogReaderService logReaderService = null;

    /**
     * The reference whose service this servlet currently holds; getLogService ungets it before it
     * obtains another, so at most one reader is held through this field.
     */
    ServiceReference holdingSer = null;

    /**
     * Filled on first use by getStackTrace and reused after that.
     */
    static Class throwableClass;

    public LogView(SMFAdminBundle adminBundle) {
        super();
        this.adminBundle = adminBundle;
    }

    public void doGet(final HttpServletRequest req, final HttpServletResponse res)
            throws IOException, ServletException {
        // The content type is set before any output is written, so it is in place before the page
        // body starts.
        res.setContentType("text/html;charset=utf-8");
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    processGet(req, res);
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            // Checked exceptions from processGet arrive wrapped here; I/O and servlet errors are
            // rethrown to the container, and anything else is only logged.
            Throwable t = e.getException();
            if (t instanceof IOException) {
                throw (IOException) t;
            } else if (t instanceof ServletException) {
                throw (ServletException) t;
            } else {
                SMFAdminBundle.logError("Error in logview", t);
            }
        } catch (Exception e) {
            // Unchecked exceptions from run() are not wrapped and end up here, for example a
            // NumberFormatException from a non-numeric LogReader parameter.
            SMFAdminBundle.logError("Error in logview", e);
        }
    }

    public synchronized void processGet(HttpServletRequest req, HttpServletResponse res) throws IOException,
            ServletException {

        Utils.setHeader(res);
        PrintWriter pw = res.getWriter();

        MessageFormat messageFormat = Utils.getMessageFormat(req, adminBundle);

        String title = messageFormat.getString("LOG_SERVICE_TITLE");

        String dataTitle = messageFormat.getString("LOG_DATA_TITLE");

        String Error = messageFormat.getString("LOG_SERVICE_ERROR");

        String GO = messageFormat.getString("LOG_GO");

        // With no reader references registered, the page shows only the error text and ends.
        if (SMFAdminBundle.logReaderRef.size() == 0) {
            Utils.writeTitle(pw, Error, title, "", title, messageFormat);
            Utils.closePage(pw, messageFormat);
            return;
        }

        Utils.writeTitle(pw, "", title, "", title, messageFormat);

        HTMLForm form = new HTMLForm("GET", Utils.constructURI(req, null), "");
        HTMLSelect logServiceSel = new HTMLSelect("LogReader", false, "1");

        // The id picked on the previous submission of this form; the matching option is
        // preselected, and it chooses the reader below.
        String temp = req.getParameter("LogReader");

        for (int i = 0; i < SMFAdminBundle.logReaderRef.size(); i++) {
            ServiceReference sr = (ServiceReference) SMFAdminBundle.logReaderRef.get(i);
            if (sr != null) {
                // service.id is a Long property, and its text form serves as the option value.
                String value = ((Long) sr.getProperty(Constants.SERVICE_ID)).toString();
                logServiceSel.addOption(value, sr.getBundle().getLocation(), value.equals(temp));
            }
        }

        form.addLabel(messageFormat.getString("LOG_CHOOSE_READER"), "LogReader", true);
        form.addBreak(1);
        form.addSelect(logServiceSel);
        form.addInput("submit", "go", GO, GO, false);
        pw.print(form.construct());

        if (temp != null) {
            logReaderService = getLogService(new Long(temp));
        } else {
            // With no choice submitted, getLogService falls back to the reader with the lowest
            // service id.
            logReaderService = getLogService(null);
        }

        pw.print((new StringBuffer()).append("<H3>").append(dataTitle).append("</H3>").toString());
        // Null when no service matched the id or the lookup failed.
        if (logReaderService == null) {
            pw.print((new StringBuffer()).append("<P>").append(Error).append("</P>").toString());
            Utils.closePage(pw, messageFormat);
            return;
        }

        HTMLTable table = new HTMLTable(1, messageFormat.getString("LOG_TABLE_SUMMARY"), "logview");
        String[] headings = new String[4];
        headings[0] = messageFormat.getString("LOG_LEVEL");
        headings[1] = messageFormat.getString("LOG_TIME");
        headings[2] = messageFormat.getString("LOG_MESSAGE");
        headings[3] = messageFormat.getString("LOG_SERVICE");
        table.createHeading(headings);
        // Keeps the level column, column 0, on one line.
        table.setNoWrap(0);

        for (Enumeration en = logReaderService.getLog(); en.hasMoreElements();) {
            String[] data = new String[4];
            LogEntry entry = (LogEntry) en.nextElement();
            data[0] = getLogLevel(entry.getLevel(), messageFormat);

            // Date.toString renders the entry time in the JVM default time zone.
            data[1] = (new java.util.Date(entry.getTime())).toString();
            // String.valueOf turns a null message into "null" so escapeHtml always gets a string;
            // getStackTrace returns "" when the entry has no exception.
            data[2] = (new StringBuffer()).append(escapeHtml(String.valueOf(entry.getMessage())))
                    .append(getStackTrace(null, entry.getException())).toString();

            ServiceReference sr = entry.getServiceReference();
            StringBuffer serviceId = ServiceMain.fillServiceClass(sr);

            if (sr != null) {
                serviceId.append((new StringBuffer()).append("[").append(
                        sr.getProperty(Constants.SERVICE_ID)).append("]").toString());
            } else {
                // Entries without a service reference show the bundle location with its id in
                // brackets, e.g. "file:x.jar[5]".
                Bundle bundle = entry.getBundle();
                if (bundle != null) {
                    serviceId.append((new StringBuffer()).append(bundle.getLocation()).append("[")
                            .toString());
                    serviceId.append((new StringBuffer()).append(bundle.getBundleId()).append("]")
                            .toString());
                }
            }

            data[3] = serviceId.toString();
            table.createRow(data);
        }
        pw.write(table.construct());
        Utils.closePage(pw, messageFormat);
    }


    /**
     * Recursive: nested calls pass the same StringWriter, so every trace in the chain collects in
     * one buffer. The caller passes null at the top level.
     */
    private String getStackTrace(StringWriter sw, Throwable t) {
        if (t == null) {
            return "";
        }
        if (sw == null) {
            sw = new StringWriter();
        }
        PrintWriter pw = new PrintWriter(sw);
        pw.print("<p><pre>");
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        pw.print(escapeHtml(trace.toString()));
        pw.print("</pre>");

        // print nested exceptions reachable through public no-arg getters
        Method[] m = t.getClass().getMethods();
        int num_methods = m.length;
        // Caches the Throwable class in the static field, using the local copy from then on.
        Class throwableClass = (LogView.throwableClass == null) ? (LogView.throwableClass = LogView
                .classForName("java.lang.Throwable")) : LogView.throwableClass;

        for (int j = 0; j < num_methods; j++) {
            if (!(Modifier.isPublic(m[j].getModifiers())))
                continue;
            else {
                String name = m[j].getName();
                if (!name.startsWith("get"))
                    continue;
            }
            Class retType = m[j].getReturnType();
            if (!throwableClass.isAssignableFrom(retType))
                continue;
            Class[] formalParams = m[j].getParameterTypes();
            if (formalParams.length != 0)
                continue;
            try {
                // A null argument array is taken by Method.invoke as no arguments; a getter that
                // returns the exception itself is skipped to avoid printing it again.
                Throwable nested = (Throwable) m[j].invoke(t, null);
                if ((nested == null) || (nested == t))
                    continue;
                sw.write("<p>Nested Exception:");
                getStackTrace(sw, nested);
            } catch (IllegalAccessException e) {
                /* ignore it */
            } catch (InvocationTargetException e) {
                /* ignore it */
            }
        }
        return sw.getBuffer().toString();
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. a<b"c becomes a&lt;b&quot;c; s
     * must not be null.
     */
    private static String escapeHtml(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    private String getLogLevel(int level, MessageFormat messageFormat) {
        switch (level) {
        case LogService.LOG_ERROR:
            return (messageFormat.getString("LOG_ERROR"));
        case LogService.LOG_WARNING:
            return (messageFormat.getString("LOG_WARNING"));
        case LogService.LOG_INFO:
            return (messageFormat.getString("LOG_INFO"));
        case LogService.LOG_DEBUG:
            return (messageFormat.getString("LOG_DEBUG"));
        }
        // A level outside the four LogService constants is shown as its number, e.g. 7 gives "7".
        return (new StringBuffer()).append("").append(level).toString();
    }

    private LogReaderService getLogService(Long logServiceID) {
        LogReaderService ls = null;

        // unget logService
        if (holdingSer != null) {
            adminBundle.bc.ungetService(holdingSer);
            holdingSer = null;
        }

        // Without an id, chooses the non-null reference with the smallest service.id; e.g. ids 12,
        // 7, 9 pick 7.
        if (logServiceID == null) {
            Long lowest = null;
            for (int i = 0, limit = SMFAdminBundle.logReaderRef.size(); i < limit; i++) {
                ServiceReference sr = (ServiceReference) SMFAdminBundle.logReaderRef.get(i);
                if (sr != null) {
                    if (i == 0) {
                        lowest = (Long) sr.getProperty(Constants.SERVICE_ID);
                        holdingSer = sr;
                    } else {
                        Long temp = (Long) sr.getProperty(Constants.SERVICE_ID);
                        if ((temp).compareTo(lowest) < 0) {
                            lowest = temp;
                            holdingSer = sr;
                        }
                    }
                }
            }
            if (holdingSer != null) {
                ls = (LogReaderService) adminBundle.bc.getService(holdingSer);
            }
            return ls;
        }

        try {
            // A null class name with the filter (service.id=N) matches a service of any class with
            // that id; getServiceReferences returns null when none match.
            ServiceReference sr[] = adminBundle.bc.getServiceReferences(null,
                    (new StringBuffer()).append("(service.id=").append(logServiceID).append(")")
                            .toString());
            if (sr != null) {
                holdingSer = sr[0];
                if (holdingSer != null) {

                    ls = (LogReaderService) adminBundle.bc.getService(holdingSer);
                }
            }
        } catch (Throwable e) {
            // A failed lookup is logged and null is returned, which processGet shows as the error
            // text.
            SMFAdminBundle.logError("Exception obtaining LogReaderService", e);
        }
        return ls;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so callers
     * need no try block.
     */
    static Class classForName(String name) {
        try {
            return (Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
