/*
 * Base for nodes that can hold children: keeps a doubly linked sibling chain with first and last
 * child pointers and a child count, and serves as its own NodeList over that chain. Appending and
 * removing go through insertBefore and removeChild, which relink neighbours and adjust length;
 * replaceChild is an insert followed by a remove. The getElementsByTagName searches start here and
 * recurse through ElementImpl, which adds the matching test.
 */
package com.ibm.ive.exml.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * TreeNode represent everything that could potentionally have a child
 * 
 *
 */
public abstract class TreeNode extends NSNodeImpl {
	
	protected TreeNode nextSibling = null;
	protected TreeNode previousSibling = null;
	
	protected TreeNode parentNode = null;
	
	protected TreeNode firstChild = null;	
	protected TreeNode lastChild = null;
	
	/**
	 * Number of children, raised by insertBefore and lowered by removeChild; getLength returns it.
	 */
	protected int length = 0;

	public TreeNode(DocumentImpl ownerDocument) {
		super(ownerDocument);
	}
	public TreeNode(DocumentImpl ownerDocument, String name) {
		super(ownerDocument, name);
	}
	public TreeNode(DocumentImpl ownerDocument, String namespaceURI, String name) {
		super(ownerDocument, namespaceURI, name);
	}
	
	public Node insertBefore(Node newChild, Node refChild) 
			throws DOMException {
		// A null refChild appends: newChild's old sibling links are cleared and it becomes
		// lastChild, or both first and last child when the list is empty.
		if (refChild == null) {
			TreeNode newTreeNode = (TreeNode) newChild;
			// appending newChild
			newTreeNode.nextSibling = null;
			newTreeNode.previousSibling = null;
			if (firstChild == null) {
				firstChild = newTreeNode;
				lastChild = newTreeNode;
			} else {
				newTreeNode.previousSibling = lastChild;
				lastChild.nextSibling =  newTreeNode;		
				lastChild				 =  newTreeNode;
			}	
			newTreeNode.parentNode = this;	
			
		} else {
			
			// inserting newChild before refChild
			TreeNode newTreeNode = (TreeNode) newChild;
			TreeNode refTreeNode = (TreeNode) refChild;
			
			// newChild takes refChild's place in the chain and gets refChild's parent, so the
			// parent comes from refChild rather than from this node.
			newTreeNode.previousSibling = refTreeNode.previousSibling; 
			newTreeNode.nextSibling 	= refTreeNode; 
			newTreeNode.parentNode 		= refTreeNode.parentNode;
			if (refTreeNode.previousSibling != null) {
				refTreeNode.previousSibling.nextSibling = newTreeNode;
			}
			refTreeNode.previousSibling = newTreeNode;
			
			// update first child of the parent
			if ( refTreeNode.parentNode.firstChild == refChild) {
				newTreeNode.parentNode.firstChild = newTreeNode;  	
			}
		}

		length++;
		return newChild;
	}
	
	
	public Node removeChild(Node oldChild) 
			throws DOMException {
		TreeNode oldTreeNode = (TreeNode) oldChild;
		// The removed node's own sibling links and parentNode are left as they were; only its
		// neighbours and its parent's first and last pointers are updated.
		if (oldTreeNode.previousSibling != null) {
			oldTreeNode.previousSibling.nextSibling = oldTreeNode.nextSibling;
		}
		if (oldTreeNode.nextSibling != null) {
			oldTreeNode.nextSibling.previousSibling = oldTreeNode.previousSibling;
		}
		
		if ( oldTreeNode.parentNode.firstChild == oldChild) {
			oldTreeNode.parentNode.firstChild = oldTreeNode.nextSibling;  	
		}
		if ( oldTreeNode.parentNode.lastChild == oldChild) {
			oldTreeNode.parentNode.lastChild = oldTreeNode.previousSibling; 
		}
		
		length--;
		return oldChild;
	}

	public Node	appendChild(Node newChild) 
			throws DOMException {
		return insertBefore(newChild, null);	
	}

	public Node replaceChild(Node newChild, Node oldChild) 
			throws DOMException {
		// Inserting first puts newChild in oldChild's slot before oldChild is unlinked; the
		// removed node is what gets returned.
		insertBefore(newChild, oldChild);
		removeChild(oldChild);
		return oldChild;
	}
	
	// Getter methods
	
	public Node getFirstChild() {
		return firstChild;
	}
	public Node getLastChild() {
		return lastChild;
	}
	public Node getPreviousSibling() {
		return previousSibling;
	} 
	public Node getNextSibling() {
		return nextSibling;
	}
	
	public boolean hasChildNodes() {
		return (firstChild != null);
	}
		
	// Implementation of NodeList
	public int getLength() {
		return length;
	}
	public Node getParentNode() {
		return parentNode;
	}
	public Node item(int index)  {
		TreeNode node = this.firstChild;
		int i = 0;
        // Walks index steps along the sibling chain; an index past the end gives null, and a
        // negative index gives the first child.
        while ((i < index) && (node != null)) {
        	node = node.nextSibling;
        	i++;
        }
        return node;      
    }

	// Descendant element searches
	
	public NodeList getElementsByTagName(String tagname) {
		NodeListImpl myNL = new NodeListImpl();
		// The search starts at the children, so the node it is called on never appears in the
		// result; each element child adds itself if it matches and then searches its own children.
		getElementByTagName(tagname, myNL);
		return myNL;
	}

	protected void getElementByTagName(String tagname, NodeListImpl myNL){
		TreeNode child = firstChild;
		while( child != null ) {
			if (child.getNodeType() == ELEMENT_NODE)
				((ElementImpl)child).getElementByTagName(tagname, myNL);
			child = child.nextSibling;
		}
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		NodeListImpl myNL = new NodeListImpl();
		// Same walk as the tag-name search, with ElementImpl testing namespace URI and local name
		// at each element.
		getElementsByTagNameNS( namespaceURI, localName, myNL);
		return myNL;
	}	

	void getElementsByTagNameNS(String namespaceURI, String localName, NodeListImpl list){
		TreeNode child = firstChild;
		while( child != null ) {
			if (child.getNodeType() == ELEMENT_NODE) {
				((ElementImpl)child).getElementsByTagNameNS(namespaceURI, localName,list);
			}
			child = child.nextSibling;
		}
	}
}
