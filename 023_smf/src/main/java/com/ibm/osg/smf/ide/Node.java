package com.ibm.osg.smf.ide;

import com.ibm.pvc.picoxml.XmlException;
import com.ibm.pvc.picoxml.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An element of a message: its name, attributes, text and child elements. The parse
 * methods return a nameless root node that holds the document element.
 */
public class Node {
	private String name;
	private Node parent;
	private Vector children = new Vector();
	private Hashtable attributes = new Hashtable();
	private StringBuffer text = new StringBuffer();

	/**
	 * Creates a node and adds it as the last child of the parent (if any).
	 */
	public Node(String name,Node parent) {
		this.name = name;
		this.parent = parent;
		if(parent!=null) parent.children.addElement(this);
	}

	public static Node parseInputString(String s) throws XmlException {
		return parseInputStream(new ByteArrayInputStream(s.getBytes()));
	}

	public static Node parseInputStream(InputStream in) throws XmlException {
		Node root = new Node(null,null);
		new XmlParser(new NodeBuilder(root)).parse(in);
		return root;
	}

	public Node getParent() {
		return parent;
	}

	public void setAttributes(Hashtable attributes) {
		this.attributes = attributes;
	}

	/**
	 * Returns the attribute's value as written in the message, or null.
	 */
	public String getAttributeValue(String name) {
		return (String)attributes.get(name);
	}

	public void appendText(String s) {
		text.append(s);
	}

	/**
	 * Returns the text of this element with its entities decoded.
	 */
	public String getText() {
		return XmlParser.pcdataToString(text.toString());
	}

	/**
	 * Returns the first element below this one (depth first, in document order) with the
	 * given name, or null.
	 */
	public Node firstOccurrenceOf(String name) {
		for(int i=0;i<children.size();i++) {
			Node child = (Node)children.elementAt(i);
			if(name.equals(child.name)) return child;
			Node found = child.firstOccurrenceOf(name);
			if(found!=null) return found;
		}
		return null;
	}
}
