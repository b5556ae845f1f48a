/*
 * Runs the SAX 2 parser through the JAXP factory and directly, recording each event as a line of
 * text in Recorder and comparing whole logs. It covers namespace mapping, references and CDATA in
 * text, malformed input that must raise a single fatal error, the features and properties that are
 * refused, and parsing by system id and by file.
 */
package com.ibm.ive.exml.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ive.jaxp.implForCore.PVCSAXParserFactoryImpl;
import com.ibm.ive.jaxp.implForCore.SAXParserImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** The SAX 2 parser: events, references, error paths, features and system ids. */
public class EXmlParserTest {

	/** Writes each event on one line. */
	public static class Recorder extends DefaultHandler {
		/**
		 * Shared by every handler call, so a test that parses twice sees both runs in order.
		 */
		public StringBuffer log = new StringBuffer();
		/**
		 * Fatal errors are counted instead of logged, so the error test can check that each bad
		 * input reaches the handler exactly once.
		 */
		public int fatalErrors;

		public void startElement(String uri, String local, String qName, Attributes atts) {
			// Logged as URI, local name and qualified name separated by '|'; a parse that is not
			// namespace-aware gives empty URI and local parts, as in "<||r".
			log.append("<" + uri + "|" + local + "|" + qName);
			for (int i = 0; i < atts.getLength(); i++) {
				log.append(" " + atts.getURI(i) + "|" + atts.getLocalName(i) + "|" + atts.getQName(i) + "=" + atts.getValue(i));
			}
			log.append(">\n");
		}
		public void endElement(String uri, String local, String qName) {
			log.append("</" + qName + ">\n");
		}
		public void characters(char[] ch, int start, int length) {
			log.append("'" + new String(ch, start, length) + "'\n");
		}
		public void processingInstruction(String target, String data) {
			log.append("?" + target + " " + data + "\n");
		}
		public void startPrefixMapping(String prefix, String uri) {
			log.append("+" + prefix + "=" + uri + "\n");
		}
		public void endPrefixMapping(String prefix) {
			log.append("-" + prefix + "\n");
		}
		public void warning(SAXParseException e) {
			log.append("warning " + e.getMessage() + "\n");
		}
		public void fatalError(SAXParseException e) {
			fatalErrors++;
		}
	}

