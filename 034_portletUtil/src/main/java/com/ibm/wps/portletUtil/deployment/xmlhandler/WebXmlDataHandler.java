package com.ibm.wps.portletUtil.deployment.xmlhandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is the SAX (event) sink for the parsing of the 
 * "web.xml" ddf (deployment defintion file) 
 */
public class WebXmlDataHandler extends DefaultHandler {
    private static final String COPYRIGHT = "@copyright module";

    /** The public id of the web application DTD */
    public static String RES_PUBLIC_ID = "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN";

    /** The resource path and name of the file web-app_2_3.dtd */
    public static final String RES_DTD                    = "/com/ibm/wps/portletUtil/deployment/web-app_2_3.dtd";
    /** The name of the file web-app_2_3.dtd */
    public static final String RES_DTD_NAME               = "web-app_2_3.dtd";

    /** State: parser is at undefined state */
    private static final int STATE_UNDEFINED = 0;

    /** State: parser is at 'web-app' 'display-name' */
    private static final int STATE_APPLICATION_NAME  = 10;
    /** State: parser is at 'web-app' 'display-name' */
    private static final int STATE_DISPLAY_NAME  = 11;


    /** State: parser is within a 'servlet' tag */
    private static final int STATE_SERVLET = 20;
    /** State: parser is at 'servlet' 'servlet-name' */
    private static final int STATE_SERVLET_NAME  = 21;
    /** State: parser is at 'servlet' 'display-name' */
    private static final int STATE_SERVLET_DISPLAY_NAME  = 22;
    /** State: parser is at 'servlet' 'servlet-class' */
    private static final int STATE_SERVLET_CLASS = 23;


    /** State: parser is within a 'init-param' tag */
    private static final int STATE_INIT_PARM = 30;
    /** State: parser is at 'init-param' 'param-name' */
    private static final int STATE_PARAM_NAME  = 31;
    /** State: parser is at 'init-param' 'param-value' */
    private static final int STATE_PARAM_VALUE = 32;

    /** State: parser is within a 'servlet-mapping' tag */
    private static final int STATE_SERVLET_MAPPING = 40;
    /** State: parser is at 'servlet-mapping' 'url-pattern' */
    private static final int STATE_URL_PATTERN = 41;
    /** State: parser is within a 'servlet-mapping' tag and at 'servlet-name' */
    private static final int STATE_SERVLET_MAPPING_SERVLET_NAME  = 42;
    
    /**
     * Between events, state mirrors the top of stateStack. Each startElement pushes exactly one
     * value and each endElement pops one, so the stack follows element nesting.
     */
    private int state;
    private Stack stateStack = new Stack();

    private WebXmlData appInfo = null;
    private ServletData servletData = null;
    private ServletMapping servletMapping = null;
    private Vector servletDataSet = null;
    
    private ServletInitParam initParam = null;

    private Locale defaultLocale      = new Locale("en", "US");

    private Locale locale = defaultLocale;
    
    private Hashtable fileDTDs;
    private Hashtable resDTDs;

    public WebXmlDataHandler(WebXmlData info) {
        this.appInfo = info;
        // This Vector is shared with info, so servlets added here show up in WebXmlData without a
        // setter call.
        this.servletDataSet = info.getServletInfos();
        fileDTDs = new Hashtable();
        resDTDs = new Hashtable();
    }

    /**
     * A mapping must come after its servlet in document order. The first collected servlet with an
     * equal name takes it; if none matches, the parse is aborted.
     */
    private void addServletMapping(ServletMapping mapping) throws SAXException {
        boolean rc = false;

        // the mapped servlet must already have been collected
        for (int x = 0; x < servletDataSet.size(); x++) {
            ServletData mservlet = (ServletData) servletDataSet.elementAt(x);
            if (mservlet.getName().equals(mapping.getName())) {
                mservlet.addMapping(mapping);
                rc = true;
                break;
            }
        }

        if (rc == false) {
            throw new SAXException("Error: Servlet " + mapping.getName() + " for Mapping " + mapping.getId() + " not found.");
        }

       
    }

    /*
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int len) throws SAXException {
        // Text belongs to the innermost open element, whose state is the stack top.
        state = ((Integer) stateStack.peek()).intValue();

        // Whitespace-only text is ignored. Text split over several calls keeps only its last
        // non-empty piece, since each piece replaces the value.
        String content = new String(ch, start, len).trim();

        if (content.length() > 0) {
            if (state == STATE_APPLICATION_NAME) {
                appInfo.setName(content);
            } else if (state == STATE_SERVLET_NAME) {
                servletData.setName(content);
            } else if (state == STATE_SERVLET_MAPPING_SERVLET_NAME) {
                servletMapping.setName(content);
            } else if (state == STATE_SERVLET_CLASS) {
                servletData.setClassName(content);
            } else if (state == STATE_PARAM_NAME) {
                initParam.setName(content);
            } else if (state == STATE_PARAM_VALUE) {
                initParam.setValue(content);
            } else if (state == STATE_URL_PATTERN) {
                servletMapping.setUrlPattern(content);
            } else if (state == STATE_DISPLAY_NAME) { // for web-app
                // display-name text is taken only when the current locale's language matches the
                // default locale's.
                if (locale.getLanguage().equals(defaultLocale.getLanguage())) {
                    appInfo.setName(content);
                }
            } else if (state == STATE_SERVLET_DISPLAY_NAME ) {
                if (locale.getLanguage().equals(defaultLocale.getLanguage())) {
                    servletData.setDisplayName(content);
                }
            }
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Finished servlets, init-params and mappings are handed on here. A mapping with an
        // unknown servlet throws before the stack is popped.
        if (localName.equals("servlet")) {
            servletDataSet.addElement(servletData);
            servletData = null;
        } else if (localName.equals("init-param")) {
            if (servletData != null) {
                servletData.addInitParam(initParam);
            }
            initParam = null;
        } else if (localName.equals("servlet-mapping")) {
            addServletMapping(servletMapping);
            servletMapping = null;
        }
        Integer oldState = (Integer) stateStack.pop();
        // After the pop, state falls back to the parent's, which the next startElement uses to
        // tell the context.
        if (stateStack.empty()) {
            state = STATE_UNDEFINED;
        } else {
            state = ((Integer) stateStack.peek()).intValue();
        }
    }

    /**
     * Register dtd's filepath together with it's publicID in a hashtable
     * @param publicID     The public ID which should be resolved
     * @param filepath     The filepath where to find the corresponding dtd 
     *                     matching the specified public ID
     */
    public void registerDTDFile(String publicID, String filepath) {
        fileDTDs.put(publicID, filepath);
    }

