package com.ibm.ive.jaxp.implForCore;

import com.ibm.ive.exml.parser.AbstractSAXParserImpl;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

/**
 * Implementation of the JAXP SAXParserFactory class
  * eXML parser instance using always build-in parser.
  *next SAX1 instance is changed to build-in as well. 
 */
public class PVCSAXParserFactoryImpl extends SAXParserFactoryImpl {
	public PVCSAXParserFactoryImpl() {
		super();
		// Replaces the SAXParserImpl made by the superclass constructor, so the parser this
		// factory prepares is always the built-in one.
		parser = new PVCSAXParserImpl();
	}

	/**
	 * @see javax.xml.parsers.SAXParserFactory#newSAXParser()
	 */
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {	
		if (isValidating()) {
			throw new ParserConfigurationException();
		}
		// The same hand-out scheme as the superclass, repeated so that the fresh replacement is a
		// built-in parser.
		AbstractSAXParserImpl oldparser = parser;
		oldparser.setNamespaceAware(isNamespaceAware());
		parser = new PVCSAXParserImpl();
		return (oldparser);
	}

}
