/*
 * Collects the markup entries of a portlet's supports element. It checks them and prints them as a
 * <Supports> block built from each markup's own toString.
 */
package com.ibm.wps.portletUtil.deployment.xmlhandler;

import java.util.Vector;

/**
 * Manages the data for the element 'supports' of a portlet: its markup entries.
 */
public class SupportsData implements IVerifiableData {
    /**
     * Starts with room for five markups and grows by five at a time.
     */
    private Vector _markups = new Vector(5,5);
    private StringBuffer _msgBuffer = new StringBuffer("'supports' element status:\n");

    public void addMarkup( MarkupData data ) {
        _markups.add(data);
    }

    public String getErrorMsg( ) {
        return _msgBuffer.toString();
    }

    /**
     * At least one markup is required, and each must be valid.
     */
    public boolean verify( ) {
        // An empty list fails with its own message, and the loop still checks every markup so each
        // bad one adds its message.
        boolean validContent = _markups.size() > 0;
        if (!validContent)
            _msgBuffer.append("  portlet.xml error: no or erroneous element 'markup' specified.\n");
        for (int lp=0; lp < _markups.size(); lp++)
            if (!((MarkupData)_markups.elementAt(lp)).verify()) {
                _msgBuffer.append(((MarkupData)_markups.elementAt(lp)).getErrorMsg());
                validContent = false;
            }
        return validContent;
    }

    public String toString( ) {
        StringBuffer buffer = new StringBuffer(1024);
        buffer.append("      <Supports>\n");
        for (int lp=0; lp < _markups.size(); lp++)
            buffer.append(_markups.elementAt(lp).toString());
        buffer.append("      </Supports>\n\n");
        return buffer.toString();
    }
}
