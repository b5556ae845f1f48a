/*
 * Base for every node type: implements Node and NodeList with leaf defaults, so a subclass
 * overrides only what its kind supports. Tree accessors return null, child changes throw
 * HIERARCHY_REQUEST_ERR, and the node serves as its own empty child list. Most DOM Level 3
 * operations throw NOT_SUPPORTED_ERR; getTextContent and isSameNode are instead worked out from
 * the other methods.
 */
package com.ibm.ive.exml.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * NodeImpl is an abstract class that implements all methods of 
 * the Interface Node.  All implementing nodes have now only to
 * override the methods they need to implement. That makes sure
 * that the implementation of these nodes can all be casted to 
 * Node
 *
 */
public abstract class NodeImpl implements Node, NodeList {
	/**
	 * Shared by every subclass; DocumentImpl passes null for itself.
	 */
	protected DocumentImpl ownerDocument;
	public NodeImpl(DocumentImpl ownerDocument) {
		this.ownerDocument = ownerDocument;
	}
	// Overriden methods
	public abstract String getNodeName();
	public String getNodeValue() throws DOMException {
		return null;
	}
	public void setNodeValue(String nodeValue) throws DOMException {
		return;
	}
	public abstract short getNodeType();
	
	public Node getParentNode() {
		return null;
	}
	public NodeList  getChildNodes() {
		// The node is its own NodeList, so item and getLength below, overridden in TreeNode, give
		// the children.
		return this;
	}
	public Node getFirstChild() {
		return null; 
	}
	public Node getLastChild() {
		return null; 
	}
	public Node getPreviousSibling() {
		return null; 
	}
	public Node getNextSibling() {
		return null; 
	}
	public NamedNodeMap getAttributes() {
		return null;
	}
	
	public Document getOwnerDocument() {
		return ownerDocument; 
	}
	
	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "inserting node"); 
	}
	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "replacing node"); 
	}
	public Node removeChild(Node oldChild) throws DOMException {
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "removing node");
	}
	public Node appendChild(Node newChild) throws DOMException {
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "appending node");
	}
	public boolean hasChildNodes() {
		return false; 
	}

	
	public  Node cloneNode(boolean deep) {
		return null;
	}
	
	public void normalize() {
		return;
	} 
	
	public boolean isSupported(String feature, String version) {
		// Asks the owner document's DOMImplementation, which in this package answers false to
		// every feature.
		return ownerDocument.getImplementation().hasFeature(feature, version);
	}
	
	public String getNamespaceURI() {
		return null;
	} 
		
	public String getPrefix() {
		return null;
	}
	public void setPrefix(String prefix) throws DOMException {
		 // Nodes that do not override this reject any prefix with NAMESPACE_ERR.
		 throw new DOMException(DOMException.NAMESPACE_ERR, prefix);
	}

	public String getLocalName() {
		return null;
	}
		
	public boolean hasAttributes() {
		return false;
	}

	// Implementation of NodeList
	public Node item(int index)  {
        return null;         
    }
	
	public int getLength() {
		return 0;
	} 

	// DOM Level 3 methods: what this DOM keeps no data for is not supported.
	public String getBaseURI() {
		return null;
	}

	public short compareDocumentPosition(Node other) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "compareDocumentPosition");
	}

	/**
	 * An element gives the text of its children, other nodes their value.
	 */
	public String getTextContent() throws DOMException {
		// Non-elements give their node value: text and processing instructions give their data, an
		// attribute its value, a document null.
		if (getNodeType() != ELEMENT_NODE) {
			return getNodeValue();
		}
		StringBuffer text = new StringBuffer();
		// Walks the direct children through the sibling links and recurses through each child's
		// getTextContent, joining nested text in document order. Example: an element with text
		// "a", a child element holding "b", then text "c" gives "abc". Processing instructions and
		// comments add nothing.
		for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != PROCESSING_INSTRUCTION_NODE
					&& child.getNodeType() != COMMENT_NODE) {
				text.append(child.getTextContent());
			}
		}
		return text.toString();
	}

	public void setTextContent(String textContent) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setTextContent");
	}

	public boolean isSameNode(Node other) {
		// Identity check: two separate nodes with the same content are not the same node.
		return this == other;
	}

	public boolean isEqualNode(Node arg) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "isEqualNode");
	}

	public String lookupPrefix(String namespaceURI) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "lookupPrefix");
	}

	public boolean isDefaultNamespace(String namespaceURI) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "isDefaultNamespace");
	}

	public String lookupNamespaceURI(String prefix) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "lookupNamespaceURI");
	}

	public Object getFeature(String feature, String version) {
		return null;
	}

	public Object setUserData(String key, Object data, UserDataHandler handler) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setUserData");
	}

	public Object getUserData(String key) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "getUserData");
	}
}
