package com.ibm.ive.exml.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.TypeInfo;

/**
 * AttrImpl represents a DOM Attr.
 * 
 */
public class AttrImpl extends NSNodeImpl implements Attr {

    /**
     * Starts empty, so getValue and getNodeValue return "" rather than null until a value is set.
     */
    protected String 		value = "";
    protected ElementImpl 	ownerElement = null;

    public AttrImpl(DocumentImpl ownerDocument, String name) {
	super(ownerDocument, name);
    }

    public AttrImpl(DocumentImpl ownerDocument, String namespaceURI, String name) {
	super(ownerDocument, namespaceURI, name);
    }

    /*
     * API methods
     */

    public String getName() {
	return getNodeName();
    }
    public boolean getSpecified() {
	// Every attribute reports itself as specified; defaulted attributes are not modelled.
	return true;
    }
    public String getValue() {
	return value;
    }
    public void setValue(String newVal) throws DOMException {
	value = newVal;
    }
    public Element getOwnerElement() {
	return ownerElement;
    }

    // Additional methods
    void setOwnerElement(ElementImpl owner) {
	// Package-only so that only AttributeMap links or unlinks an attribute and its element; null
	// means detached.
	ownerElement = owner;
    }

    /*
     * Overrides to NodeImpl
     */

    public void setPrefix(String prefix) throws DOMException {
	// The owner element's map keys attributes by qualified name, so the entry follows the new name.
	String oldName = getNodeName();
	super.setPrefix(prefix);
	if (ownerElement != null) {
	    ownerElement.attributes.attributes.remove(oldName);
	    ownerElement.attributes.attributes.put(getNodeName(), this);
	}
    }

    public short getNodeType() {
	return ATTRIBUTE_NODE;
    }
    public String getNodeValue() throws DOMException {
	return this.getValue();
    }
    public void setNodeValue(String newVal) throws DOMException {
	this.setValue(newVal);
    }

    // DOM Level 3 methods: there is no schema and no ID attribute.
    public TypeInfo getSchemaTypeInfo() {
	return null;
    }
    public boolean isId() {
	return false;
    }
}
