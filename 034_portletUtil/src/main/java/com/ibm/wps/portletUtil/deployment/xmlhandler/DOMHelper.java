package com.ibm.wps.portletUtil.deployment.xmlhandler;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class parses a DOM tree and triggers the given DefaultHandler.
 */
public class DOMHelper
{
	/**
	 * Replays a DOM subtree as SAX-style startElement, characters and endElement calls on the
	 * handler.
	 */
	private static final String COPYRIGHT = "@copyright module" ;
	
	private DefaultHandler handler = null;
	private final boolean debug = false;

	/**
	 * Standard constructor without a handler
	 */
	public DOMHelper()
	{
		super();
	}

	/**
	 * Standard  constructor
	 * 
	 * @param handler
	 *            The DefaultHandler which will be called to process the steps
	 *            of the parsing.
	 */
	public DOMHelper(DefaultHandler handler)
	{
		super();
		this.handler = handler;
	}

	/**
	 * Parse the DOM tree. Triggers the DefaultHandler with startElement(),
	 * characters() and endElement()
	 * 
	 * 
	 * @param element
	 *            The element to parse.
	 * @throws SAXException
	 *             if the handler fails
	 */
	public void parseElement(Element element) throws SAXException
	{
		parseElement(element, 0);
	}

	/**
	 * Parse the DOM tree. Private method, do not use externally.
	 * 
	 * 
	 * @param element
	 *            The current element parsed.
	 * @param level
	 *            The level in the tree of the current element
	 * @throws SAXException
	 *             if the handler fails
	 */
	private void parseElement(Element element, int level) throws SAXException
	{
		boolean elementDetected = false;
		boolean contentDetected = false;
		int x;
		NodeList nl;
		NamedNodeMap nnm;
		nl = element.getChildNodes();
		nnm = element.getAttributes();
		AttributesImpl at = new AttributesImpl();

		// Attributes are copied last to first. The node name goes into both localName and qName,
		// and the namespace URI and type are left empty.
		if (nnm != null)
			for (x = nnm.getLength() - 1; x >= 0; x--)
				at.addAttribute("", nnm.item(x).getNodeName(), nnm.item(x).getNodeName(), "", nnm.item(x).getNodeValue());

		 // The namespace URI and qName are passed empty, so handlers must take the element name
		 // from the localName argument.
		 handler.startElement("", element.getNodeName(), "", at);
		if (element.hasChildNodes() == true)
		{
			for (x = 0; x < nl.getLength(); x++)
			{
				// Only element and text nodes are forwarded. Comments, processing instructions and
				// CDATA sections are skipped.
				if (nl.item(x).getNodeType() == Node.ELEMENT_NODE)
				{
					parseElement((Element) nl.item(x), level + 1);
					elementDetected = true;
					contentDetected = false;
				}
				else if (nl.item(x).getNodeType() == Node.TEXT_NODE)
				{
					 // Each text node is delivered whole in a single characters call, including
					 // whitespace between elements.
					 handler.characters(nl.item(x).getNodeValue().toCharArray(), 0, nl.item(x).getNodeValue().length());
					contentDetected = true;

				}
			}
		}
		 handler.endElement("", element.getNodeName(),  "");
	}

	/**
	 * Print the DOM tree.
	 * 
	 * 
	 * @param element
	 *            The root element to print
	 */
	public void printElement(Element element)
	{
		printElement(element, 0);
	}

	/**
	 *  Prints the DOM tree. Private method, do not use
	 * externally.
	 * 
	 * 
	 * @param element
	 *            The element to print
	 * @param level
	 *            the level of recursion
	 */
	private void printElement(Element element, int level)
	{
		boolean elementDetected = false;
		boolean contentDetected = false;
		int x;
		NodeList nl;
		NamedNodeMap nnm;
		nl = element.getChildNodes();
		// Debug output goes to standard error, indented two spaces per level.
		System.err.print("\n");
		for (x = 0; x < level * 2; x++)
			System.err.print(" ");
		System.err.print("<");
		System.err.print(element.getNodeName());
		nnm = element.getAttributes();
		if (nnm != null)
			for (x = nnm.getLength() - 1; x >= 0; x--)
			{
				System.err.print(" " + nnm.item(x).getNodeName());
				System.err.print("=" + nnm.item(x).getNodeValue());
			}
		if (element.hasChildNodes() == true)
		{
			System.err.print(">");

			for (x = 0; x < nl.getLength(); x++)
			{
				if (nl.item(x).getNodeType() == Node.ELEMENT_NODE)
				{
					printElement((Element) nl.item(x), level + 1);
					elementDetected = true;
					contentDetected = false;
				}
				else if (nl.item(x).getNodeType() == Node.TEXT_NODE)
				{
					System.err.print(nl.item(x).getNodeValue());
					contentDetected = true;
				}
			}

			System.err.print("");
		}
		// The closing tag gets its own line only when the element had child elements. An element
		// with neither children nor text prints as "/>".
		if (elementDetected)
		{
			System.err.print("\n");
			for (x = 0; x < level * 2; x++)
			{
				System.err.print(" ");
			}
		}

		if (contentDetected | elementDetected)
		{
			System.err.print("</");
			System.err.print(element.getNodeName());
			System.err.print(">");
		}
		else
		{
			System.err.print("/>");
		}
		// Blank lines after the root separate successive dumps.
		if (level == 0)
		{
			System.err.println("");
			System.err.println("");
			System.err.println("");
		}
	}
}