    /**
     * Register dtd's file resource path together with it's publicID in a hashtable
     * @param publicID     The public ID which should be resolved
     * @param resfilepath  The resource path where to find the corresponding dtd 
     *                     matching the specified public ID
     */
    public void registerDTDRes(String publicID, String resfilepath) {
        resDTDs.put(publicID, resfilepath);
    }

    /**
     * A registered file path is tried first, then a classpath resource. A file that cannot be
     * opened falls through to the resource. Returning null leaves resolving systemID to the
     * parser.
     */
    public InputSource resolveEntity(String publicID, String systemID)
        throws SAXException {
        String filepath = (String) fileDTDs.get(publicID);
        if (filepath != null) {
            File file = new File(filepath);
            if (file.exists()) {
                try {
                    return new InputSource(new FileInputStream(file));
                } catch (FileNotFoundException exception) {
                }
            }
        }
            
        String resfilepath = (String) resDTDs.get(publicID);
        if (resfilepath != null) {
            InputStream in = getClass().getResourceAsStream(resfilepath);
            if (in != null)
                return new InputSource(in);
        }
        return null;
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {

        if (localName.equals("web-app")) {
            // Clearing the stack makes 'web-app' the bottom entry whatever came before.
            stateStack.removeAllElements();
            if (attrs.getLength() > 0) {
                for (int x = 0; x < attrs.getLength(); x++) { }
                // getValue returns null for a missing id attribute, which leaves the id flag
                // false.
                appInfo.setId(attrs.getValue("id"));
            }
        } else if (localName.equals("display-name")) {
            // state is still the parent's here; a stack holding only 'web-app' means the
            // display-name is directly under 'web-app'.
            if (stateStack.size() == 1) {
                state = STATE_DISPLAY_NAME;
            } else if (state == STATE_SERVLET) {
                state = STATE_SERVLET_DISPLAY_NAME;
            } else {
                state = STATE_UNDEFINED;
            }
        } else if (localName.equals("servlet")) {
            state = STATE_SERVLET;
            servletData = new ServletData();
            if (attrs.getLength() > 0) {
                for (int x = 0; x < attrs.getLength(); x++) { }
                servletData.setId(attrs.getValue("id"));
            }
        } else if (localName.equals("servlet-name")) {
            // Inside a servlet (states 20 to 23) the name belongs to the servlet. Inside a
            // 'servlet-mapping' it is taken as the mapping's servlet name; elsewhere it is dropped.
            if (state >= STATE_SERVLET && state <= STATE_SERVLET_CLASS) {
                state = STATE_SERVLET_NAME;
            } else if (state == STATE_SERVLET_MAPPING) {
                state = STATE_SERVLET_MAPPING_SERVLET_NAME;
            } else {
                state = STATE_UNDEFINED;
            }
        } else if (localName.equals("servlet-class")) {
            state = STATE_SERVLET_CLASS;
        } else if (localName.equals("init-param")) {
            state = STATE_INIT_PARM;
            initParam = new ServletInitParam("no id");
            if (attrs.getLength() > 0) {
                for (int x = 0; x < attrs.getLength(); x++) { }
                initParam.setId(attrs.getValue("id"));
            }
        } else if (localName.equals("param-name")) {
            // Outside 'init-param' the parent's state is pushed again, so the text is handled as
            // the parent's.
            if (state == STATE_INIT_PARM) {
                state = STATE_PARAM_NAME;
            }
        } else if (localName.equals("param-value")) {
            if (state == STATE_INIT_PARM) {
                state = STATE_PARAM_VALUE;
            }
        } else if (localName.equals("servlet-mapping")) {
            state = STATE_SERVLET_MAPPING;
            servletMapping = new ServletMapping("no id");
            if (attrs.getLength() > 0) {
                for (int x = 0; x < attrs.getLength(); x++) { }
                servletMapping.setId(attrs.getValue("id"));
            }
        } else if (localName.equals("url-pattern")) {
            if (state == STATE_SERVLET_MAPPING) {
                state = STATE_URL_PATTERN;
            }
        } else {
            // Unknown elements push STATE_UNDEFINED so their text is dropped.
            state = STATE_UNDEFINED ;
        }
        stateStack.push(new Integer(state));
    }

}
