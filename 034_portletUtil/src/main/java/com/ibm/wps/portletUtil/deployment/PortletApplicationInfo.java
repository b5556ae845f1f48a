/*
 * Holds the deployment data of a portlet application: the web.xml data passed in, one portlet
 * application, any number of concrete portlet applications, and a status text. The constructor
 * walks the portlet.xml root element with a DOMHelper around a PortletXmlDataHandler that receives
 * this object. The portlet application and the concrete applications are stored through
 * setPortletAppData and addConcretePortletAppData. verify then checks every part and turns any
 * failure into a DeploymentWarFileException carrying the collected messages.
 */
package com.ibm.wps.portletUtil.deployment;

import com.ibm.wps.portletUtil.deployment.xmlhandler.ConcretePortletAppData;
import com.ibm.wps.portletUtil.deployment.xmlhandler.DOMHelper;
import com.ibm.wps.portletUtil.deployment.xmlhandler.IVerifiableData;
import com.ibm.wps.portletUtil.deployment.xmlhandler.PortletAppData;
import com.ibm.wps.portletUtil.deployment.xmlhandler.PortletXmlDataHandler;
import com.ibm.wps.portletUtil.deployment.xmlhandler.WebXmlData;

import java.util.Vector;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The data of a portlet.xml deployment descriptor together with the web.xml data it refers to.
 */
public class PortletApplicationInfo implements IVerifiableData {
    private WebXmlData _webXmlData = null;
    private PortletAppData _portletAppData = null;
    private Vector _concretePortletAppData = new Vector();
    /**
     * Every message text starts with this heading. verify appends to it and nothing clears it, so
     * a second verify adds the same failures again.
     */
    private StringBuffer _msgBuffer = new StringBuffer("'portlet-app-def' element status:\n");

    /**
     * Fills this object from the parsed portlet.xml document through PortletXmlDataHandler.
     */
    public PortletApplicationInfo( Document document, WebXmlData webXmlData ) throws SAXException {
        _webXmlData = webXmlData;
        DOMHelper helper = new DOMHelper(new PortletXmlDataHandler(this));
        // Only the tree below the root element is walked; the portlet application stays null
        // unless setPortletAppData is called.
        helper.parseElement(document.getDocumentElement());
    }

    public WebXmlData getWebXmlData( ) {
        return _webXmlData;
    }

    public PortletAppData getPortletAppData( ) {
        return _portletAppData;
    }

    public void setPortletAppData( PortletAppData data ) {
        _portletAppData = data;
    }

    /**
     * Returns the stored Vector itself, so changes made by the caller change this object.
     */
    public Vector getConcretePortletAppData( ) {
        return _concretePortletAppData;
    }

    public void addConcretePortletAppData( ConcretePortletAppData data ) {
        _concretePortletAppData.add(data);
    }

    public String getErrorMsg( ) {
        return _msgBuffer.toString();
    }

    /**
     * Verifies the web.xml data, the portlet application and each concrete portlet application.
     * Invalid data throws, with every collected message.
     */
    public boolean verify( ) throws DeploymentWarFileException {
        boolean validContent = true;
        // The web.xml data is used without a null check, so verify needs a non-null object here.
        if (!_webXmlData.verify()) {
            _msgBuffer.append(_webXmlData.getErrorMsg());
            validContent = false;
        }
        // A missing portlet-app gets its own message, since there is no object to ask for one.
        if (_portletAppData == null) {
            _msgBuffer.append("  portlet.xml error: no element 'portlet-app' specified.\n");
            validContent = false;
        } else if (!_portletAppData.verify()) {
            _msgBuffer.append(_portletAppData.getErrorMsg());
            validContent = false;
        }
        // All concrete applications are checked even after a failure, so the exception lists every
        // bad one.
        for (int lp = 0; lp < _concretePortletAppData.size(); lp++) {
            ConcretePortletAppData data = (ConcretePortletAppData) _concretePortletAppData.elementAt(lp);
            if (!data.verify()) {
                _msgBuffer.append(data.getErrorMsg());
                validContent = false;
            }
        }
        // Invalid data never reaches the return, so verify either throws or returns true.
        if (!validContent)
            throw new DeploymentWarFileException("invalid deployment descriptors:\n" + getErrorMsg());
        return validContent;
    }
}
