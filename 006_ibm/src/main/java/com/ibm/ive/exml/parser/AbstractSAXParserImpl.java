package com.ibm.ive.exml.parser;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public abstract class AbstractSAXParserImpl extends SAXParser {

	protected EXmlParser parser;

	/**
	 * Creates a new AbstractSAXParserImpl.
	 */
	public AbstractSAXParserImpl() {
		super();
		parser = new EXmlParser();
		// Namespace processing starts off here, overriding the parser's default of on.
		setNamespaceAware(false);
	}

	/* (non-Javadoc)
	 * @see javax.xml.parsers.SAXParser#isNamespaceAware()
	 */
	public boolean isNamespaceAware() {
		try {
			return parser.getFeature("http://xml.org/sax/features/namespaces"); //$NON-NLS-1$
		} catch (SAXNotSupportedException e) {
			return false;
		} catch (SAXNotRecognizedException e) {
			return false;
		}
	}

	/**
	 * Switches both the namespaces and the namespace-prefixes features of the parser.
	 */
	public void setNamespaceAware(boolean aware) {
		try {
			parser.setFeature("http://xml.org/sax/features/namespaces", aware); //$NON-NLS-1$
			parser.setFeature("http://xml.org/sax/features/namespace-prefixes", aware); //$NON-NLS-1$
		} catch (SAXNotSupportedException e1) {
		} catch (SAXNotRecognizedException e1) {
		}
	}

	/* (non-Javadoc)
	 * @see javax.xml.parsers.SAXParser#isValidating()
	 */
	public boolean isValidating() {
		// No validation is performed.
		return false;
	}

}
