package com.ibm.wps.portletUtil.deployment.xmlhandler;

import java.util.Vector;

/**
 * Class encapsulating portlet specific data specified in portlet.xml, encapsulated by
 * a &lt;portlet&gt; element.
 * Detailed abstraction of deployment descriptor file is introduced within further
 * sublevel data classes.
 */
public class PortletData implements IVerifiableData {
    private final static String COPYRIGHT = "@copyright module";
    private String _name          = null;
    private String _id            = null;
    private int _majorVersion              = 0;
    private int _minorVersion              = 0;
    private String _href          = null;
    private String _mapping       = null;
    private CacheData _cache          = null;
    private Vector _supports          = null;
    private AllowsData _allows        = null;
    private String _class         = null;
    /**
     * Listener count; zero means none were given.
     */
    private int _listeners                 = 0;
    private boolean _hasName      = false;
    private boolean _hasId        = false;
    private boolean _hasHref      = false;
    private boolean _hasAllows    = false;
    private boolean _hasCache     = false;
    private boolean _hasSupports  = false;
    private boolean _hasMappingUrl = false;
    private boolean _hasListeners  = false;
    private boolean _hasClassName  = false;
    private StringBuffer _msgBuffer = new StringBuffer("'portlet' element status:\n");

    /**
     * Constructor (requires minimal info, attributes id and href of the &lt;portlet&gt;.
     * element.
     */
    public PortletData( String id, String href, int major, int minor ) {
        // Setters for id and href mark them present even when null. Only name, id, href and at
        // least one supports entry are required.
        setId(id);
        setHref(href);
        _majorVersion = major;
        _minorVersion = minor;
        // Starts empty with capacity 5 and grows by 5. At least one entry is needed for verify to
        // pass.
        _supports = new Vector(5,5);
    }

    //// portlet.xml file specific data //////////////////////////////
    //
    /**
     * Set the portlet element servlet mapping url.
     *
     * @param url Servlet mapping url.
     */
    public void setServletMappingUrl( String url ) {
        _mapping = url;
        _hasMappingUrl = (_mapping != null);
    }

    /**
     * Get the portlet element servlet mapping url.
     *
     * @return Servlet mapping url.
     */
    public String getServletMappingUrl( ) {
        return _mapping;
    }

    /**
     * Set the portlet element class name.
     *
     * @param cn Class name (id).
     */
    public void setClassName( String cn ) {
        _class = cn;
        _hasClassName = (_class != null);
    }

    /**
     * Get the portlet element class name.
     *
     * @return Class name.
     */
    public String getClassName( ) {
        return _class;
    }

    /**
     * Set the portlet element listener count.
     *
     * @param lc Listener count.
     */
    public void setListeners( int lc ) {
        _listeners = lc;
        // Zero counts as no listeners. Any other value, negative included, is printed by toString.
        _hasListeners = (_listeners != 0);
    }

    /**
     * Get the portlet element listener count.
     *
     * @return Listener count.
     */
    public int getListeners( ) {
        return _listeners;
    }

    //// deployment descriptor general specific data //////////////////
    
    /** 
     * Add supports data object to portlet data.
     *
     * @param sup Supports data.
     */
    public void addSupports( SupportsData sup ) {
        _supports.add(sup);
        // Always true after an add. verify recounts it, since getSupportsData returns the live
        // vector.
        _hasSupports = (_supports.size() > 0);
    }

    /**
     * Get the Allows data of the portlet.
     * 
     * @return Allows data.
     */
    public AllowsData getAllowsData( ) {
        return _allows;
    }

    /**
     * Get the Cache data of the portlet.
     * 
     * @return Cache data.
     */
    public CacheData getCacheData( ) {
        return _cache;
    }

    /**
     * Get the href attribute data of the portlet.
     * 
     * @return href attribute data.
     */
    public String getHref( ) {
        return _href;
    }

    /**
     * Get the id attribute data of the portlet.
     * 
     * @return id attribute data.
     */
    public String getId( ) {
        return _id;
    }

    /**
     * Get major version number of web app.
     *
     * @return Major version number.
     */
    public int getMajorVersion( ) {
        return _majorVersion;
    }

    /**
     * Get the minor version number of web app.
     *
     * @return Minor version number.
     */
    public int getMinorVersion( ) {
        return _minorVersion;
    }

    /**
     * Get the portlet name data.
     * 
     * @return portlet name data.
     */
    public String getName( ) {
        return _name;
    }

    /**
     * Get the Supports data vector of the portlet
     * 
     * @return Supports data vector.
     */
    public Vector getSupportsData( ) {
        return _supports;
    }

