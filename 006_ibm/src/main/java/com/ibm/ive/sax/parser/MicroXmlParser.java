package com.ibm.ive.sax.parser;

import java.io.EOFException;
import java.io.IOException;
import java.util.Locale;

import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * MicroXmlParser implements the SAX 1 Parser interface over the MicroXmlScanner.
 * It is not validating: comments and the DOCTYPE are skipped, and only the predefined
 * entities and character references are decoded.
 */
public class MicroXmlParser implements Parser {

	public static final MicroXmlMsg NLS = new MicroXmlMsg(MicroXmlParser.class, "StringsExternalization"); //$NON-NLS-1$

	/**
	 * Stands in for a missing document handler.
	 */
	private static final DocumentHandler NullHandler = new HandlerBase();

	protected MicroXmlScanner scanner;

	private DocumentHandler documentHandler = NullHandler;
	private ErrorHandler errorHandler = null;

	public MicroXmlParser() {
		scanner = new MicroXmlScanner(this);
		scanner.setCharDecoder(new CharDecoder());
	}

	/**
	 * Messages follow the user.language and user.region properties, so no other locale can be
	 * set.
	 */
	public void setLocale(Locale locale) throws SAXException {
		throw new SAXException(locale.toString());
	}

	/**
	 * No external entity and no DTD is read, so these handlers are not used.
	 */
	public void setEntityResolver(EntityResolver resolver) {
	}

	public void setDTDHandler(DTDHandler handler) {
	}

	public void setDocumentHandler(DocumentHandler handler) {
		documentHandler = (handler != null) ? handler : NullHandler;
	}

	public void setErrorHandler(ErrorHandler handler) {
		errorHandler = handler;
	}

	public void parse(String systemId) throws SAXException, IOException {
		parse(new InputSource(systemId));
	}

	public void parse(InputSource source) throws SAXException, IOException {
		try {
			scanner.resetWith(source);
			documentHandler.setDocumentLocator(scanner.getLocator());
			documentHandler.startDocument();
			parseProlog();
			parseContent();
			documentHandler.endDocument();
		} catch (XmlException e) {
			throw (SAXException) e.getWrappedException();
		}
	}

	/**
	 * Reads up to the first start tag. The buffered reading starts there, or at the XML
	 * declaration.
	 */
	void parseProlog() throws XmlException, SAXException, IOException {
		boolean documentStarted = false;
		scanner.skippedChar('\uFEFF');
		while (!documentStarted) {
			scanner.skipNextSpaces();
			if (scanner.skippedChar('<')) {
				documentStarted = parseTag();
			} else {
				fatalError(NLS.getString("ERROR_TAG_EXPECTED"), null); //$NON-NLS-1$
			}
		}
		scanner.startReadingFromBuffer();
	}

	/**
	 * Reads text and tags until the end of the input.
	 */
	void parseContent() throws XmlException, SAXException, IOException {
		try {
			while (true) {
				if (scanner.skippedChar('<')) {
					parseTag();
				} else {
					parseText();
				}
			}
		} catch (EOFException e) {
		}
	}

	void parseText() throws XmlException, SAXException, IOException {
		int length = scanner.scanUpTo('<');
		if (length == 0) {
			fatalError(NLS.getString("ERROR_LT_EXPECTED"), null); //$NON-NLS-1$
		}
		length = scanner.decodeWriteBuffer(length);
		documentHandler.characters(scanner.getWriteBuffer(), 0, length);
	}

	/**
	 * Parses what follows a '<'. Returns true for a start tag.
	 */
	boolean parseTag() throws XmlException, SAXException, IOException {
		String name;
		if (scanner.skippedChar('/')) {
			name = scanner.scanName();
			if (name == null) {
				fatalError(NLS.getString("ERROR_TAG_NAME_EXPECTED"), null); //$NON-NLS-1$
			}
			scanner.skipNextSpaces();
			if (!scanner.skippedChar('>')) {
				fatalError(NLS.getString("ERROR_GT_EXPECTED"), name); //$NON-NLS-1$
			}
			documentHandler.endElement(name);
			return false;
		}
		if (scanner.skippedChar('?')) {
			parseProcessingInstruction();
			return false;
		}
		if (scanner.skippedChar('!')) {
			parseDeclaration();
			return false;
		}
		name = scanner.scanName();
		if (name == null) {
			fatalError(NLS.getString("ERROR_WRONG_TAG_HEADER"), null); //$NON-NLS-1$
		}
		AttributeListImpl attributes = parseAttributes();
		boolean empty = scanner.skippedChar('/');
		if (!scanner.skippedChar('>')) {
			fatalError(NLS.getString("ERROR_GT_EXPECTED"), name); //$NON-NLS-1$
		}
		documentHandler.startElement(name, attributes);
		if (empty) {
			documentHandler.endElement(name);
		}
		return true;
	}

