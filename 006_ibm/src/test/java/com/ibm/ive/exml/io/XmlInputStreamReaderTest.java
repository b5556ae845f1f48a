/*
 * Checks that XmlInputStreamReader picks the encoding of a byte stream from its first bytes, with
 * or without a byte order mark, and that an encoding named in the XML declaration reaches the SAX
 * parser so that non-ASCII text arrives decoded.
 */
package com.ibm.ive.exml.io;

import static org.junit.Assert.assertEquals;

import com.ibm.ive.exml.parser.EXmlParserTest;
import com.ibm.ive.jaxp.implForCore.PVCSAXParserFactoryImpl;

import java.io.ByteArrayInputStream;
import java.io.Reader;

import org.junit.Test;

/** Decoding of XML byte streams: the encoding from the first bytes and from the declaration. */
public class XmlInputStreamReaderTest {

	/**
	 * Reads one char at a time until read returns -1, so the result is everything the reader
	 * decodes.
	 */
	static String read(Reader reader) throws Exception {
		StringBuffer text = new StringBuffer();
		for (int c = reader.read(); c != -1; c = reader.read()) {
			text.append((char) c);
		}
		return text.toString();
	}

	@Test
	public void encodingFromTheFirstBytes() throws Exception {
		String text = "<?xml version='1.0'?><r>\u00e9\u20ac</r>";
		String[] encodings = { "UTF-8", "UTF-16BE", "UTF-16LE" };
		for (int i = 0; i < encodings.length; i++) {
			byte[] plain = text.getBytes(encodings[i]);
			// The same text with a byte order mark in front; the expected result has no mark, so
			// the reader must drop it.
			byte[] marked = ("\ufeff" + text).getBytes(encodings[i]);
			assertEquals(encodings[i], text, read(new XmlInputStreamReader(new ByteArrayInputStream(plain))));
			assertEquals(encodings[i], text, read(new XmlInputStreamReader(new ByteArrayInputStream(marked))));
		}
		// With no declaration and no mark, plain ASCII bytes still come back unchanged.
		assertEquals("ab", read(new XmlInputStreamReader(new ByteArrayInputStream("ab".getBytes("UTF-8")))));
		byte[] latin = "<r>\u00e9</r>".getBytes("ISO-8859-1");
		assertEquals("<r>\u00e9</r>", read(new XmlInputStreamReader(new ByteArrayInputStream(latin), "ISO8859_1")));
	}

	@Test
	public void declaredEncodingsReachTheParser() throws Exception {
		String[] encodings = { "ISO-8859-1", "UTF-16", "US-ASCII", "windows-1252" };
		for (int i = 0; i < encodings.length; i++) {
			// US-ASCII gets "e" because it cannot encode "é".
			String xml = "<?xml version='1.0' encoding='" + encodings[i] + "'?><r>" + (i == 2 ? "e" : "\u00e9") + "</r>";
			// The UTF-16 case is written as little-endian with no byte order mark, so the parser
			// must find the byte order from the first bytes.
			byte[] bytes = xml.getBytes(i == 1 ? "UTF-16LE" : encodings[i]);
			EXmlParserTest.Recorder recorder = new EXmlParserTest.Recorder();
			new PVCSAXParserFactoryImpl().newSAXParser().parse(new ByteArrayInputStream(bytes), recorder);
			// The factory is not namespace-aware by default, so the element is logged with empty
			// URI and local name.
			assertEquals(encodings[i], "<||r>\n'" + (i == 2 ? "e" : "\u00e9") + "'\n</r>\n", recorder.log.toString());
		}
	}
}