    /**
     * Set the Allows data of the portlet
     * 
     * @param data Allows data.
     */
    public void setAllows( AllowsData data ) {
        _allows = data;
        // Set even when data is null. verify re-derives it from the reference before calling into
        // the object.
        _hasAllows = true;
    }

    /**
     * Set the Cache data of the portlet
     * 
     * @param data Cache data.
     */
    public void setCache( CacheData data ) {
        _cache = data;
        _hasCache = true;
    }

    /**
     * Set the href attribute data of the portlet
     * 
     * @param data href attribute data.
     */
    public void setHref( String data ) {
        _href = data;
        // Any call, null included, marks href as present.
        _hasHref = true;
    }

    /**
     * Set the id attribute data of the portlet
     * 
     * @param data id attribute data.
     */
    public void setId( String data ) {
        _id = data;
        // Any call, null included, marks id as present.
        _hasId = true;
    }

    /**
     * Set major version number of web app.
     *
     * @param val Major version number.
     */
    public void setMajorVersion( int val ) {
        _majorVersion = val;
    }

    /**
     * Set the minor version number of web app.
     *
     * @param val Minor version number.
     */
    public void setMinorVersion( int val ) {
        _minorVersion = val;
    }

    /**
     * Set the portlet name data attribute data of the portlet
     * 
     * @param data field name
     */
    public void setName( String data ) {
        _name = data;
        // Any call, null included, marks the name as present, so a null name still passes verify.
        _hasName = true;
    }

    /** 
     * Get the error message string of the portlet object.
     *
     * @return String
     */
    public String getErrorMsg( ) {
        return _msgBuffer.toString();
    }

    /**
     * Assure data obtained via portlet.xml file is valid.
     * 
     * @return true portlet element is complete.
     */
    public boolean verify( ) {
        // Recomputed from the references so verify never calls into a null allows or cache object
        // stored by setAllows(null) or setCache(null).
        _hasAllows = (_allows != null);
        _hasCache = (_cache != null);
        _hasSupports = (_supports.size() > 0);
        // Allows and cache are optional. They only fail the portlet when present and failing their
        // own check.
        boolean validContent   = _hasName && _hasId && _hasHref && _hasSupports;
        if (! _hasName)
            _msgBuffer.append("  portlet.xml error: no or erroneous element 'portlet-name' specified.\n");
        if (! _hasSupports)
            _msgBuffer.append("  portlet.xml error: no or erroneous element 'supports' specified.\n");
        if (! _hasId)
            _msgBuffer.append("  portlet.xml error: no or erroneous attribute 'id=\"...\"' for element 'portlet' specified.\n");
        if (! _hasHref)
            _msgBuffer.append("  portlet.xml error: no or erroneous attribute 'href=\"...\"' for element 'portlet' specified.\n");
        // Children are checked even after the portlet itself failed, so all messages are collected
        // in one call. Repeated calls append them again.
        if (_hasSupports) 
            for (int lp=0; lp < _supports.size(); lp++)
                if (!((SupportsData)_supports.elementAt(lp)).verify()) {
                    _msgBuffer.append(((SupportsData)_supports.elementAt(lp)).getErrorMsg());
                    validContent = false;
                }
        if (_hasAllows && !_allows.verify()) {
            _msgBuffer.append(_allows.getErrorMsg());
            validContent = false;
        }
        if (_hasCache && !_cache.verify()) {
            _msgBuffer.append(_cache.getErrorMsg());
            validContent = false;
        }
        return validContent;
    }

    /** 
     * Return the PortletData shown in a browser displayable manner.
     *
     * @return String
     */
    public String toString( ) {
        StringBuffer buffer = new StringBuffer(1024);
        buffer.append("    <PortletData>");
        buffer.append("\n      name:         " + _name);
        buffer.append("\n      id:           " + _id);
        buffer.append("\n      href:         " + _href);
        buffer.append("\n\n");
        if (_hasCache && _cache != null) buffer.append(_cache.toString());
        if (_hasAllows && _allows != null) buffer.append(_allows.toString());
        if (_hasSupports) for (int lp=0; lp < _supports.size(); lp++)
            buffer.append(((SupportsData)_supports.elementAt(lp)).toString());
        // Listeners, mapping URL and class name are printed only when given, after all nested
        // elements.
        if (_hasListeners) buffer.append("\n      +listeners:   " + _listeners);
        if (_hasMappingUrl) buffer.append("\n      +mapping Url: " + _mapping);
        if (_hasClassName) buffer.append("\n      +class name:  " + _class);
        buffer.append("    </PortletData>\n\n");
        return buffer.toString();
    }
}
