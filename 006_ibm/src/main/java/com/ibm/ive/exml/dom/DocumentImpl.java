/*
 * Root node of the tree and factory for its nodes: each create method that succeeds builds an
 * element, text, attribute or processing instruction bound to this document, while other node
 * kinds and most DOM Level 3 features throw NOT_SUPPORTED_ERR. Children are linked through
 * TreeNode, and insertBefore is overridden so the last element inserted becomes the document
 * element. The document has no owner document of its own.
 */
package com.ibm.ive.exml.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * DocumentImpl represents an DOM Document 
 */


public class DocumentImpl  extends TreeNode implements Document {

	/**
	 * Set only by insertBefore when an element child is added; removeChild is inherited from
	 * TreeNode and does not reset it.
	 */
	protected ElementImpl documentElement 	= null;
	
	// Constructors

	public DocumentImpl() {
		// The document has no owner, so ownerDocument stays null; with no namespace, its node name
		// is the fixed "#document" and its local name is null.
		super((DocumentImpl) null, "#document");
	}

	public DocumentType getDoctype() {
		return null;
	}

	public  DOMImplementation getImplementation() {
		return DOMImplementationImpl.getDOMImplementation();
	}
	
	public Element getDocumentElement() {
		return documentElement;
	}
	
	public Element createElement(String tagName) throws DOMException {
		return new ElementImpl(this, tagName);
	}

	public DocumentFragment createDocumentFragment() {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "document fragment");
	}

	public Text createTextNode(String data) {
		return new TextImpl(this, data);
	}

	public Comment createComment(String data) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "comment");

	}

	public CDATASection createCDATASection(String data) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "CDATA section");
	}

	public ProcessingInstruction createProcessingInstruction(String target, String arg) 
	throws DOMException {
		return new ProcessingInstructionImpl(this, target, arg);
	}

	public Attr createAttribute(String name) throws DOMException {
		return new AttrImpl(this, name);
	}

	public EntityReference createEntityReference(String name) 
	throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "entity reference");
	}


	public  Node importNode(Node importedNode, boolean deep) 
	throws DOMException {
		return null;
	}


	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
		return new ElementImpl(this, namespaceURI, qualifiedName);
	}

	public Attr createAttributeNS(String namespaceURI, String qualifiedName) 
	throws DOMException {
		return new AttrImpl(this, namespaceURI, qualifiedName);
	}


	public Element getElementById(String elementId) {
		return null;
	}
	
	// Overrides to NodeImpl

	public short getNodeType() {
		return DOCUMENT_NODE;
	}

	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		super.insertBefore(newChild, refChild);
		// Any element child, appended or inserted, replaces the recorded document element, while
		// other node types are linked in without changing it. appendChild reaches here too, since
		// TreeNode.appendChild calls insertBefore.
		if (newChild.getNodeType() == Node.ELEMENT_NODE){
			documentElement = (ElementImpl) newChild;
		}
		return newChild;
	}

	// DOM Level 3 methods: the settings read back their defaults and cannot be changed.
	public String getInputEncoding() {
		return null;
	}

	public String getXmlEncoding() {
		return null;
	}

	public boolean getXmlStandalone() {
		return false;
	}

	public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setXmlStandalone");
	}

	public String getXmlVersion() {
		return "1.0";
	}

	public void setXmlVersion(String xmlVersion) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setXmlVersion");
	}

	public boolean getStrictErrorChecking() {
		return false;
	}

	public void setStrictErrorChecking(boolean strictErrorChecking) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setStrictErrorChecking");
	}

	public String getDocumentURI() {
		return null;
	}

	public void setDocumentURI(String documentURI) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setDocumentURI");
	}

	public Node adoptNode(Node source) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "adoptNode");
	}

	public DOMConfiguration getDomConfig() {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "getDomConfig");
	}

	public void normalizeDocument() {
		// Delegates to the inherited normalize, which in NodeImpl does nothing.
		normalize();
	}

	public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "renameNode");
	}
}
