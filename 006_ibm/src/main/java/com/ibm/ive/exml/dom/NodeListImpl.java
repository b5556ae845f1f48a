/*
 * Growable list of nodes filled by the package through addNode, used for search results and as an
 * empty child list.
 */
package com.ibm.ive.exml.dom;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * NodeList Implementation
 */

public class NodeListImpl implements NodeList {
	
	protected Vector nodes = new Vector(5); 

	/*
	 * API Methods
	 */
	public Node item(int index) {
        try {				
            // An index outside the list returns null rather than throwing.
            return (Node)nodes.elementAt(index);
        } catch(IndexOutOfBoundsException ex){
			return null;
        }
    }
	
	public int getLength() {
	    return nodes.size();
	}
	
	/*
	 * Package methods
	 */
	
	void addNode(Node node) {
		nodes.addElement(node);
	}
}
