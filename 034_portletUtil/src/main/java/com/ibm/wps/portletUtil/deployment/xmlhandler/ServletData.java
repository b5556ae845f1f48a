package com.ibm.wps.portletUtil.deployment.xmlhandler;

import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * Class keeping data of a specific servlet specified in the
 * web.xml, encapsulated by a &lt;servlet&gt; element.
 */
public class ServletData implements IVerifiableData {
    private final static String COPYRIGHT = "@copyright module";
    private String _servletId      = null;
    private String _servletName    = null;
    private String _servletClass   = null;
    private String _servletDisplayName   = null;
    private boolean _hasId         = false;
    private boolean _hasName       = false;
    private boolean _hasClass      = false;
    private boolean _hasDisplayName   = false;
    private boolean _hasMappings   = false;
    private boolean _hasInitParams = false;
    private StringBuffer _msgBuffer = new StringBuffer("'servlet' element status:\n");
    private Vector _initParams       = null;
    private Vector _mappings         = null;

    /**
     * Standard constructor.
     */
    public ServletData( ) {
        // Chains to the three-argument constructor. The id stays null and so missing, while name
        // and display name get placeholder texts that count as present.
        this(null);
    }

    /**
     * Construct ServletData element with specified ID.
     * @param id Id attribute of the servlet element.
     */
    public ServletData( final String id ) {
        this(id, "no name assigned");
    }

    /**
     * Construct ServletData element with specified ID and name.
     * 
     * @param id Id attribute of the servlet element.
     * @param name Name of the servlet (element servlet-name).
     */
    public ServletData( final String id, final String name ) {
        // The display-name placeholder counts as present; verify does not require a display name
        // anyway.
        this(id, name, "no display-name assigned");
    }

    /**
     * Construct ServletData element with specified ID and name.
     * 
     * @param id Id attribute of the servlet element.
     * @param name Name of the servlet (element servlet-name).
     * @param displayName Display name of the servlet.
     */
    public ServletData( String id, String name, String displayName ) {
        setId(id);
        setName(name);
        setDisplayName(displayName);
        _initParams = new Vector(5,5);
        // Both lists start empty with capacity 5 and grow by 5. verify needs at least one mapping
        // but no init parameter.
        _mappings = new Vector(5,5);
    }

    /**
     * Add init parameter to the wserver servlet element.
     * @param param The init parameter element.
     */
    public void addInitParam( ServletInitParam param ) {
        // Null entries are ignored, so the lists never hold null and verify can cast and call each
        // element.
        if (param != null) {
            _initParams.add(param);
            _hasInitParams = (_initParams.size() > 0);
        }
    }

    /**
     * Add URL mapping data to the wserver servlet element.
     * @param mapping The URL mapping data.
     */
    public void addMapping( ServletMapping mapping ) throws SAXException {
        // Declares SAXException, but the body never throws it.
        if (mapping != null) {
            _mappings.add(mapping);
            _hasMappings = (_mappings.size() > 0);
        }
    }

    /**
     * Get the class name of the wserver servlet.
     * @return the class name.
     */
    public String getClassName( ) {
        return _servletClass;
    }

    /**
     * Get the servlet display name (web.xml file).
     * @return the display name.
     */
    public String getDisplayName( ) {
        return _servletDisplayName;
    }

    /**
     * Get servlet id in server context.
     * 
     * @return servlet id.
     */
    public String getId( ) {
        return _servletId;
    }

    /**
     * Get vector of init param objects.
     * @return vector
     */
    public Vector getInitParamsList( ) {
        return _initParams;
    }

    /**
     * Get vector of mapping objects.
     * @return vector
     */
    public Vector getMappingList( ) {
        return _mappings;
    }

    /**
     * Get servlet Name.
     * @return name.
     */
    public String getName( ) {
        return _servletName;
    }

    public void setClassName( String className ) {
        _servletClass = className;
        _hasClass = (_servletClass != null);
    }

    public void setDisplayName( String name ) {
        _servletDisplayName = name;
        _hasDisplayName = (_servletDisplayName != null);
    }

    public void setId( String id ) {
        _servletId = id;
        _hasId = (_servletId != null);
    }

    public void setName( String name ) {
        _servletName = name;
        _hasName = (_servletName != null);
    }

    public String getErrorMsg( ) {
        return _msgBuffer.toString();
    }

    public boolean verify( ) {
        // Recounted because the lists are handed out live by the getters.
        _hasMappings = _mappings.size() > 0;
        _hasInitParams = _initParams.size() > 0;
        // Id, name, class and at least one mapping are required. Display name and init params are
        // optional.
        boolean validContent = (_hasId && _hasName && _hasClass && _hasMappings);
        if (!validContent) {
            // Label for the header line. For example, name "Foo" with id "s1" gives
            // "servlet-name=Foo / id=s1", id "s1" alone gives "id=s1", and neither gives "no
            // name".
            StringBuffer sb = new StringBuffer("no name");
            if (_hasName) {
                sb = new StringBuffer("servlet-name=" + getName());
                if (_hasId)
                    sb.append(" / id=" + getId());
            } else if (_hasId)
                sb = new StringBuffer("id=" + getId());
            _msgBuffer.append("  web.xml error for servlet: '" + sb.toString() + "' \n");
            if (!_hasId)
                _msgBuffer.append("  web.xml error: no or erroneous attribute 'id=\"...\"' for element 'servlet' specified.\n");
            if (!_hasName)
                _msgBuffer.append("  web.xml error: no or erroneous element 'servlet-name' specified.\n");
            if (!_hasClass)
                _msgBuffer.append("  web.xml error: no or erroneous element 'servlet-class' specified.\n");
            if (!_hasMappings)
                _msgBuffer.append("  web.xml error: no or erroneous element 'servlet-mapping' specified.\n");
        }
        // Mappings and init params are verified even if the servlet itself failed, so every
        // message is gathered. Each call appends them again.
        if (_hasMappings) {
            for (int lp = 0; lp < _mappings.size(); lp++) {
                if (!((ServletMapping) _mappings.elementAt(lp)).verify()) {
                    _msgBuffer.append(((ServletMapping) _mappings
                            .elementAt(lp)).getErrorMsg());
                    validContent = false;
                }
            }
        }
        if (_hasInitParams)
            for (int lp = 0; lp < _initParams.size(); lp++) {
                if (!((ServletInitParam) _initParams.elementAt(lp)).verify()) {
                    _msgBuffer.append(((ServletInitParam) _initParams
                            .elementAt(lp)).getErrorMsg());
                    validContent = false;
                }
            }
        return validContent;
    }

    /**
     * String representation of the wserver servlet element object.
     */
    public String toString( ) {
        StringBuffer buffer = new StringBuffer(1024);
        buffer.append("    <ServletInfo>\n");
        buffer.append("\n      name:        " + _servletName);
        buffer.append("\n      display name:" + _servletDisplayName);
        buffer.append("\n      ID:          " + _servletId);
        buffer.append("\n      class:       " + _servletClass);
        buffer.append("\n\n");
        // Init parameters are printed before mappings, each in insertion order.
        for (int i = 0; i < _initParams.size(); i++) {
            buffer.append(_initParams.elementAt(i).toString());
        }
        for (int i = 0; i < _mappings.size(); i++) {
            buffer.append(_mappings.elementAt(i).toString());
        }
        buffer.append("    </ServletInfo>\n\n");
        return buffer.toString();
    }
}
