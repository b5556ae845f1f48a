/*
 * Implements the JAXP SAX factory by keeping one pending SAXParserImpl. Features set on the
 * factory go straight to that pending parser. newSAXParser stamps the current namespace awareness
 * onto it, hands it out and replaces it with a fresh one, so each parser is handed out once and
 * later feature changes never reach parsers already returned.
 */
package com.ibm.ive.jaxp.implForCore;

import com.ibm.ive.exml.parser.AbstractSAXParserImpl;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Implementation of the JAXP SAXParserFactory class.
 * Allocates a SAXParser for one-time use
 */
public class SAXParserFactoryImpl extends SAXParserFactory {
	/**
	 * The pending parser. Its fresh replacement starts with default features, so features must be
	 * set again before each newSAXParser call.
	 */
	SAXParserImpl parser;

	public SAXParserFactoryImpl() {
		super();
		parser = new SAXParserImpl();
	}

	/**
	 * @see javax.xml.parsers.SAXParserFactory#newSAXParser()
	 */
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {	
		// A validating factory is refused before the pending parser is touched.
		if (isValidating()) {
			throw new ParserConfigurationException();
		}
		AbstractSAXParserImpl oldparser = parser;
		oldparser.setNamespaceAware(isNamespaceAware());
		parser = new SAXParserImpl();
		return (oldparser);
	}

	/**
	 * @see javax.xml.parsers.SAXParserFactory#getFeature(java.lang.String)
	 */
	public boolean getFeature(String name)
		throws
			ParserConfigurationException,
			SAXNotRecognizedException,
			SAXNotSupportedException {
		return (parser.getFeature(name));
	}

	/**
	 * @see javax.xml.parsers.SAXParserFactory#setFeature(java.lang.String, boolean)
	 */
	public void setFeature(String name, boolean value)
		throws
			ParserConfigurationException,
			SAXNotRecognizedException,
			SAXNotSupportedException {
		parser.setFeature(name, value);			
	}	

}
