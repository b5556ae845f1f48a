/*
 * Starts an SMF framework before each test with the XML parser bundle 006_ibm and shuts it down
 * after each test, so every test gets a fresh framework. The tests fetch the SAX and DOM factory
 * services that bundle registers, check their service properties, and parse through them with
 * SAX2, SAX1 and DOM, covering encoding detection, entities and namespaces. The last test also
 * starts the API bundle 032_xmlparserapis and calls its listener classes by reflection. It then
 * stops and restarts the parser bundle to see how the factories they hand out follow the service.
 */
package com.ibm.osg.xmlparserapis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.osg.smf.harness.SMFHarness;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** The XML parser bundle (006) and the parser API bundle (032) in SMF. */
public class XmlParserBundlesTest {
	/**
	 * Service names used to look up the factories; SAX also forms the prefix of the expected
	 * service.pid.
	 */
	static final String SAX = "javax.xml.parsers.SAXParserFactory";
	static final String DOM = "javax.xml.parsers.DocumentBuilderFactory";

	SMFHarness smf;
	BundleContext context;
	Bundle parser;

	@Before
	public void start() throws Exception {
		smf = SMFHarness.launch(null);
		context = smf.context();
		// The bundle is kept so that a test can read its id or stop and restart it.
		parser = smf.start("006_ibm");
	}

	@After
	public void stop() {
		smf.shutdown();
	}

	/**
	 * Turns SAX2 events into one string. A start tag becomes <uri|localName> plus only its last
	 * attribute as name=value, text is copied as given, and an end tag becomes </qName>. An
	 * element with no namespace prints an empty uri, as in <|r>.
	 */
	static class Recorder extends DefaultHandler {
		StringBuffer log = new StringBuffer();

		public void startElement(String uri, String local, String qName, Attributes atts) {
			log.append("<" + uri + "|" + local + (atts.getLength() > 0 ? " " + atts.getLocalName(atts.getLength() - 1) + "=" + atts.getValue(atts.getLength() - 1) : "") + ">");
		}
		public void characters(char[] ch, int start, int length) {
			log.append(new String(ch, start, length));
		}
		public void endElement(String uri, String local, String qName) {
			log.append("</" + qName + ">");
		}
	}

	@Test
	public void parserBundleRegistersTheFactories() {
		ServiceReference sax = context.getServiceReference(SAX);
		assertEquals(Boolean.FALSE, sax.getProperty("parser.validating"));
		assertEquals(Boolean.TRUE, sax.getProperty("parser.namespaceAware"));
		assertEquals("com.ibm.ive.jaxp.implForCore.PVCSAXParserFactoryImpl", sax.getProperty("parser.factoryname"));
		// The pid joins the service name, the parser bundle's id and .0; with bundle id 4 it must
		// read javax.xml.parsers.SAXParserFactory.4.0.
		assertEquals(SAX + "." + parser.getBundleId() + ".0", sax.getProperty("service.pid"));
		ServiceReference dom = context.getServiceReference(DOM);
		assertEquals("com.ibm.ive.jaxp.implForCore.DocumentBuilderFactoryImpl", dom.getProperty("parser.factoryname"));
		assertEquals(Boolean.TRUE, dom.getProperty("parser.namespaceAware"));
		assertEquals(Boolean.FALSE, dom.getProperty("parser.coalescing"));
		assertEquals(Boolean.FALSE, dom.getProperty("parser.expandEntityReferences"));
		assertEquals(Boolean.TRUE, dom.getProperty("parser.ignoringComments"));
		assertEquals(Boolean.FALSE, dom.getProperty("parser.ignoringElementContentWhitespace"));
	}

