package com.ibm.wps.portletUtil.deployment.xmlhandler;

/**
 * Class encapsulating a map parameter for a portlet which has been configured in the
 * 'deployment descriptor' file portlet.xml. The class is intended for internal use by the
 * parser tool only.
 */
public class ParamObj implements IVerifiableData {
    /**
     * Name and value are both required, and both default to missing.
     */
    private final static String COPYRIGHT = "@copyright module";
    private String _name  = null;
    private String _value = null;
    private boolean _hasName = false;
    private boolean _hasValue = false;
    private StringBuffer _msgBuffer = new StringBuffer("Param Object Data Status:\n");

    /**
     * Standard constructor.
     */
    public ParamObj( ) {
    // ... nothing to do.
    }

    /**
     * Constructor.
     * 
     * @param name Parameter name.
     * @param value Parameter value(s).
     */
    public ParamObj( String name, String value ) {
        setName(name);
        setValue(value);
    }

    /**
     * Get the parameter name.
     * 
     * @return Parameter name.
     */
    public String getName( ) {
        return _name;
    }

    /**
     * Get the parameter value(s).
     * 
     * @return Parameter value(s).
     */
    public String getValue( ) {
        return _value;
    }

    /**
     * Set the parameter name.
     * 
     * @param name Parameter name.
     */
    public void setName( String name ) {
        _name = name;
        // Only null marks the name as missing; an empty string counts as set.
        _hasName = (name != null);
    }

    /**
     * Set the parameter value(s).
     * 
     * @param value Parameter value(s).
     */
    public void setValue( String value ) {
        _value = value;
        _hasValue = (value != null);
    }

    /**
     * Get the error message string of the object.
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
        // Each call appends its messages anew, so calling verify twice duplicates them.
        boolean validContent = _hasName && _hasValue;
        if (!_hasName)
            _msgBuffer.append("  portlet.xml error: no or erroneous element 'name' specified.\n");
        if (!_hasValue)
            _msgBuffer.append("  portlet.xml error: no or erroneous element 'value' specified.\n");
        return validContent;
    }

    /**
     * Return the ParamObj shown in a browser displayable manner.
     * 
     * @return String
     */
    public String toString( ) {
        return toString("ParamObj");
    }

    /**
     * Return the ParamObj shown in a browser displayable manner.
     * @param elementName type of element, this is used as part of the tag names.
     * 
     * @return String
     */
    public String toString( final String elementName ) {
        StringBuffer buffer = new StringBuffer(1024);
        // The given text becomes the tag name, e.g. toString("init") starts with "    <init>" and
        // ends with "    </init>".
        buffer.append("    <" + elementName + ">");
        buffer.append("\n      name:         " + _name);
        buffer.append("\n      value:        " + _value);
        buffer.append("\n");
        buffer.append("    </" + elementName + ">\n\n");
        return buffer.toString();
    }

    /**
     * Assure data obtained via portlet.xml file is valid.
     * 
     * @return true Content is complete.
     */
    public boolean validate( ) {
        // Same rule as verify, but no messages are appended.
        return (_hasName && _hasValue);
    }
}
