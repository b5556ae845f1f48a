/*
 * Text node holding character data, whose only own operation splits its text in two at an offset.
 */
package com.ibm.ive.exml.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * TextImpl represents a DOM Text node.
 * 
 */
public class TextImpl extends CharacterDataImpl implements Text {

	public TextImpl(DocumentImpl ownerDocument, String data) {
		super(ownerDocument, data);
	}

	public Text splitText(int offset) 
	throws DOMException {
		String nodeVal = this.getData();
		// offset must fall inside the text, so an empty text always throws. Example: "hello" split
		// at 2 keeps "he" here and returns a new node holding "llo", placed after this one when
		// there is a parent.
		if ((offset < 0) || (offset > (nodeVal.length() - 1))) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, null);
		}

		TextImpl newText = (TextImpl) ownerDocument.createTextNode(nodeVal.substring(offset));
		this.setData(nodeVal.substring(0, offset));

		Node node = getParentNode();
		if (node != null) {
			// When this is the last child, getNextSibling is null and the new node is appended.
			node.insertBefore(newText, getNextSibling());
		}
		return newText;
	}

	public short getNodeType() {
		return TEXT_NODE;
	}
	public String getNodeName() {
		return "#text";
	}

	// DOM Level 3 methods
	public boolean isElementContentWhitespace() {
		return false;
	}

	public String getWholeText() {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "getWholeText");
	}

	public Text replaceWholeText(String content) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "replaceWholeText");
	}
}
