package com.ibm.osg.smf.ide;

import com.ibm.pvc.picoxml.Application;
import com.ibm.pvc.picoxml.XmlDocumentElement;
import com.ibm.pvc.picoxml.XmlInvalidException;

import java.util.Hashtable;

/**
 * This class builds a tree of Nodes from an XML document.
 */
public class NodeBuilder implements Application {
	static final boolean PRINT=false;
	/**
	 * The root supplied by the caller; parsed elements are built beneath it.
	 */
	private Node doc=null;
	private Node current=null;
	
	public NodeBuilder(Node documentElement) {
		doc=documentElement;
	}
	
	public Node getDocument() {
		return doc;
	}
	
	private void printElement(String element,int indent) {
	}
	
	public void beginDocument() {
		// Parsing starts at the root, so the first element gets the root as its parent.
		current=doc;
	}
	public void beginElement(XmlDocumentElement xde)  throws XmlInvalidException {
		// The new node stays current until its matching end tag.
		current=new Node(xde.getName(),current);
		Hashtable h=xde.getAttributes();
		current.setAttributes(h);
	}
	public void cdata(String text)  throws XmlInvalidException {
		// Some parsers may generate all of the cdata for an element in one
		// hit, others may split it into multiple blocks. This code assumes
		// that we may get it all at once or in blocks; so we need to append
		// any cdata that we receive to the content of the current node.
		if(current!=null) current.appendText(text);
	}
	public void endElement(XmlDocumentElement xde)  throws XmlInvalidException {
		// Each end tag climbs back one level, so begin and end calls must pair up.
		current=current.getParent();
	}
	public void endDocument() throws XmlInvalidException {
	}
}
