/*
 * Base for text-like nodes: holds one string and edits it in place through offset and count
 * operations, raising INDEX_SIZE_ERR on bad ranges; the node value is the data itself, and the
 * node has no children.
 */
package com.ibm.ive.exml.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.NodeList;

/**
 * Base class for nodes that hold character data
 * 
 */
public abstract class CharacterDataImpl extends TreeNode {

	protected String data;

	public CharacterDataImpl(DocumentImpl ownerDocument, String data) {
		super(ownerDocument);
		this.data = data;
	}

	/*
	 * API methods
	 */
	public String getData() throws DOMException {
		return data;
	}
	public void setData(String data) throws DOMException {
		this.data  = data;
	}
	public String substringData(int offset, int count) 
			throws DOMException {
		// offset must be a valid index into data, so an empty string always throws; count may run
		// past the end, and the result then stops at the end. Example: data "hello", offset 3,
		// count 10 gives "lo".
		if ((count < 0) || (offset < 0) || (offset > (data.length() - 1))) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, null);
		}
		int endIndex = (offset + count < data.length()) ? offset + count : data.length();
		String ss = data.substring(offset, endIndex);

		return ss;
	}
	public void appendData(String arg) throws DOMException {
		data = data + arg;
	}
	public void insertData(int offset, String arg) 
			throws DOMException {
		try {
			// An offset below zero or past the end makes substring throw, which is turned into
			// INDEX_SIZE_ERR; an offset equal to the length appends.
			StringBuffer sb = new StringBuffer(data.length() + arg.length());
			sb.append(data.substring(0, offset));
			sb.append(arg);
			sb.append(data.substring(offset));
			data = sb.toString();
		} catch (IndexOutOfBoundsException e) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, null);
		}
	}
	public void deleteData(int offset, int count) 
			   throws DOMException {
		if (count < 0) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, null);
		}
		
		// exceed is how many characters remain after the deleted range. Example: data "abcdef",
		// offset 1, count 2 gives exceed 3, keeping "a" and "def".
		int exceed = (data.length() - count - offset);
		if (exceed <= 0) {
			exceed = 0;
		}
		
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(data.substring(0, offset));
			sb.append(exceed > 0 ? data.substring(offset+count, offset+count+exceed) : "");
			data = sb.toString();
		} catch (IndexOutOfBoundsException e) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, null);
		}
	}
	public void replaceData(int offset, int count, String arg) 
			   throws DOMException {
		// Replacement is a delete then an insert at the same offset; if the delete throws, the
		// data is left unchanged.
		deleteData(offset, count);
		insertData(offset, arg);
	}

	/*
	 * Overrides to NodeImpl
	 */

	public String getNodeValue() throws DOMException {
		return this.getData();
	}
	public void setNodeValue(String newVal) throws DOMException {
		this.setData(newVal);
	}

	/**
	 * The length of the data. Character data has no children, so it does not serve as its own
	 * child list.
	 */
	public int getLength() {
		return data.length();
	}
	public NodeList getChildNodes() {
		return new NodeListImpl();
	}
}
