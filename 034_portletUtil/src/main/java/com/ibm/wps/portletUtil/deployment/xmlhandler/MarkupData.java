package com.ibm.wps.portletUtil.deployment.xmlhandler;

/**
 * Holds one markup entry of a portlet. Only the name and the view flag are required; configure,
 * edit and help are optional.
 */
public class MarkupData implements IVerifiableData {
    private final static String COPYRIGHT = "@copyright module";
    private String _name         = null;
    private boolean _view       = false;
    private boolean _configure    = false;
    private boolean _edit        = false;
    private boolean _help        = false;
    private boolean _hasName     = false;
    private StringBuffer _msgBuffer = new StringBuffer("'markup' element status:\n");

    /**
     * Get the markup element boolean term.
     */
    public boolean isView( ) {
        return _view;
    }

    /**
     * Get the markup element boolean term.
     */
    public boolean isConfigure( ) {
        return _configure;
    }

    /**
     * Get the markup element boolean term.
     */
    public boolean isEdit( ) {
        return _edit;
    }

    /**
     * Get the markup element boolean term.
     */
    public boolean isHelp( ) {
        return _help;
    }

    /**
     * Get the markup element name attribute.
     */
    public String getName( ) {
        return _name;
    }

    /**
     * Set the markup element name attribute.
     * 
     * @param name Name of the markup attach.
     */
    public void setName( String name ) {
        _name = name;
        // Only null marks the name as missing, so an empty string still counts as given.
        _hasName = (_name != null);
    }

    /**
     * Set the markup view element status.
     * 
     * @param bval Boolean value.
     */
    public void setView( boolean bval ) {
        _view = bval;
    }

    /**
     * Set the markup configure element status.
     * 
     * @param bval Boolean value.
     */
    public void setConfigure( boolean bval ) {
        _configure = bval;
    }

    /**
     * Set the markup edit element status.
     * 
     * @param bval Boolean value.
     */
    public void setEdit( boolean bval ) {
        _edit = bval;
    }

    /**
     * Set the markup help element status.
     * 
     * @param bval Boolean value.
     */
    public void setHelp( boolean bval ) {
        _help = bval;
    }

    /**
     * Constructor.
     * 
     * @param name The name of the markup type.
     */
    public MarkupData( String name ) {
        // A null name is accepted here; verify then fails and reports the missing 'name'
        // attribute.
        setName(name);
    }

    /**
     * Get the markup error message text.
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
        // Each call appends its messages again, so verifying twice repeats them in getErrorMsg.
        boolean validContent = _hasName && _view;
        if (!_hasName)
            _msgBuffer.append("  portlet.xml error: no or erroneous attribute 'name=\"...\"' for element 'markup' specified.\n");
        if (!_view)
            _msgBuffer.append("  portlet.xml error: no or erroneous element 'view'  specified.\n");
        return validContent;
    }

    /**
     * String representation of the MarkupData object.
     * 
     * @return Formatted string.
     */
    public String toString( ) {
        // 1024 is only the starting capacity; the buffer grows when the name is longer.
        StringBuffer buffer = new StringBuffer(1024);
        buffer.append("        <Markup>");
        buffer.append("\n          name:         " + _name);
        buffer.append("\n          view:         " + _view);
        buffer.append("\n          configure:    " + _configure);
        buffer.append("\n          edit:         " + _edit);
        buffer.append("\n          help:         " + _help);
        buffer.append("\n");
        buffer.append("        </Markup>\n\n");
        return buffer.toString();
    }

    /**
     * Assure data obtained via portlet.xml file is valid.
     * 
     * @return true Content is complete.
     */
    public boolean validate( ) {
        // Same test as verify, but the message buffer is left untouched.
        return (_hasName && _view);
    }
}
