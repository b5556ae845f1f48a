/*
 * Element node that pairs the child links from TreeNode with an AttributeMap holding its
 * attributes. Each attribute method here delegates to that map: plain-name methods look up by
 * qualified name, and the NS methods match namespace URI and local name by scanning. It also
 * supplies the per-element step of the recursive tag-name searches started in TreeNode.
 */
package com.ibm.ive.exml.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.TypeInfo;

/**
 * Element Implementation
 */

public class ElementImpl  extends TreeNode implements Element {
	
	/**
	 * Created with the element, so getAttributes never returns null; the map uses this element as
	 * the owner it assigns to attributes.
	 */
	AttributeMap attributes = new AttributeMap(this);
	
	public ElementImpl(DocumentImpl ownerDocument, String name) {
		super(ownerDocument, name);
	}
	
	public  ElementImpl(DocumentImpl ownerDocument, String namespaceURI, String name) {
		super(ownerDocument, namespaceURI, name);
	}
	
	/*
	*API methods
	*/

	public String getTagName() {
		return getNodeName();
	}

	public String getAttribute(String name) {
		Attr attr = getAttributeNode(name);
		// A missing attribute reads as the empty string, so only hasAttribute tells it apart from
		// an attribute set to "".
		return (attr != null) ? attr.getValue() : "";
	}

	public void setAttribute(String name, String value) throws DOMException {
		// Updates the value of an existing attribute of that name, or creates a new one through
		// the owner document's createAttribute.
		attributes.setNamedItem(name, value);
	}

	public void removeAttribute(String name) throws DOMException {
		// Removing a name that is not present does nothing.
		attributes.removeNamedItem(name);
	}

	public Attr getAttributeNode(String name) {
		return (Attr) attributes.getNamedItem(name);
	}

	public Attr setAttributeNode(Attr newAttr) throws DOMException {
		return (Attr) attributes.setNamedItem(newAttr);
	}

	public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
		// Throws NOT_FOUND_ERR when the attribute is not owned by this element; a null argument is
		// returned as is.
		return (Attr) attributes.removeItem(oldAttr);
	}

	public String getAttributeNS(String namespaceURI, String localName) {
		Attr attr = getAttributeNodeNS(namespaceURI, localName); 
		return (attr != null) ? attr.getValue() : "";
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) 
	throws DOMException {
		// The map stores the attribute under the qualified name, while getAttributeNS later finds
		// it by scanning for namespace URI and local name.
		attributes.setNamedItemNS(namespaceURI, qualifiedName, value);
	}

	public void removeAttributeNS(String namespaceURI, String localName) 
	throws DOMException {
		attributes.removeNamedItemNS(namespaceURI, localName);
	}

	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		return (Attr) attributes.getNamedItemNS(namespaceURI, localName);
	}

	public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
		// No namespace handling of its own: the node is stored under its qualified name as with
		// setAttributeNode, so the same checks and return value apply.
		return setAttributeNode(newAttr);
	}

	public boolean hasAttribute(String name) {
		return (getAttributeNode(name) != null);
	}

	public boolean hasAttributeNS(String namespaceURI, String localName) {
		return (getAttributeNodeNS(namespaceURI, localName) != null);
	}

	// Overrides to NodeImpl
	
	public short getNodeType() {
		return ELEMENT_NODE;
	}
	
	public  NamedNodeMap getAttributes() {
		return attributes;
	}

	public boolean hasAttributes() {
		return attributes.getLength() != 0;
	}
	
	//
	// Tree search helpers
	//
	
	protected  void getElementByTagName(String tagname, NodeListImpl myNL) {
		
		// Check if element matches.  Note:  We treat "*" as a
        // wildcard matching any tagname.
       if( "*".equals( tagname ) || this.getTagName().equals( tagname ) ) {
            myNL.addNode(this);
        }
        // This element is tested before its children are searched, so matches come in document
        // order, each element ahead of its descendants.
        super.getElementByTagName(tagname, myNL);
	}

	void getElementsByTagNameNS(String   namespaceURI, String   localName, NodeListImpl list) {
		
        // Check if element matches.  Note: We treat "*" as a
        // wilcard matching any node name/namespace.
        if (("*".equals( namespaceURI) || (namespaceURI != null && namespaceURI.equals( this.getNamespaceURI()))) && 
        	("*".equals( localName) || (localName != null && localName.equals( this.getLocalName())))) {
            // A null namespaceURI or localName matches nothing unless it is "*", because the test
            // needs the argument's equals.
            list.addNode(this);
        }
        super.getElementsByTagNameNS(namespaceURI, localName, list);
	}

	// DOM Level 3 methods: there is no schema and no ID attribute.
	public TypeInfo getSchemaTypeInfo() {
		return null;
	}

	public void setIdAttribute(String name, boolean isId) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttribute");
	}

	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttributeNS");
	}

	public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttributeNode");
	}
}
