package com.ibm.wps.portletUtil.deployment.xmlhandler;

import org.xml.sax.SAXException;

/**
 * Class encapsulating the &lt;init-param&gt; elements under &lt;servlet&gt;
 * in the web.xml deployment descriptor file.
 */
public class ServletInitParam implements IVerifiableData {
    /**
     * Id, name and value are all required for verify to pass.
     */
    private final static String COPYRIGHT = "@copyright module";
    private String _id            = null;
    private String _name          = null;
    private String _value         = null;
    private boolean _hasId        = false;
    private boolean _hasName      = false;
    private boolean _hasValue     = false;
    private StringBuffer _msgBuffer = new StringBuffer("'init-param' element status:\n"); 

    /**
     * Constructor.
     * @param id The id attribute of the initparam element.
     */
    public ServletInitParam( String id )
        throws SAXException
    {
        // A null or empty id is rejected at construction, so every instance starts with an id.
        // Later setId calls only check for null.
        if (id == null || id.length() == 0)
            throw new SAXException("Error: web.xml, no valid attribute 'id=\"...\" specified for element 'servlet'.");
        setId(id);
    }

    /**
     * Get init param ID (attribute).
     * @return null or id.
     */
    public String getId( ) {
        return _id;
    }

    /**
     * Get init param name (tag 'param-name').
     * @return null or name.
     */
    public String getName( ) {
        return _name;
    }

    /**
     * Get init param value (tag 'param-value').
     * @return null or value.
     */
    public String getValue( ) {
        return _value;
    }
    /**
     * Set init param ID (attribute).
     * @param id
     */ 
    public void setId( String id ) {
        _id = id;
        // Only null counts as missing here, so setId("") after construction still passes verify.
        _hasId =  (_id != null);
    }

    /**
     * Set init param name (tag 'param-name').
     * @param name
     */
    public void setName( String name ) {
        _name = name;
        _hasName =  (_name != null);
    }

    /**
     * Set init param value (tag 'param-value').
     * @param value
     */
    public void setValue( String value ) {
        _value = value;
        _hasValue =  (_value != null);
    }

    /**
     * Get the error message string of the init param object.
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
        // Messages are appended only on failure, and again on every failing call.
        boolean validContent   = _hasId && _hasName && _hasValue;
        if (! validContent) {
            if (! _hasId)
                _msgBuffer.append("  web.xml error: no or erroneous attribute 'id=\"...\" for element 'init-param' specified.\n");
            if (! _hasName)
                _msgBuffer.append("  web.xml error: no or erroneous element 'param-name' specified.\n");
            if (! _hasValue)
                _msgBuffer.append("  web.xml error: no or erroneous element 'param-value' specified.\n");
        }
        return validContent;
    }

    /**
     * String representation of the wserver servlet init parameter element object.
     */
    public String toString( ) {
        // 100 is only an initial capacity; the buffer grows for longer values.
        StringBuffer buffer = new StringBuffer(100);
        buffer.append("      <Init Parameter>\n");
        buffer.append("\n         id:    " + _id);
        buffer.append("\n         name:  " + _name);
        buffer.append("\n         value: " + _value);
        buffer.append("\n\n");
        buffer.append("      </Init Parameter>\n\n");
        return buffer.toString();
    }
}