	@Test
	public void saxParsingThroughTheService() throws Exception {
		SAXParserFactory factory = (SAXParserFactory) context.getService(context.getServiceReference(SAX));
		assertTrue(factory.isNamespaceAware());
		// This local parser is the SAXParser and hides the parser bundle field for the rest of the
		// method.
		SAXParser parser = factory.newSAXParser();
		Recorder recorder = new Recorder();
		// UTF-16LE with a byte order mark: the encoding comes from the first bytes.
		String xml = "\ufeff<?xml version='1.0' encoding='UTF-16'?><r xmlns='u:d' a='1'>x &amp; \u00e9</r>";
		// Text may arrive in several characters calls, for example around the decoded &amp;;
		// Recorder joins them, so only the total text is compared.
		parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-16LE")), recorder);
		assertEquals("<u:d|r a=1>x & \u00e9</r>", recorder.log.toString());
		try {
			// A markup declaration inside an element is not well-formed, so parse must throw
			// SAXParseException; any other outcome reaches fail().
			parser.parse(new InputSource(new StringReader("<r><!x></r>")), new DefaultHandler());
			fail();
		} catch (SAXParseException e) {
		}

		final StringBuffer log = new StringBuffer();
		// The SAX1 view of the same parser; HandlerBase ignores end tags, so the expected log has
		// no closing </r>.
		Parser sax1 = parser.getParser();
		sax1.setDocumentHandler(new HandlerBase() {
			public void startElement(String name, AttributeList atts) {
				// Only the first attribute is logged, and &lt; in its value must come back decoded
				// as <.
				log.append("<" + name + " " + atts.getName(0) + "=" + atts.getValue(0) + ">");
			}
			public void characters(char[] ch, int start, int length) {
				log.append(new String(ch, start, length));
			}
		});
		xml = "<?xml version='1.0' encoding='ISO-8859-1'?><r a='&lt;'>\u00e9</r>";
		sax1.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("ISO-8859-1"))));
		assertEquals("<r a=<>\u00e9", log.toString());
	}

	@Test
	public void theSax1ParserTellsUtf16ByTheFirstBytes() throws Exception {
		SAXParserFactory factory = (SAXParserFactory) context.getService(context.getServiceReference(SAX));
		Parser sax1 = factory.newSAXParser().getParser();
		final StringBuffer log = new StringBuffer();
		sax1.setDocumentHandler(new HandlerBase() {
			public void startElement(String name, AttributeList atts) {
				log.append("<" + name + ">");
			}
			public void characters(char[] ch, int start, int length) {
				log.append(new String(ch, start, length));
			}
		});
		// String.getBytes with UTF-16 writes big-endian with a byte order mark, while UTF-16LE
		// writes little-endian with none, so the two parses cover both ways of telling the
		// encoding.
		String xml = "<?xml version='1.0' encoding='UTF-16'?><r>\u00e9</r>";
		sax1.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-16")))); // with a byte order mark
		sax1.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-16LE")))); // without one
		// One parser instance serves both parses and the log spans them, so each parse must add
		// <r>é.
		assertEquals("<r>\u00e9<r>\u00e9", log.toString());
	}

	@Test
	public void domParsingThroughTheService() throws Exception {
		DocumentBuilderFactory factory = (DocumentBuilderFactory) context.getService(context.getServiceReference(DOM));
		// The factory is namespace-aware, as its service property says, so p:r gives local name r
		// and p:a can be read by its namespace u:p.
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader("<p:r xmlns:p='u:p' p:a='1'>t<x/></p:r>")));
		Element root = doc.getDocumentElement();
		assertEquals("r", root.getLocalName());
		assertEquals("1", root.getAttributeNS("u:p", "a"));
		assertEquals("t", root.getFirstChild().getNodeValue());
		assertEquals("x", root.getLastChild().getNodeName());
		// A new empty document is built as well, to check tree building and getTextContent on the
		// factory's DOM.
		Document built = factory.newDocumentBuilder().newDocument();
		built.appendChild(built.createElement("b")).appendChild(built.createTextNode("c"));
		assertEquals("c", built.getDocumentElement().getTextContent());
	}

	@Test
	public void proxiesFollowTheServices() throws Exception {
		Bundle apis = smf.start("032_xmlparserapis");
		// The classes are loaded through the API bundle and their static getters called by
		// reflection; the null arguments mean no parameter types and no arguments.
		Class saxListener = apis.loadClass("com.ibm.osg.xmlparserapis.SAXParserFactoryListener");
		Class domListener = apis.loadClass("com.ibm.osg.xmlparserapis.DocumentBuilderFactoryListener");
		SAXParserFactory sax = (SAXParserFactory) saxListener.getMethod("getSaxParserFactory", null).invoke(null, null);
		// Each call hands out a new object, so two callers never get the same factory object.
		assertNotSame(sax, saxListener.getMethod("getSaxParserFactory", null).invoke(null, null));
		DocumentBuilderFactory dom = (DocumentBuilderFactory) domListener.getMethod("getDocumentBuilderFactory", null).invoke(null, null);
		Recorder recorder = new Recorder();
		sax.newSAXParser().parse(new InputSource(new StringReader("<r/>")), recorder);
		assertEquals("<|r></r>", recorder.log.toString());
		assertEquals("r", dom.newDocumentBuilder().parse(new InputSource(new StringReader("<r/>"))).getDocumentElement().getNodeName());

		// Once the parser bundle stops, the objects taken earlier must throw IllegalStateException
		// on use, and the listener must give null until the bundle starts again.
		parser.stop();
		try {
			sax.isNamespaceAware();
			fail();
		} catch (IllegalStateException e) {
		}
		try {
			dom.newDocumentBuilder();
			fail();
		} catch (IllegalStateException e) {
		}
		assertNull(saxListener.getMethod("getSaxParserFactory", null).invoke(null, null));
		parser.start();
		// After the restart the listener returns a factory again, non-validating like the
		// registered service.
		assertFalse(((SAXParserFactory) saxListener.getMethod("getSaxParserFactory", null).invoke(null, null)).isValidating());
	}
}
