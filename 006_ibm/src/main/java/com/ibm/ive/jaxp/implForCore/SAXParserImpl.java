/*
 * Adapts the XML reader held in the inherited parser field to the JAXP SAXParser API. parse wires
 * one DefaultHandler into all four SAX handler slots and then parses. Features and properties are
 * forwarded unchanged. getXMLReader exposes that same reader, so handlers installed by an earlier
 * parse stay on it. SAX1 access through getParser is refused.
 */
package com.ibm.ive.jaxp.implForCore;

import com.ibm.ive.exml.parser.AbstractSAXParserImpl;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementation of the JAXP SAXParser class
 */
public class SAXParserImpl extends AbstractSAXParserImpl {
	/**
	 * @see javax.xml.parsers.SAXParser#parse(org.xml.sax.InputSource, org.xml.sax.helpers.DefaultHandler)
	 */
	public void parse(InputSource source, DefaultHandler handler) throws SAXException, IOException	{
		// Namespace processing is reset from the JAXP flag on every parse, overriding any value
		// set earlier through setFeature or through the reader itself.
		parser.setFeature("http://xml.org/sax/features/namespaces", isNamespaceAware());
		parser.setContentHandler(handler);
		parser.setErrorHandler(handler);
		parser.setDTDHandler(handler);
		parser.setEntityResolver(handler);
		parser.parse(source);
	}
		
	public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
		return (parser.getProperty(name));
	}

	public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
		parser.setProperty(name, value);			
	}
	
		
	 /**
     * @see javax.xml.parsers.SAXParser#getXMLReader()
     */
    public XMLReader getXMLReader() throws SAXException	{
                // Returns the shared reader itself, so any changes made through it affect later
                // parse calls.
                return(parser);
    }    
    
    	

    
	/**
	 * Returns the value of the given feature of the underlying parser.
	 */
	boolean getFeature(String name)
		throws
			ParserConfigurationException,
			SAXNotRecognizedException,
			SAXNotSupportedException {
		// Package-private so that SAXParserFactoryImpl can read and set features on its pending
		// parser.
		return (parser.getFeature(name));
	}

	/**
	 * Sets the given feature of the underlying parser.
	 */
	void setFeature(String name, boolean value)
		throws
			ParserConfigurationException,
			SAXNotRecognizedException,
			SAXNotSupportedException {
		parser.setFeature(name, value);			
	}	
	
    /**
     * @see javax.xml.parsers.SAXParser#getParser()
     */
    public Parser getParser() throws SAXException	{
            // This class offers no SAX1 Parser; PVCSAXParserImpl overrides this method to supply
            // one.
            throw new SAXNotSupportedException(Parser.class.getName());
    }
    

	
}