	/**
	 * Parses name[=value] pairs. A name without a value gets an empty value.
	 */
	AttributeListImpl parseAttributes() throws XmlException, SAXException, IOException {
		AttributeListImpl attributes = new AttributeListImpl();
		scanner.skipNextSpaces();
		String name = scanner.scanAttributeName();
		while (name != null) {
			int length = 0;
			scanner.skipNextSpaces();
			if (scanner.skippedChar('=')) {
				scanner.skipNextSpaces();
				if (scanner.skippedChar('"')) {
					length = scanQuoted('"');
				} else if (scanner.skippedChar('\'')) {
					length = scanQuoted('\'');
				} else {
					length = scanner.scanAttributeValue();
					if (length == 0) {
						fatalError(NLS.getString("ERROR_ATTRIBUT_VALUE_EXPECTED"), name); //$NON-NLS-1$
					}
				}
				length = scanner.decodeWriteBuffer(length);
			}
			attributes.addAttribute(name, "CDATA", new String(scanner.getWriteBuffer(), 0, length)); //$NON-NLS-1$
			scanner.skipNextSpaces();
			name = scanner.scanAttributeName();
		}
		return attributes;
	}

	int scanQuoted(char quote) throws SAXException, IOException {
		int length = scanner.scanIncludingIllegalsUpTo(quote);
		if (!scanner.skippedChar(quote)) {
			fatalError(NLS.getString("ERROR_END_QUOTE_EXPECTED"), null); //$NON-NLS-1$
		}
		return length;
	}

	void parseProcessingInstruction() throws XmlException, SAXException, IOException {
		String target = scanner.scanName();
		if (target == null) {
			fatalError(NLS.getString("ERROR_WRONG_PI"), null); //$NON-NLS-1$
		}
		if ("xml".equals(target)) { //$NON-NLS-1$
			parseXmlDeclaration();
			return;
		}
		scanner.skipNextSpaces();
		int length = 0;
		while (true) {
			length = scanner.scanIncludingIllegalsUpTo('?', length);
			if (!scanner.skippedChar('?')) {
				fatalError(NLS.getString("ERROR_WRONG_PI"), target); //$NON-NLS-1$
			}
			if (scanner.skippedChar('>')) {
				break;
			}
			length = scanner.writeToBuffer(length, '?');
		}
		documentHandler.processingInstruction(target, new String(scanner.getWriteBuffer(), 0, length));
	}

	/**
	 * Only the encoding of the XML declaration has an effect. When it changes the decoding of a
	 * byte stream, the scanner decodes the stream again from its first byte, so the declaration
	 * is read a second time, then with no change.
	 */
	void parseXmlDeclaration() throws XmlException, SAXException, IOException {
		AttributeListImpl attributes = parseAttributes();
		if (!scanner.skippedChar('?') || !scanner.skippedChar('>')) {
			fatalError(NLS.getString("ERROR_END_OF_TAG_EXPECTED"), "?>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String declared = attributes.getValue("encoding"); //$NON-NLS-1$
		if (declared != null) {
			String name = EncodingMap.getIANAToJava(declared);
			if (name == null) {
				name = declared;
			}
			boolean restart = scanner.setEncoding(name);
			scanner.startReadingFromBuffer();
			if (restart) {
				scanner.skipNextChar();
				scanner.skippedChar('\uFEFF');
			}
		}
	}

	/**
	 * Handles "<!": comments and the DOCTYPE are skipped, CDATA sections are reported as text.
	 */
	void parseDeclaration() throws XmlException, SAXException, IOException {
		if (scanner.skippedString("--")) { //$NON-NLS-1$
			while (true) {
				scanner.scanIncludingIllegalsUpTo('-');
				if (!scanner.skippedChar('-')) {
					fatalError(NLS.getString("ERROR_TAG_COMMENT_EXPECTED"), null); //$NON-NLS-1$
				}
				if (scanner.skippedChar('-')) {
					while (scanner.skippedChar('-')) {
					}
					if (scanner.skippedChar('>')) {
						return;
					}
				}
			}
		} else if (scanner.skippedString("[CDATA[")) { //$NON-NLS-1$
			int length = 0;
			while (true) {
				length = scanner.scanIncludingIllegalsUpTo(']', length);
				int brackets = 0;
				while (scanner.skippedChar(']')) {
					brackets++;
				}
				if (brackets == 0) {
					fatalError(NLS.getString("ERROR_END_OF_TAG_EXPECTED"), "]]>"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				boolean end = brackets >= 2 && scanner.skippedChar('>');
				if (end) {
					brackets -= 2;
				}
				for (; brackets > 0; brackets--) {
					length = scanner.writeToBuffer(length, ']');
				}
				if (end) {
					break;
				}
			}
			documentHandler.characters(scanner.getWriteBuffer(), 0, length);
		} else if (scanner.skippedString("DOCTYPE")) { //$NON-NLS-1$
			scanner.skipDataUpTo('>');
		} else {
			fatalError(NLS.getString("ERROR_WRONG_TAG_HEADER"), null); //$NON-NLS-1$
		}
	}

	/**
	 * Reports a warning to the error handler, if one is set.
	 */
	void warning(String message, String info) throws XmlException {
		if (errorHandler != null) {
			try {
				errorHandler.warning(new SAXParseException(message + ": " + info, scanner.getLocator())); //$NON-NLS-1$
			} catch (SAXException e) {
				throw new XmlException(e);
			}
		}
	}

	/**
	 * Reports a fatal error to the error handler, if one is set, and throws it.
	 */
	void fatalError(String message, String info) throws SAXException {
		SAXParseException exception = new SAXParseException((info != null) ? message + ": " + info : message, scanner.getLocator()); //$NON-NLS-1$
		if (errorHandler != null) {
			errorHandler.fatalError(exception);
		}
		throw exception;
	}
}