	/**
	 * The XML is turned into UTF-8 bytes, so the parser reads a byte stream and detects the
	 * encoding itself.
	 */
	static String parse(String xml, boolean namespaceAware) throws Exception {
		SAXParserFactory factory = new PVCSAXParserFactoryImpl();
		factory.setNamespaceAware(namespaceAware);
		Recorder recorder = new Recorder();
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), recorder);
		return recorder.log.toString();
	}

	@Test
	public void namespacesAttributesTextAndPIsReachTheHandler() throws Exception {
		// Mappings start before their element and end after it, in the order declared; xmlns
		// attributes stay in the list with empty URI and local name; the DOCTYPE and the comment
		// give no event; CDATA comes through as plain text.
		assertEquals("+=u:d\n+p=u:p\n<u:d|r|r ||xmlns=u:d ||xmlns:p=u:p u:p|a|p:a=1 |b|b=2>\n"
				+ "<u:p|x|p:x>\n't'\n</p:x>\n?pi da ta\n'<c>'\n</r>\n-\n-p\n",
				parse("<?xml version='1.0'?><!DOCTYPE r><!-- c --><r xmlns='u:d' xmlns:p='u:p' p:a='1' b=\"2\">"
						+ "<p:x>t</p:x><?pi da ta?><![CDATA[<c>]]></r>", true));
		// An unquoted attribute value is accepted, and the empty element x gives both a start and
		// an end event.
		assertEquals("<||r ||a=1>\n<||x>\n</x>\n</r>\n", parse("<r a=1><x/></r>", false));
		// An empty element's bindings end with it.
		assertEquals("<|r|r>\n+p=u:p\n<|a|a ||xmlns:p=u:p>\n</a>\n-p\nwarning Undeclared namespace prefix: p\n<|b|p:b>\n"
				+ "warning Undeclared namespace prefix: p\n</p:b>\n</r>\n", parse("<r><a xmlns:p='u:p'/><p:b/></r>", true));
	}

	@Test
	public void referencesAndMarkupCharsInText() throws Exception {
		// References are decoded in both the attribute and the text: &#65; gives "A" and &#x42;
		// gives "B", and '>' inside the quoted value is kept as it is.
		assertEquals("<||r ||a=x>y&>\n't&x>AB'\n</r>\n", parse("<r a='x>y&amp;'>t&amp;x&gt;&#65;&#x42;</r>", false));
		assertEquals("<||r>\n'a > b'\n</r>\n", parse("<r>a > b</r>", false));
		// Of the three closing brackets, the last two end the section together with '>', so a
		// single ']' is kept as text.
		assertEquals("<||r>\n'x]'\n</r>\n", parse("<r><![CDATA[x]]]></r>", false));
		// An unknown entity is kept as text, with a warning.
		assertEquals("<||r>\nwarning Unknown entity or character reference: &e;\n'&e;'\n</r>\n",
				parse("<!DOCTYPE r [<!ENTITY e 'x'>]><r>&e;</r>", false));
		// An end tag that closes no open element is tolerated.
		assertEquals("<|r|r>\n<|x|x>\n</y>\n</r>\n", parse("<r><x></y></r>", true));
	}

	@Test
	public void malformedDocumentsGiveSAXParseException() throws Exception {
		String[] bad = { "text", "<r a=></r>", "<r a='1></r>", "<r><!x></r>", "<r><?pi x", "<r><![CDATA[x</r>",
				"<r></ ></r>", "<r><!-- x</r>", "<?xml version='1.0'><r/>" };
		for (int i = 0; i < bad.length; i++) {
			Recorder recorder = new Recorder();
			try {
				new PVCSAXParserFactoryImpl().newSAXParser().parse(new InputSource(new StringReader(bad[i])), recorder);
				fail(bad[i]);
			} catch (SAXParseException e) {
				// Each bad input must call the error handler once and then throw, on the first
				// line, since every input here is one line.
				assertEquals(bad[i], 1, recorder.fatalErrors);
				assertEquals(1, e.getLineNumber());
			}
		}
	}

	@Test
	public void factoryAndParserSettings() throws Exception {
		SAXParserFactory factory = new PVCSAXParserFactoryImpl();
		factory.setValidating(true);
		try {
			factory.newSAXParser();
			fail();
		} catch (ParserConfigurationException e) {
		}
		EXmlParser parser = new EXmlParser();
		// A directly made EXmlParser has namespace processing on, unlike the factory's parsers.
		assertTrue(parser.getFeature("http://xml.org/sax/features/namespaces"));
		try {
			parser.setFeature("http://xml.org/sax/features/validation", true);
			fail();
		} catch (SAXNotSupportedException e) {
		}
		try {
			parser.getFeature("http://xml.org/sax/features/unknown");
			fail();
		} catch (SAXNotRecognizedException e) {
		}
		try {
			parser.getProperty("http://xml.org/sax/properties/lexical-handler");
			fail();
		} catch (SAXNotSupportedException e) {
		}
		try {
			// The SAX 1 parser view is not offered.
			new SAXParserImpl().getParser();
			fail();
		} catch (SAXNotSupportedException e) {
		}
	}

	@Test
	public void systemIdsAreOpened() throws Exception {
		File file = File.createTempFile("exml", ".xml");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("<r>x</r>".getBytes("UTF-8"));
		out.close();
		Recorder recorder = new Recorder();
		EXmlParser parser = new EXmlParser();
		parser.setContentHandler(recorder);
		// The direct parser is namespace-aware and the factory's is not, so the first run logs "r"
		// as the local name and the second logs it empty.
		parser.parse(file.toURI().toString());
		new PVCSAXParserFactoryImpl().newSAXParser().parse(file, recorder);
		assertEquals("<|r|r>\n'x'\n</r>\n<||r>\n'x'\n</r>\n", recorder.log.toString());
	}
}
