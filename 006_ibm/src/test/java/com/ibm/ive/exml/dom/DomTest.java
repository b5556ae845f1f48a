/*
 * Tests the DOM in two ways: one test builds a tree by hand through DOMImplementationImpl and
 * checks lookups, attributes, text splitting and the DOMException codes, and the other gets
 * documents from DocumentBuilderFactoryImpl, checking which factory settings it refuses and what a
 * parsed namespace-aware tree contains.
 */
package com.ibm.ive.exml.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ibm.ive.jaxp.implForCore.DocumentBuilderFactoryImpl;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/** The DOM, built in code and by the DocumentBuilder. */
public class DomTest {

	@Test
	public void buildADocumentInCode() {
		// The qualified name "n:root" is split at the colon into prefix "n" and local name "root".
		Document doc = DOMImplementationImpl.getDOMImplementation().createDocument("u:n", "n:root", null);
		Element root = doc.getDocumentElement();
		assertEquals("root", root.getLocalName());
		assertEquals("n", root.getPrefix());
		Element child = doc.createElementNS("u:n", "n:child");
		root.appendChild(child);
		Element plain = doc.createElement("child");
		root.insertBefore(plain, child);
		child.setAttributeNS("u:a", "a:x", "1");
		Attr attr = doc.createAttribute("y");
		attr.setValue("2");
		child.setAttributeNode(attr);
		Text text = doc.createTextNode("hello");
		child.appendChild(text);
		child.appendChild(doc.createProcessingInstruction("pi", "data"));

		assertSame(plain, root.getFirstChild());
		// Matching is on the tag name as written, so "n:child" does not match and only the plain
		// element counts.
		assertEquals(1, root.getElementsByTagName("child").getLength());
		// Matching here is on namespace URI and local name, so it finds the "n:child" element and
		// not the plain "child".
		assertSame(child, root.getElementsByTagNameNS("u:n", "child").item(0));
		assertEquals("1", child.getAttributeNS("u:a", "x"));
		assertSame(child, attr.getOwnerElement());
		assertEquals(5, text.getLength());
		assertEquals(0, text.getChildNodes().getLength());
		// The text content gathers only text below root; the processing instruction's data is not
		// part of it.
		assertEquals("hello", root.getTextContent());
		assertSame(DOMImplementationImpl.getDOMImplementation(), doc.getImplementation());
		child.removeAttributeNode(attr);
		// After the attribute is removed, getAttribute gives the empty string, not null.
		assertEquals("", child.getAttribute("y"));
		root.removeChild(plain);
		assertSame(child, root.getFirstChild());
		// Splitting "hello" at offset 2 leaves "he" in place and returns a new "llo" node after
		// it, so the child then holds two text nodes and the processing instruction, three in all.
		assertEquals("llo", ((Text) child.getFirstChild()).splitText(2).getData());
		assertEquals(3, child.getChildNodes().getLength());
		assertNull(child.cloneNode(true));

		try {
			doc.createComment("c");
			fail();
		} catch (DOMException e) {
			assertEquals(DOMException.NOT_SUPPORTED_ERR, e.code);
		}
		try {
			// The attribute belongs to another document, so it is refused with WRONG_DOCUMENT_ERR.
			root.setAttributeNode(DOMImplementationImpl.getDOMImplementation().createDocument(null, "x", null).createAttribute("z"));
			fail();
		} catch (DOMException e) {
			assertEquals(DOMException.WRONG_DOCUMENT_ERR, e.code);
		}
	}

	@Test
	public void builderFlagsAndParse() throws Exception {
		DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
		try {
			factory.newDocumentBuilder(); // JAXP expands entity references by default
			fail();
		} catch (ParserConfigurationException e) {
		}
		factory.setExpandEntityReferences(false);
		// With comments ignored, the parsed comment leaves no node, so the element after p:x is y
		// and nothing follows it.
		factory.setIgnoringComments(true);
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
				"<?xml version='1.0'?><r xmlns:p='u:p' p:a='1'><p:x>t&amp;t</p:x><!-- c --><y/></r>")));
		Element root = doc.getDocumentElement();
		assertEquals("1", root.getAttributeNS("u:p", "a"));
		Node x = root.getFirstChild();
		assertEquals("u:p", x.getNamespaceURI());
		assertEquals("t&t", x.getTextContent());
		assertEquals("y", x.getNextSibling().getNodeName());
		assertNull(x.getNextSibling().getNextSibling());
		try {
			// Validation is not offered, so the factory refuses to make a builder once it is asked
			// for.
			factory.setValidating(true);
			factory.newDocumentBuilder();
			fail();
		} catch (ParserConfigurationException e) {
		}
	}
}
