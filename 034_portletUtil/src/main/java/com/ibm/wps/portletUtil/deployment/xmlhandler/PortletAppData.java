package com.ibm.wps.portletUtil.deployment.xmlhandler;

import java.util.Vector;

/**
 * Class encapsulating a Webapp info as part of a portlet.xml deployment
 * description file.
 */
public class PortletAppData implements IVerifiableData {
    private final static String COPYRIGHT = "@copyright module";
    private String _name     = null;
    private String _id       = null;
    private String _uid      = null;
    private int _majorVersion        = 0; //!< Major version number
    private int _minorVersion        = 0; //!< Minor version number
    private Vector _portlets         = null;
    private boolean _hasName         = false;
    private boolean _hasPortlets     = false;
    private boolean _hasUid          = false;
    private StringBuffer _msgBuffer  = new StringBuffer("'portlet-app' element status:\n");
            
    /**
     * Constructor.
     */
    public PortletAppData( String uid, int major, int minor ) {
        // Starts with room for 5 portlets and grows by 5 at a time. It is never null afterwards,
        // which every size() call relies on.
        _portlets = new Vector(5,5);
        setUid(uid);
        _majorVersion = major;
        _minorVersion = minor;
    }

    /**
     * Add portlet data.
     *
     * @param pdata Portlet date.
     */
    public void addPortlet( PortletData pdata ) {
        _portlets.add(pdata);
        // Always true after an add. verify recounts it anyway, since getPortlets hands out the
        // live vector.
        _hasPortlets = (_portlets.size() > 0);
    }

    /**
     * Return the deployment descriptor portlet-app unique name.
     *
     * @return Portal app name
     */
    public String getUid( ) {
        return _uid;
    }

    /**
     * Return major version number of portlet app.
     *
     * @return Major version number.
     */
    public int getMajorVersion( ) {
        return _majorVersion;
    }

    /**
     * Return minor version number of portlet app.
     *
     * @return Minor version number.
     */
    public int getMinorVersion( ) {
        return _minorVersion;
    }

    /**
     * Return the deployment descriptor portlet-app display name.
     *
     * @return Portal app display name
     */
    public String getName( ) {
        return _name;
    }

    /**
     * Number of portlets contained in the portlet application.
     *
     * @return Integer
     */
    public int getNumPortlets( ) {
        return _portlets.size();
    }

    /**
     * Get portlet data by portlet name.
     * 
     * @param portletName Name of portlet.
     * @return PortletData object, or null if no portlet has that name.
     */
    public PortletData getPortletData( String portletName ) {
        PortletData pdata = null;
        for (int lp=0; lp < _portlets.size(); lp++) {
            PortletData candidate = (PortletData) _portlets.elementAt(lp);
            // Throws NullPointerException when portletName is null. With duplicate names, the
            // first portlet added wins.
            if (portletName.equals( candidate.getName() )) {
                pdata = candidate;
                break;
            }
        }
        return pdata;
    }

    /**
     * Get the vector containing all portlet data objects.
     *
     * @return vector Portlet data objects.
     */
    public Vector getPortlets( ) {
        // The vector itself is returned, so changes made by the caller alter this object and its
        // verification.
        return _portlets;
    }

    /**
     * Set the deployment descriptor portlet-app uid.
     * 
     * @param uid Portal app unique name.
     */
    public void setUid( String uid ) {
        _uid = uid;
        _hasUid = (_uid != null);
    }

    /**
     * Set the major version number of portlet app.
     * 
     * @param major Major version number.
     */
    public void setMajorVersion( int major ) {
        _majorVersion = major;
    }

    /**
     * Set the minor version number of portlet app.
     * 
     * @param minor Minor version number.
     */
    public void setMinorVersion( int minor ) {
        _minorVersion = minor;
    }

    /**
     * Set the deployment descriptor portlet-app display name.
     * 
     * @param name Portal app name.
     */
    public void setName( String name ) {
        _name = name;
        _hasName = (_name != null);
    }

    /**
     * Get the error message string of the portlet app object.
     * 
     * @return String
     */
    public String getErrorMsg( ) {
        return _msgBuffer.toString();
    }

    /**
     * Assure data obtained via portlet.xml file is valid.
     * 
     * @return true Content is complete.
     */
    public boolean verify( ) {
        // Recounted because the vector may have changed through getPortlets since the last add.
        _hasPortlets = _portlets.size() > 0;
        boolean validContent  = _hasName && _hasPortlets && _hasUid;
        if (!_hasName)
            _msgBuffer.append("  portlet.xml error: no or erroneous element 'portlet-name' specified.\n");
        if (!_hasPortlets)
            _msgBuffer.append("  portlet.xml error: no or erroneous element 'portlets' specified.\n");
        if (!_hasUid)
            _msgBuffer.append("  portlet.xml error: no or erroneous attribute 'uid=\"...\"' for element 'portlet-app' specified.\n");
        // Every portlet is verified even when this element has already failed, so one call gathers
        // all messages. Repeated calls append them again.
        if (_hasPortlets) 
            for (int lp=0; lp < _portlets.size(); lp++)
                if (!((PortletData)_portlets.elementAt(lp)).verify()) {
                    _msgBuffer.append(((PortletData)_portlets.elementAt(lp)).getErrorMsg());
                    validContent = false;
                }
        return validContent;
    }

    /**
     * Return the PortletAppData shown in a browser displayable manner.
     * 
     * @return String
     */
    public String toString( ) {
        StringBuffer buffer = new StringBuffer(1024);
        // Only the name and the nested portlets are printed; uid and version numbers are left out.
        buffer.append("  <PortletAppData>");
        buffer.append("\n    name:          " + _name);
        buffer.append("\n\n");
        for (int lp=0; lp < _portlets.size(); lp++) {
            buffer.append(_portlets.elementAt(lp).toString());
        }
        buffer.append("  </PortletAppData>\n\n");
        return buffer.toString();
    }

    /**
     * Assure data obtained via portlet.xml file is valid.
     * 
     * @return true Content is complete.
     */
    public boolean validate( ) {
        // Unlike verify, the uid is not checked, no messages are appended, and _hasPortlets is
        // used as last set rather than recounted.
        return (_hasName && _hasPortlets);
    }
}
