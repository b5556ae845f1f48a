/*
 * Checks a SAX 1 parser obtained from PVCSAXParserImpl by parsing small documents and comparing a
 * text log of the callbacks it fires. The static parse helper registers one Recorder as both
 * document handler and error handler, so events and warnings end up in a single ordered string.
 * Each test then asserts on that string, or on the exception that parse throws. The tests cover
 * well-formed input, declared encodings on byte streams and malformed input.
 */
package com.ibm.ive.sax.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.ive.jaxp.implForCore.PVCSAXParserImpl;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXParseException;

/** The SAX 1 parser over the MicroXmlScanner. */
public class MicroXmlParserTest {

	/**
	 * Writes each callback as a short marker: "<name a=v>" for a start tag, "</name>" for an end
	 * tag, quoted text for character data, "?target data" for a processing instruction and "!"
	 * plus the message for a warning. Callbacks that are not overridden fall to HandlerBase's
	 * defaults.
	 */
	static class Recorder extends HandlerBase {
		StringBuffer log = new StringBuffer();

		public void startElement(String name, AttributeList atts) {
			log.append("<" + name);
			for (int i = 0; i < atts.getLength(); i++) {
				log.append(" " + atts.getName(i) + "=" + atts.getValue(i));
			}
			log.append(">");
		}
		public void endElement(String name) {
			log.append("</" + name + ">");
		}
		public void characters(char[] ch, int start, int length) {
			log.append("'" + new String(ch, start, length) + "'");
		}
		public void processingInstruction(String target, String data) {
			log.append("?" + target + " " + data);
		}
		public void warning(SAXParseException e) {
			log.append("!" + e.getMessage());
		}
	}

	/**
	 * A new parser and recorder on every call keep the logs of different documents apart.
	 */
	static String parse(InputSource source) throws Exception {
		Parser parser = new PVCSAXParserImpl().getParser();
		Recorder recorder = new Recorder();
		parser.setDocumentHandler(recorder);
		parser.setErrorHandler(recorder);
		parser.parse(source);
		return recorder.log.toString();
	}

	@Test
	public void elementsAttributesTextAndPIs() throws Exception {
		// In the expected log the DOCTYPE and the comment produce no events, the attribute c
		// without a value is reported as empty, entity and character references are resolved
		// inside text, the CDATA section arrives as its own characters call, and the empty element
		// <y/> yields a start and end pair.
		assertEquals("<r a=1 b=< c=><x>'t&\u00e9 > A'</x>?pi d'a]b]'<y></y></r>",
				parse(new InputSource(new StringReader("<!DOCTYPE r [<!ENTITY e 'x'>]><!-- c --><r a='1' b=\"&lt;\" c>"
						+ "<x>t&amp;\u00e9 &gt; &#65;</x><?pi d?><![CDATA[a]b]]]><y/></r>"))));
		// An undeclared entity in content raises a warning rather than an error, and the reference
		// text itself is then passed on as characters.
		assertEquals("<r>!Unknown entity or character reference: &e;'&e;'</r>",
				parse(new InputSource(new StringReader("<r>&e;</r>"))));
	}

	@Test
	public void declaredEncodingDecodesTheByteStream() throws Exception {
		String xml = "<?xml version='1.0' encoding='ISO-8859-1'?>\n<r>\u00e9</r>";
		assertEquals("<r>'\u00e9'</r>", parse(new InputSource(new ByteArrayInputStream(xml.getBytes("ISO-8859-1")))));
		// The declaration is rewritten to name UTF-16 and the encoding is also set on the source,
		// so the same character must decode from a two-byte encoding as well.
		InputSource source = new InputSource(new ByteArrayInputStream(xml.replaceAll("ISO-8859-1", "UTF-16").getBytes("UTF-16")));
		source.setEncoding("UTF-16");
		assertEquals("<r>'\u00e9'</r>", parse(source));
	}

	@Test
	public void malformedDocumentsGiveSAXParseException() throws Exception {
		String[] bad = { "text", "<r a=></r>", "<r a='1></r>", "<r><!x></r>", "<r><?pi x", "<r><![CDATA[x</r>",
				"<r></ ></r>", "<r><!-- x</r>", "<?xml version='1.0'><r/>", "<r><x</r>" };
		for (int i = 0; i < bad.length; i++) {
			try {
				parse(new InputSource(new StringReader(bad[i])));
				fail(bad[i]);
			} catch (SAXParseException e) {
			}
		}
		try {
			// An InputSource with neither a reader nor a byte stream is refused with an
			// IOException, not a SAXParseException.
			parse(new InputSource());
			fail();
		} catch (java.io.IOException e) {
			assertEquals("The input source has neither a character stream nor a byte stream", e.getMessage());
		}
	}
}
