package com.ibm.wps.portletUtil.deployment.xmlhandler;

import org.xml.sax.SAXException;

/**
 * Class encapsulating the &lt;servlet-mapping&gt; elements under &lt;servlet&gt;
 * in the web.xml deployment descriptor file.
 */
public class ServletMapping implements IVerifiableData {
    private final static String COPYRIGHT = "@copyright module";
    private String _mappingId    = null;
    private String _servletName  = null;
    private String _urlPattern   = null;
    private boolean _hasId           = false;
    private boolean _hasName         = false;
    private boolean _hasUrl          = false;
    private StringBuffer _msgBuffer = new StringBuffer("'servlet-mapping' element status:\n"); 

    /**
     * Leaves id, name and URL pattern missing, so verify fails until all three setters receive
     * non-empty text.
     */
    public ServletMapping( )
        throws SAXException
    {
    }

    /**
     * A null or empty id leaves the mapping without an id instead of throwing. The throws clause
     * is never used by this body.
     */
    public ServletMapping( String id )
        throws SAXException
    {
        setId(id);
    }

    /**
     * Get mapping ID.
     * 
     * @return null or mapping ID.
     */
    public String getId( ) {
        return _mappingId;
    }

    /**
     * Get servlet name of mapping.
     * 
     * @return null or servlet name.
     */
    public String getName( ) {
        return _servletName;
    }

    /**
     * Get url pattern info of mapping.
     * 
     * @return null or url pattern info.
     */
    public String getUrlPattern( ) {
        return _urlPattern;
    }

    /**
     * Set mapping ID.
     * @param id The id.
     */
    public void setId( String id ) {
        _mappingId = id;
        // An empty string counts as missing for all three fields of this class, unlike the
        // null-only checks elsewhere.
        _hasId = (_mappingId != null) && (_mappingId.length() > 0);
    }

    /**
     * Set mapping servlet name.
     * @param name servlet name.
     */
    public void setName( String name ) {
        _servletName = name;
        _hasName = (_servletName != null) && (_servletName.length() > 0);
    }

    /**
     * Set mapping URL pattern info.
     * @param urlPattern URL pattern.
     */
    public void setUrlPattern( String urlPattern ) {
        _urlPattern = urlPattern;
        _hasUrl = (_urlPattern != null) && (_urlPattern.length() > 0);
    }

    /**
     * Get the error message string of the mapping object.
     * 
     * @return String
     */
    public String getErrorMsg( ) {
        return _msgBuffer.toString();
    }

    /**
     * Assure data obtained via web.xml file is valid.
     * 
     * @return true Content is complete.
     */
    public boolean verify( ) {
        // All three fields are required. Messages are appended only on failure, and again on each
        // failing call.
        boolean validContent = _hasId && _hasName && _hasUrl;
        if (! validContent) {
            if (! _hasId)
                _msgBuffer.append("  web.xml error: no or erroneous attribute 'id=\"...\" for element 'servlet-mapping' specified.\n");
            if (! _hasName)
                _msgBuffer.append("  web.xml error: no or erroneous element 'servlet-name' specified.\n");
            if (! _hasUrl)
                _msgBuffer.append("  web.xml error: no or erroneous element 'url-pattern' specified.\n");
        }
        return validContent;
    }

    /**
     * String representation of the wserver servlet mapping element object.
     */
    public String toString( ) {
        StringBuffer buffer = new StringBuffer(100);
        buffer.append("      <Servlet Mappings>\n");
        // The servlet name is printed before the id, and null fields print as "null".
        buffer.append("\n        name:        " + _servletName);
        buffer.append("\n        id:          " + _mappingId);
        buffer.append("\n        url pattern: " + _urlPattern);
        buffer.append("\n\n");
        buffer.append("      </Servlet Mappings>\n\n");
        return buffer.toString();
    }
}
