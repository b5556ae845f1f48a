/*
 * Adapts the parser's internal callbacks to a SAX 2 ContentHandler and ErrorHandler. Each callback
 * forwards to the handler and wraps any SAXException in XmlException, so the parsing core deals
 * with a single exception type. Prefixes are recorded in currentNSDecl as they are declared, and
 * the same records are read back to report endPrefixMapping. parse(InputSource) copies the SAX
 * source into an EXmlInputSource and hands it to the inherited parse.
 */
package com.ibm.ive.exml.parser;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * EXmlParser implements the XMLReader interface (ie. SAX 2.0)
 * 
 */
public class EXmlParser extends AbstractEXmlParser implements XMLReader {
	/**
	 * This field is never null: the no-op handler stands in when none is set, so the forwarding
	 * methods below need no null checks.
	 */
	private ContentHandler contentHandler = NullContentHandler;
	private ErrorHandler errorHandler = null;

	/**
	 * Null Implementation of the ContentHandler
	 */
	private static final ContentHandler NullContentHandler = new ContentHandler() {

		public void setDocumentLocator(Locator locator) {
		}

		public void startDocument() throws SAXException {
		}

		public void endDocument() throws SAXException {
		}

		public void startPrefixMapping(String prefix, String uri) throws SAXException {
		}

		public void endPrefixMapping(String prefix) throws SAXException {
		}

		public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		}

		public void endElement(String uri, String localName, String name) throws SAXException {
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		}

		public void processingInstruction(String target, String data) throws SAXException {
		}

		public void skippedEntity(String name) throws SAXException {
		}
	};

	/**
	 * A null argument restores the no-op handler instead of storing null, which keeps the field's
	 * non-null rule.
	 */
	public void setContentHandler(ContentHandler contentHandler) {
		if (contentHandler != null) {
			this.contentHandler = contentHandler;
		} else {
			this.contentHandler = NullContentHandler;
		}
	}

	public ContentHandler getContentHandler() {
			if (contentHandler == NullContentHandler) {
				return null;
			}
			return contentHandler;
	}

	void startDocument() throws XmlException {
		try {
			// The locator is handed over before startDocument, so the handler can ask for the line
			// and column during every later callback.
			contentHandler.setDocumentLocator(scanner.getLocator());
			contentHandler.startDocument();
		} catch (SAXException e) {
			throw new XmlException(e);
		}
	}

	void endDocument() throws XmlException {
		try {
			contentHandler.endDocument();
		} catch (SAXException e) {
			throw new XmlException(e);
		}
	}

	/**
	 * The third argument is passed on as the SAX length, so callers must supply a count, not an
	 * end index.
	 */
	void characters(char[] data, int start, int end) throws XmlException {
		try {
			contentHandler.characters(data, start, end);
		} catch (SAXException e) {
			throw new XmlException(e);
		}
	}

	void processingInstruction(String target, String data) throws XmlException {
		try {
			contentHandler.processingInstruction(target, data);
		} catch (SAXException e) {
			throw new XmlException(e);
		}
	}

	void startElement(String name, AttributesImpl attrs) throws XmlException {
		try {
			  // Index 0 holds the namespace URI and index 1 the local part; the raw qualified name
			  // goes through unchanged as the SAX qName.
			  String[] strings = getUriAndLocalPartOfElementNamed(name);
			  contentHandler.startElement(strings[0], strings[1], name, attrs);
		} catch (SAXException e) {
			throw new XmlException(e);
		}
	}

	void endElement(String name) throws XmlException {
		try {
			  String[] strings = getUriAndLocalPartOfElementNamed(name);
			  contentHandler.endElement(strings[0], strings[1], name);
		} catch (SAXException e) {
			throw new XmlException(e);
		}
	}

	void endPrefixMapping(NSDeclaration ns) throws XmlException {
	  // Ends every prefix recorded in currentNSDecl, in the order it was declared. Nothing is
	  // reported when namespace processing is off or when no prefix was recorded.
	  if (fNamespaces) {
	    String[][] declarations = currentNSDecl.getPrefixesAndUris();
		if (declarations == null) {
			return;
		}
		for (int i = 0, imax = declarations.length; i < imax; i++) {
			try {
				contentHandler.endPrefixMapping(declarations[i][0]);
			} catch (SAXException e) {
				throw new XmlException(e);
			}
		}
	  }
	}

	void startPrefixMapping(String prefix, String uri) throws XmlException {
		// The prefix is recorded before the handler is notified, so it is still listed for the
		// later endPrefixMapping even if the handler throws.
		currentNSDecl.addDeclaration(prefix, uri);
		try {
			contentHandler.startPrefixMapping(prefix, uri);
		} catch (SAXException e) {
			throw new XmlException(e);
		}
	}

	/**
	 * The resolver is discarded, and getEntityResolver always returns null.
	 */
	public void setEntityResolver(EntityResolver resolver) {
		// nothing
	}

	public EntityResolver getEntityResolver() {
		return null;
	}

	/**
	 * The DTD handler is discarded, and getDTDHandler always returns null.
	 */
	public void setDTDHandler(DTDHandler handler) {
		// nothing
	}

	public DTDHandler getDTDHandler() {
		return null;
	}

	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	/**
	 * Parsing always stops here. If the handler throws, its exception is wrapped. Otherwise the
	 * exception built here is thrown, whether or not a handler exists.
	 */
	void fatalError(String key, String info) throws XmlException {
		SAXParseException exception = new SAXParseException(errorMsg(key, info), scanner.getLocator());
		try {
			if (errorHandler != null) {
				errorHandler.fatalError(exception);
			}
		} catch (SAXException e) {
			throw new XmlException(e);
		}
		throw new XmlException(exception);
	}

	/**
	 * A warning reaches only the registered handler; with no handler it is dropped and parsing
	 * goes on.
	 */
	void warning(String key, String info) throws XmlException {
		try {
			if (errorHandler != null) {
				errorHandler.warning(new SAXParseException(errorMsg(key, info), scanner.getLocator()));
			}
		} catch (SAXException e) {
			throw new XmlException(e);
		}
	}

	public void parse(InputSource source) throws IOException, SAXException {
	  	// Copies all five source fields, so the stream, encoding and ids survive the move to the
	  	// parser's own source type.
	  	EXmlInputSource exmlSource = new EXmlInputSource();
		exmlSource.setByteStream(source.getByteStream());
		exmlSource.setCharacterStream(source.getCharacterStream());
		exmlSource.setEncoding(source.getEncoding());
		exmlSource.setPublicId(source.getPublicId());
		exmlSource.setSystemId(source.getSystemId());
		parse(exmlSource);
	}
}
