package com.ibm.ive.jaxp.implForCore;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Implementation of the JAXP DocumentBuilderFactory class.
 */
public class DocumentBuilderFactoryImpl extends DocumentBuilderFactory {
 	
 	
	/**
	 * @see javax.xml.parsers.DocumentBuilderFactory#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String name) throws IllegalArgumentException {
		// No factory attributes are supported; every name is rejected, both here and in
		// setAttribute.
		throw new IllegalArgumentException(name);		
	}

	/**
	 * @see javax.xml.parsers.DocumentBuilderFactory#setAttribute(java.lang.String, java.lang.Object)
	 */
	public void setAttribute(String name, Object value) throws IllegalArgumentException {
		throw new IllegalArgumentException(name);		
	}
	
	/**
	 * @see javax.xml.parsers.DocumentBuilderFactory#newDocumentBuilder()
	 * If the factory is configured with a setting the parser doesn't support,
	 * then this method throws an exception.
	 */
	public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		// eXML is a non-coalescing, non-validating parser, and it doesn't
		// expand entity references, it ignores commments and 
		// doesn't ignore whitespaces. 
		if (isCoalescing()) {
			// The checks run in this order, so only the first unsupported setting is reported.
			// JAXP defaults all these flags to false, so setIgnoringComments(true) must be called
			// before a builder can be made.
			throw new ParserConfigurationException("Parser doesn't support coalescing");
		} else if (isValidating()) {
			throw new ParserConfigurationException("eXML is a non-validating parser");
		} else if (isExpandEntityReferences()) {
			throw new ParserConfigurationException("eXML doesn't expand Entity References");
		} else if (!isIgnoringComments()) {
			throw new ParserConfigurationException("eXML always ignores comments");
		} else if (isIgnoringElementContentWhitespace()) {
			throw new ParserConfigurationException("eXML never ignores whitespaces");
		}
		return(new DocumentBuilderImpl(this));
	}

	/**
	 * No factory features are supported; every name is rejected, both here and in getFeature.
	 */
	public void setFeature(String name, boolean value) throws ParserConfigurationException {
		throw new ParserConfigurationException(name);
	}

	public boolean getFeature(String name) throws ParserConfigurationException {
		throw new ParserConfigurationException(name);
	}
		
}
