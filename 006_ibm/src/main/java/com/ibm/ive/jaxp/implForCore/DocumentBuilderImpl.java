/*
 * Parses a JAXP input source into a DOM by driving a fresh eXML SAX 2 parser and DOMBuilder for
 * each parse call. The namespace flag is fixed from the factory when the builder is made, and the
 * error handler is whatever was set before the parse.
 */
package com.ibm.ive.jaxp.implForCore;

import com.ibm.ive.exml.dom.DOMImplementationImpl;
import com.ibm.ive.exml.dom.DocumentImpl;
import com.ibm.ive.exml.parser.PVCEXmlParserSAX2;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implementation of the JAXP DocumentBuilder class: the eXML SAX parser feeds a DOMBuilder,
 * which builds the document.
 */
public class DocumentBuilderImpl extends DocumentBuilder {

	private boolean namespaceAware;
	private ErrorHandler errorHandler;

	public DocumentBuilderImpl(DocumentBuilderFactoryImpl factory) {
		// Read once here, so changing the factory later does not affect builders it already made.
		namespaceAware = factory.isNamespaceAware();
	}

	public Document parse(InputSource is) throws SAXException, IOException {
		PVCEXmlParserSAX2 parser = new PVCEXmlParserSAX2();
		DOMBuilder builder = new DOMBuilder();
		// Both SAX features follow the one flag, and so do the builder's own settings below, so
		// the parser's events and the builder agree on names and xmlns attributes.
		parser.setFeature("http://xml.org/sax/features/namespaces", namespaceAware); //$NON-NLS-1$
		parser.setFeature("http://xml.org/sax/features/namespace-prefixes", namespaceAware); //$NON-NLS-1$
		builder.setNamespaces(namespaceAware);
		builder.setNamespacePrefixes(namespaceAware);
		// The handler may be null; the same one goes to the builder and the parser, and a later
		// setErrorHandler affects only later parses.
		builder.setErrorHandler(errorHandler);
		parser.setContentHandler(builder);
		parser.setErrorHandler(errorHandler);
		parser.parse(is);
		return builder.getDocument();
	}

	public boolean isNamespaceAware() {
		return namespaceAware;
	}

	public boolean isValidating() {
		return false;
	}

	/**
	 * Entities are not resolved, so the resolver is not used.
	 */
	public void setEntityResolver(EntityResolver er) {
	}

	public void setErrorHandler(ErrorHandler eh) {
		errorHandler = eh;
	}

	public Document newDocument() {
		return new DocumentImpl();
	}

	public DOMImplementation getDOMImplementation() {
		return DOMImplementationImpl.getDOMImplementation();
	}
}
