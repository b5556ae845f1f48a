/*
 * Builds a DOM tree from SAX events. startDocument creates a DocumentImpl and makes it the
 * insertion point. Each startElement appends a new element under currentNode and steps into it,
 * characters adds text under it, and each end tag climbs back up. An end tag that does not match
 * is recovered by searching up through the open ancestors, and each skipped element is reported as
 * a warning to the optional error handler. setNamespaces chooses between namespace-aware and plain
 * DOM calls and has to be set before the events arrive; getDocument is read once they are done.
 */
package com.ibm.ive.jaxp.implForCore;

import com.ibm.ive.exml.dom.DocumentImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMBuilder implements ContentHandler {

	/**
	 * Insertion point, the node that receives new children. It is null before startDocument and
	 * after endDocument.
	 */
	private Node currentNode;
	private Document document;
	private Locator locator;
	private ErrorHandler errorHandler;	
	private boolean fNamespaces = false;
	private boolean fNamespacePrefixes = false;
	
	
	public DOMBuilder() {
		currentNode= null;
		document= null;
		locator= null;
		errorHandler= null;	
	}
	
	
	/**
	 * Returns the built Document
	 */
	public Document getDocument() {
		return document;
	}


	/**
	 * turns on Namespace processing.
	 */
	public void setNamespaces(boolean namespaces) {
		fNamespaces= namespaces;
	}


	/**
	 * turns on Namespace prefixes 
	 */
	public void setNamespacePrefixes(boolean namespacePrefixes) {
		fNamespacePrefixes= namespacePrefixes;
	}
	
	public void setDocumentLocator(Locator locator) {
		this.locator= locator;
	}
	
	/**
	 * Creates a Document and prepares to get events for creating a DOM tree.
	 */
	public void startDocument() throws SAXException{
		document= new DocumentImpl();
		currentNode= document;
	}


	public void endDocument() throws SAXException{
		currentNode= null;
	}
	
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}
	
	
	public void endPrefixMapping(String prefix) throws SAXException {
	}	
	
	public void startElement(String namespaceURI, String localName, String qname, Attributes attributes) throws SAXException {
		
		Element e;	
		// In namespace mode the element gets the URI and the qualified name, so its prefix and
		// local name come from qname; the SAX localName argument is not used here.
		if (fNamespaces) {
			e= document.createElementNS(namespaceURI, qname);
		} else {
			e= document.createElement(qname);
		}	
		// The element is appended before currentNode moves to it, so the following characters and
		// child elements land inside it.
		currentNode.appendChild(e);	
		currentNode= e;
		
		int numAtts= attributes.getLength();
		if (fNamespaces) {
			for (int i= 0; i < numAtts; i++) {
				e.setAttributeNS(attributes.getURI(i), attributes.getQName(i), attributes.getValue(i));
			}
		} else {
			for (int i= 0; i < numAtts; i++) {
				e.setAttribute(attributes.getQName(i), attributes.getValue(i));
			}
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qname) throws SAXException {
		if (fNamespaces) {
			endElementNS(namespaceURI, localName);
		} else {
			endElement(qname);
		}
	}

	/**
	 * Example: <a><b> is open and </a> arrives. b does not match, so retreiveSuperNode warns "</b>
	 * expected", moves up to a, finds a match, and currentNode becomes a's parent. If no open
	 * ancestor has that name, currentNode falls back to the document.
	 */
	protected void endElement(String qname) throws SAXException {
		if (currentNode.getNodeName().equals(qname)) {
			currentNode= currentNode.getParentNode();
		} else {
			Node parent= retreiveSuperNode(qname, currentNode);
			if (parent != null && parent != document) {
				currentNode= parent.getParentNode();
			} else {
				warning("</" + currentNode.getNodeName() + "> expected");
				currentNode= document;
			}
		}	
	}

	/**
	 * Walks from node itself up to, but not including, the document, warning for each node that
	 * does not match. Returns the first node named qname, or null.
	 */
	protected Node retreiveSuperNode(String qname, Node node) throws SAXException {
		Node parent= node;	
		while (parent != null && parent != document) {
			if (parent.getNodeName().equals(qname)) {
				return parent;
			}
			warning("</" + parent.getNodeName() + "> expected");
			parent= parent.getParentNode();
		}
		return null;	
	}


	/**
	 * Unlike the plain version, this warns for the current node first and then starts the search
	 * at its parent. When nothing matches, currentNode stays where it was, so the stray end tag is
	 * ignored.
	 */
	protected void endElementNS(String namespaceURI, String localName) throws SAXException {
		if (sameNamespace(currentNode.getNamespaceURI(), namespaceURI) && localName.equals(currentNode.getLocalName())) {
			currentNode= currentNode.getParentNode();
		} else {
			warning("</" + getQNameOf(currentNode) + "> expected");
			Node parent= retreiveSuperNodeNS(namespaceURI, localName, currentNode.getParentNode());
			if (parent != null) {
				currentNode= parent.getParentNode();
			}
		}	
	}
	
	protected Node retreiveSuperNodeNS(String namespaceURI, String localName, Node node) throws SAXException {
		Node parent= node;	
		while (parent != null && parent != document) {
			if (sameNamespace(parent.getNamespaceURI(), namespaceURI) && localName.equals(parent.getLocalName())) {
				return parent;
			}
			warning("</" + getQNameOf(parent) + "> expected");
			parent= parent.getParentNode();
		}
		return null;	
	}

	public void characters (char ch[], int start, int length) throws SAXException {
		// Text at document level, outside the root element, is dropped, since a DOM Document may
		// not hold text children.
		if (currentNode != document) {
			Text text= document.createTextNode(new String(ch, start, length));
			currentNode.appendChild(text);
		}
	}
	
	public void ignorableWhitespace (char ch[], int start, int length) throws SAXException {
	}
	
	public void processingInstruction (String target, String data)throws SAXException {
	}
	
	public void skippedEntity (String name) throws SAXException {
	}
	
	
	
	
	// utilities
	

	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler= errorHandler;
	}
		
	protected void warning(String message) throws SAXException {
		// Without an error handler, warnings are discarded. Each exception carries whatever
		// locator the parser supplied, which may be null.
		if (errorHandler != null) {
			errorHandler.warning(new SAXParseException(message, locator));
		}
	}
	
	protected String getQNameOf(Node node) {
		// Rebuilds prefix:local for warning text; no prefix or an empty one gives the bare local
		// name.
		return node.getPrefix() == null || node.getPrefix().equals("") ? node.getLocalName() : node.getPrefix() + ":" + node.getLocalName();
	}

	private static boolean sameNamespace(String a, String b) {
		// No namespace may be given as null or as an empty string.
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}
}
