/*
 * Adds namespace naming to nodes: the constructor splits a qualified name into prefix and local
 * name at the first colon, and getNodeName returns the qualified name. Nodes built without a
 * namespace URI keep the full name but have no prefix or local name.
 */
package com.ibm.ive.exml.dom;

import org.w3c.dom.DOMException;

/**
 * NSNodeImpl is an abstract class that implements common methods that have to deal
 * with namespaces of Nodes 
 */
public abstract class NSNodeImpl extends NodeImpl {
    
	protected String namespaceURI;
    protected String prefix;
    protected String localName;
    protected String qualifiedName;

    /**
     * With no name either, the node name, prefix and local name all start as null.
     */
    public NSNodeImpl(DocumentImpl ownerDocument) {
        this(ownerDocument, null, null);
    }
    
    public NSNodeImpl(DocumentImpl ownerDocument, String name) {
        this(ownerDocument, null, name);
    }
    
    public NSNodeImpl(DocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
    	    	
		super(ownerDocument);
		
		// Only namespaced names are split. Example: "a:b:c" gives prefix "a" and local name "b:c",
		// and "item" gives no prefix and local name "item".
		if (namespaceURI != null) {
			int colonPos = qualifiedName.indexOf(':');
	
			if (colonPos == -1) {
				this.prefix 	= null;
				this.localName 	= qualifiedName;		
			} else {
				this.prefix = qualifiedName.substring(0, colonPos);
				this.localName = qualifiedName.substring(colonPos+1);
			}
		} else {
			prefix = null;
			localName = null;
		}
		this.namespaceURI = namespaceURI;
		this.qualifiedName = qualifiedName;
	}

	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) throws DOMException {
		// Only namespaced nodes may take a prefix. qualifiedName is rebuilt from the new prefix
		// and the local name.
		if (namespaceURI == null 
			|| ("xml".equals(prefix) && !"http://www.w3.org/XML/1998/namespace".equals(namespaceURI))
			|| (this.getNodeType() == ATTRIBUTE_NODE && "xmlns".equals(prefix) && !"http://www.w3.org/2000/xmlns/".equals(namespaceURI)) 
			|| (this.getNodeType() == ATTRIBUTE_NODE && "xmlns".equals(qualifiedName))) {   
			throw new DOMException(DOMException.NAMESPACE_ERR, prefix);
		} else {
			this.prefix = prefix;
			// Example: prefix "x" with local name "item" gives "x:item"; a null prefix leaves just
			// "item".
			this.qualifiedName = prefix == null ? localName : prefix + ":" + localName;
		}
	}
	
	public String getNodeName() {
		return qualifiedName;
	}
	
	public String getLocalName() {
		return localName;
	}

	public String  getNamespaceURI() {
		return namespaceURI;
	}

}
