/*
 * Stands in for a SAXParserFactory: every method forwards to the wrapped factory while one is set
 * and throws IllegalStateException once the listener has cleared it, so held proxies stop using a
 * released service.
 */
package com.ibm.osg.xmlparserapis;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class SAXParserFactoryProxy extends SAXParserFactory {

	/**
	 * Null after unregistration or shutdown; never set again for this proxy.
	 */
	SAXParserFactory spf;

	/**
	 * Set the wrapped SaxParserFactory
	 * 
	 * @param spf - if not null, this SAXParserFactory is used to satisfy all method calls, 
	 *    otherwise, IllegalStateExceptions are thrown
	 */
	void setSaxParserFactory(SAXParserFactory spf) {
		this.spf = spf;
	}

	/**
	 * SAX exceptions for unknown or unsupported features come from the wrapped factory;
	 * IllegalStateException only signals a cleared proxy.
	 */
	public boolean getFeature(String arg0) throws ParserConfigurationException,
	SAXNotRecognizedException, SAXNotSupportedException {
		if (spf != null) {
			return spf.getFeature(arg0);
		}
		else {
			throw new IllegalStateException();
		}
	}

	public boolean isNamespaceAware() {
		if (spf != null) {
			return spf.isNamespaceAware();
		}
		else {
			throw new IllegalStateException();
		}

	}

	public boolean isValidating() {
		if (spf != null) {
			return spf.isValidating();
		}
		else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Parsers already created are not affected by clearing the proxy; only new requests fail.
	 */
	public SAXParser newSAXParser() throws ParserConfigurationException,
	SAXException {
		if (spf != null) {
			return spf.newSAXParser();
		}
		else {
			throw new IllegalStateException();
		}
	}

	public void setFeature(String arg0, boolean arg1)
	throws ParserConfigurationException, SAXNotRecognizedException,
	SAXNotSupportedException {
		if (spf != null) {
			spf.setFeature(arg0, arg1);
		}
		else {
			throw new IllegalStateException();
		}
	}

	public void setNamespaceAware(boolean arg0) {
		if (spf != null) {
			spf.setNamespaceAware(arg0);
		}
		else {
			throw new IllegalStateException();
		}
	}

	public void setValidating(boolean arg0) {
		if (spf != null) {
			spf.setValidating(arg0);
		}
		else {
			throw new IllegalStateException();
		}
	}

}
