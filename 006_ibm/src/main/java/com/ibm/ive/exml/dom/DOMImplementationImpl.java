/*
 * Shared factory that creates a DocumentImpl holding one root element; it reports no features and
 * cannot build document types.
 */
package com.ibm.ive.exml.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * DOMImplementationImpl represents a DOM Document Factory
 * 
 */
public class DOMImplementationImpl implements DOMImplementation {

	/**
	 * One shared instance, handed out by getDOMImplementation and by
	 * DocumentImpl.getImplementation.
	 */
	public static DOMImplementationImpl Singleton = new DOMImplementationImpl();

	public static DOMImplementationImpl getDOMImplementation() {
		return Singleton;
	}

	// Support methods

	public boolean hasFeature(String feature, String version) {
		return false;
	}

	// Factory methods

	public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId) 
	throws DOMException {
		throw new DOMException(DOMException.INVALID_ACCESS_ERR, "Not supported");
	}

	public Document createDocument(
		String namespaceURI,
		String qualifiedName,
		DocumentType doctype)
		throws DOMException {

		// A doctype that already belongs to a document is rejected; otherwise it is not attached
		// to the new document.
		if (doctype != null &&  doctype.getOwnerDocument() != null) {
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "document type created by another document");
		}

		DocumentImpl doc = new DocumentImpl();
		// Appending an element goes through DocumentImpl.insertBefore, which also records it as
		// the document element.
		doc.appendChild(doc.createElementNS(namespaceURI, qualifiedName));

		return doc;
	}

	public Object getFeature(String feature, String version) {
		return null;
	}
}
