/*
 * Holds a web-app's name, id and servlet list, either passed in directly or filled from a DOM
 * document. The Document constructor sets placeholder name and id, then parseDoc passes the root
 * element to a DOMHelper built around a WebXmlDataHandler. That handler calls setId and setName
 * and appends each servlet to the vector returned by getServletInfos. verify then checks the flags
 * the setters maintain, plus every servlet, and collects reasons in a buffer that getErrorMsg
 * returns.
 */
package com.ibm.wps.portletUtil.deployment.xmlhandler;

import java.util.Vector;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This class is an object-oriented representation of a web.xml deployment descriptor.
 */
public final class WebXmlData implements IVerifiableData {
    private static final String COPYRIGHT = "@copyright module";

    private final boolean debug = false;

    private String _applicationName = null;
    private String _applicationId = null;
    private Vector _servletInfos = null;

    private boolean _hasName = false;
    private boolean _hasId = false;
    private boolean _hasServlets = false;

    private Document _document = null;
    private WebXmlDataHandler _handler = null;
    private StringBuffer _msgBuffer = new StringBuffer("'web-app' element status: \n");

    /**
     * The has-flags stay false here, so verify reports name and id as missing unless setName and
     * setId are called afterwards.
     */
    public WebXmlData(String appName, String appId, Vector servletInfos) {
        _applicationId = appId;
        _applicationName = appName;
        _servletInfos = servletInfos;
    }
    public WebXmlData(Document document) throws SAXException {
        // Placeholders do not set the flags, so a descriptor that never supplies these values
        // still fails verify.
        _applicationId = "no id available";
        _applicationName = "no application name available";
        _servletInfos = new Vector();
        _document = document;
        parseDoc();
    }

    public void parseDoc() throws SAXException {
        _handler = new WebXmlDataHandler(this);
        DOMHelper  helper = new DOMHelper(_handler);
        helper.parseElement(_document.getDocumentElement());
    }

    public String getId() {
        return _applicationId;
    }

    public String getName() {
        return _applicationName;
    }

    public Vector getServletInfos() {
        return _servletInfos;
    }

    public void setId(String id) {
        _applicationId = id;
        // Only null counts as missing; any non-null string, even an empty one, counts as present.
        _hasId         = _applicationId != null ? true : false;
    }
    public void setName(String name) {
        _applicationName = name;
        _hasName         = _applicationName != null ? true : false;
    }
    public void setServletInfos(Vector servletInfos) {
        _servletInfos = servletInfos;
        // The vector must be non-null, since size() is called on it.
        _hasServlets  = _servletInfos.size() > 0 ? true : false;
    }

    public String getErrorMsg() {
        return _msgBuffer.toString();
    }

    public boolean verify() {
        boolean rc = true;
        // Recomputed because the handler adds servlets straight into the shared vector without
        // calling setServletInfos.
        _hasServlets = _servletInfos.size() > 0 ? true : false;
        
        rc = _hasName && _hasId && _hasServlets;
        if ( !_hasName ) {
            // Messages accumulate, so calling verify twice appends each reason twice.
            _msgBuffer.append("  web.xml error: no or erroneous element 'display-name' specified.\n");
        }
        if ( !_hasId ) {
            _msgBuffer.append("  web.xml error: no or erroneous attribute 'id=\"...\"' for element 'web-app' specified.\n");
        }
        if ( !_hasServlets ) {
            _msgBuffer.append("  web.xml error: no or erroneous element 'servlet id=\"...\"' specified.\n");
        }
        
        if ( _hasServlets == true ) {
            // Every servlet is checked even after one fails, so all servlet errors are collected
            // in one pass.
            for ( int i = 0; i < _servletInfos.size(); i++ ) {
                if ( ((ServletData) _servletInfos.elementAt(i)).verify() == false ) {
                    _msgBuffer.append(((ServletData) _servletInfos.elementAt(i)).getErrorMsg());
                    rc = false;
                }
            }
        }
        return rc;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(1024);

        sb.append("<WebInfo>\n");
        sb.append("\n  Application name: " + _applicationName);
        sb.append("\n  Application ID:   " + _applicationId  );
        sb.append("\n\n");

        for (int x = 0; x < _servletInfos.size(); x++) {
            sb.append(_servletInfos.elementAt(x).toString());
        }

        sb.append("</WebInfo>\n\n");

        return sb.toString();
    }

}
