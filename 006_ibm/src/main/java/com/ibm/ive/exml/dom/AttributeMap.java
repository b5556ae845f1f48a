/*
 * Keeps an element's attributes in a Hashtable keyed by qualified name, serving both the
 * NamedNodeMap interface and the element's own attribute methods. Each attribute stored here gets
 * the map's owner as its owner element, and each one taken out has its owner cleared, so an
 * AttrImpl knows which element holds it. Lookups by name are direct hash lookups, while lookups by
 * index or by namespace and local name walk the table's elements in the Hashtable's own order.
 */
package com.ibm.ive.exml.dom;

import com.ibm.ive.exml.parser.AbstractEXmlParser;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AttributeMap implements NamedNodeMap {

	ElementImpl owner;
	/**
	 * Keys are qualified names as given by getName, and values are AttrImpl nodes;
	 * AttrImpl.setPrefix re-keys its own entry when its name changes.
	 */
	Hashtable attributes;

	public AttributeMap(ElementImpl owner) {
		this.owner = owner;
		this.attributes = new Hashtable();
	}

	/*
	 * API methods
	 */

	public Node getNamedItem(String name) {
		return (Node) attributes.get(name);
	}

	public Node setNamedItem(Node arg) throws DOMException {

		// Reference comparison: the node must come from the same DocumentImpl as the owner
		// element.
		if (owner.getOwnerDocument() != arg.getOwnerDocument()) {
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, AbstractEXmlParser.NLS.getString("WRONG_DOCUMENT_ERR"));
		}

		AttrImpl attr = (AttrImpl) arg;

		// An attribute already held by this same element may be set again; one held by another
		// element is rejected.
		if ((attr.getOwnerElement() != null) && (attr.getOwnerElement() != owner)) {
			throw new DOMException(DOMException.INUSE_ATTRIBUTE_ERR,AbstractEXmlParser.NLS.getString("INUSE_ATTRIBUTE_ERR"));
		}

		// The old entry is read before put replaces it, so its owner can be cleared and it can be
		// returned; when arg is the very node already stored, its owner is cleared and then set
		// again by the next step.
		AttrImpl oldItem = (AttrImpl) getNamedItem(attr.getName());
		attributes.put(attr.getName(), attr);
		if (oldItem != null)
			oldItem.setOwnerElement(null);
		attr.setOwnerElement(owner);

		return oldItem;
	}

	public Node removeNamedItem(String name) throws DOMException {
		AttrImpl oldItem = (AttrImpl) getNamedItem(name);
		attributes.remove(name);
		if (oldItem != null)
			oldItem.setOwnerElement(null);
		return oldItem;
	}
	public Node item(int index) {
		// Index order follows the Hashtable's enumeration, which is not insertion order and can
		// change as entries are added; an index past the end or below zero yields null.
		Enumeration e = attributes.elements();
		int i = -1;
		while (e.hasMoreElements()) {
			Node node = (Node) e.nextElement();
			if (++i == index)
				return node;
		}
		return null;
	}
	public int getLength() {
		return attributes.size();
	}

	public Node getNamedItemNS(String namespaceUri, String localName) {
		if (attributes == null)
			return null;

		Enumeration e = attributes.elements();
		while (e.hasMoreElements()) {
			Node node = (Node) e.nextElement();
			// localName must be non-null; a null or empty namespaceUri matches a node with no
			// namespace, which the parser gives as "". A node matches only when both are equal.
			String uri = node.getNamespaceURI();
			if ((namespaceUri == null || namespaceUri.length() == 0 ? uri == null || uri.length() == 0 : namespaceUri.equals(uri)) && localName.equals(node.getLocalName())) {
				return node;
			}
		}
		return null;
	}
	public Node setNamedItemNS(Node arg) throws DOMException {
		return owner.setAttributeNodeNS((Attr) arg);
	}
	public Node removeNamedItemNS(String namespaceUri, String localName) throws DOMException {
		// The entry is removed under the attribute's qualified name, since that is the hash key,
		// not the local name.
		AttrImpl attr = (AttrImpl) getNamedItemNS(namespaceUri, localName);
		if (attr != null) {
			attributes.remove(attr.getName());
			attr.setOwnerElement(null);
		}
		return attr;
	}

	//
	// Package methods
	//
	Node removeItem(Node oldItem) throws DOMException {
		if (oldItem == null)
			return null;

		AttrImpl attr = (AttrImpl) oldItem;

		if (attr.getOwnerElement() != owner)
			throw new DOMException(DOMException.NOT_FOUND_ERR, AbstractEXmlParser.NLS.getString("NOT_FOUND_ERR"));

		attributes.remove(attr.getName());
		attr.setOwnerElement(null);

		return oldItem;
	}

	/*
	 *	Creates the attribute if it does not exist yet, then sets its value.
	 */
	void setNamedItemNS(String namespaceUri, String qualifiedName, String value) throws DOMException {

		// Lookup is by qualified name, so an existing attribute with that name is reused even when
		// namespaceUri differs, and only its value changes.
		AttrImpl attr = (AttrImpl) getNamedItem(qualifiedName); 
		if (attr == null) {
			attr = (AttrImpl) owner.getOwnerDocument().createAttributeNS(namespaceUri, qualifiedName);
			attributes.put(qualifiedName, attr);
			attr.setOwnerElement(owner);
		}	
		attr.setValue(value);

	}


	//
	// Assume that there will not be more than one attribute with the same name
	void setNamedItem(String qualifiedName, String value) throws DOMException {
		AttrImpl attr = (AttrImpl)  getNamedItem(qualifiedName);
		if (attr == null) {
			attr = (AttrImpl) owner.getOwnerDocument().createAttribute(qualifiedName);
			attributes.put(qualifiedName, attr);
			attr.setOwnerElement(owner);		
		}
		attr.setValue(value);
	}
}
