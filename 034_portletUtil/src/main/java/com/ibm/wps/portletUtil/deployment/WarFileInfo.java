package com.ibm.wps.portletUtil.deployment;

import java.io.InputStream;

/**
 * This class hold an entry for a portlet application that exist inside .war file
 */
public class WarFileInfo {
    
    private static final String COPYRIGHT =  "@copyright module";

    String _fileName = null;
    String _shortFileName = null;
    String _portletXmlEncoding = null;
    String _webXmlEncoding = null;
    /**
     * The getters hand out these same stream objects, so bytes read by one caller are gone for the
     * next.
     */
    InputStream _portletXmlStream = null;
    InputStream _webXmlStream = null;
    
    /** stores the given file names, descriptor encodings and descriptor streams */    
    public WarFileInfo(
        String fileName, 
        String shortFileName, 
        String portletXmlEncoding,
        InputStream portletXmlStream,
        String webXmlEncoding,
        InputStream webXmlStream) {
        
        super();
        
        // Values are stored without checks; null stays null.
        _fileName = fileName;
        _shortFileName = shortFileName;
        _portletXmlEncoding = portletXmlEncoding;
        _portletXmlStream = portletXmlStream;
        _webXmlEncoding = webXmlEncoding;
        _webXmlStream = webXmlStream;                        
    }

    /**
     * @return Returns the fileName.
     */
    public String getFileName() {
        return _fileName;
    }

    /**
     * @return Returns the portletXmlEncoding.
     */
    public String getPortletXmlEncoding() {
        return _portletXmlEncoding;
    }

    /**
     * @return Returns the portletXmlStream.
     */
    public InputStream getPortletXmlStream() {
        return _portletXmlStream;
    }

    /**
     * @return Returns the shortFileName.
     */
    public String getShortFileName() {
        return _shortFileName;
    }

    /**
     * @return Returns the webXmlEncoding.
     */
    public String getWebXmlEncoding() {
        return _webXmlEncoding;
    }

    /**
     * @return Returns the webXmlStream.
     */
    public InputStream getWebXmlStream() {
        return _webXmlStream;
    }
}
