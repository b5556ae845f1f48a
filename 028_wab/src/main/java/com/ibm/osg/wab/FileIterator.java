package com.ibm.osg.wab;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Stack;

/**
 * Class FileIterator iterates over every file within a directory tree. The
 * original directory is not included. An option allows you to specify
 * the iterator to do post order or pre order directory traversal.
 * The default is pre order 
 */
 
public class FileIterator implements Iterator {
	// tree traversal public order types
	public static int PRE_ORDER = 0;
	public static int POST_ORDER = 1;

	private File rootFile;		  // root file
	private File nextFile;		  // next file to return, if any
	private Stack visit;

	/**
	 * PRE_ORDER returns a directory before its contents; POST_ORDER returns it after them. The
	 * root directory itself is never returned.
	 */
	private int order = PRE_ORDER;
	private DirectoryNode curVisit;

	/**
	 * A path that is not a directory yields an iterator with no elements.
	 */
	FileIterator(String dirPath) {
		init(new File(dirPath));
	}

	FileIterator(File directory) {
		init(directory);
	}

	FileIterator(String dirPath, int order) {
		setOrder(order);
		init(new File(dirPath));
	}

	FileIterator(File directory, int order) {
		setOrder(order);
		init(directory);
	}

	private void init(File directory) {
		// ensure this is a directory
		if (directory.isDirectory()) {
			curVisit = new DirectoryNode(directory);
			rootFile = directory;
			visit = new Stack();
			setNext();
		} else { // an "empty" iterator
			curVisit = null;
			nextFile = null;
		}
	}

	private void setOrder(int order) {
		// Any other value is ignored, and the order stays PRE_ORDER.
		if (order == PRE_ORDER || order == POST_ORDER)
			this.order = order;
	}

	/**
	 * @return true if more files left in the iteration.
	 */
	public boolean hasNext() {
		return nextFile != null;
	}

	/**
	 * @return the next file.
	 */
	public Object next() {
		// After the end this returns null instead of throwing.
		File next = nextFile;
		setNext();
		return next;
	}

	private void setNext() {
		// check for an iterator created on a non dir or an empty dir
		if (curVisit == null) {
			nextFile = null;
			return;
		}
	
		// Recursion below keeps walking until a file is found or the tree is exhausted.
		nextFile = curVisit.next();
	
		if (nextFile == null) { // end of leaf directory
			DirectoryNode parent = curVisit;
			// With an empty stack the current node is the root, so in POST_ORDER the root is never
			// emitted.
			if (!visit.empty()) {
				curVisit = (DirectoryNode)visit.pop();  // set current node to parent
				if (order == POST_ORDER)
					nextFile = parent.getParent();
				else	
					setNext();
			}
			else { // no more parents
				nextFile = null;
				curVisit = null;
			}
		}
		else if (nextFile.isDirectory()) { // go depth first
			// The directory itself stays in nextFile, so PRE_ORDER returns it before descending.
			visit.push(curVisit);
			curVisit = new DirectoryNode(nextFile);	   // set the next directory node
			// POST_ORDER descends immediately, leaving the directory to be emitted once it is
			// exhausted.
			if (order == POST_ORDER) // execute depth first and return parent as nextFile
				setNext();
		}
	}

	// not supported 
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/*
	 * File name relative to original directory
	 */
	public String relativeFileName(File file) {
		try {
			String dir = rootFile.getCanonicalPath();
			String subdir = file.getCanonicalPath();
			if (subdir.startsWith(dir)) {
				// Example: root "/w" and file "/w/a/b.jsp" give "a/b.jsp". The +1 drops the
				// separator.
				return subdir.substring(dir.length() + 1);
			}
			else {
				// Files outside the root, or whose path can't be resolved, fall back to the path
				// as given.
				return file.getPath();
			}
		} catch (IOException e) {
			return file.getPath();
		}
	}

	//**************************************************************************
	// Directory tree taversal with pre-order and post-order execution
	//**************************************************************************

	// Directory node used in tree traversal
	class DirectoryNode {
		File parent;
		File[] children;
		int childIndex;

		DirectoryNode(File parent) {
			this.parent = parent;
			// The children are listed once, when the node is created. Files added later are not
			// seen.
			children = parent.listFiles();
			childIndex = 0;
		}

		// return the next child of this parent node
		File next() {
			if (childIndex < children.length)
				return children[childIndex++];
			else
				return null;
		}

		// return the parent of this node
		File getParent() {
			return parent;
		}
	}


	/*
	 * test
	 */
	public static void main(String[] args) {

		if (args.length != 1)
			return;

		FileIterator fi = new FileIterator(args[0]);

		System.out.println(args[0] + " file iteration:");
		System.out.println("PRE_ORDER");
		while (fi.hasNext())
			System.out.println(fi.relativeFileName((File)fi.next()));

		fi = new FileIterator(args[0], POST_ORDER);
		System.out.println("----------------");
		System.out.println("POST_ORDER");
		while (fi.hasNext())
			System.out.println(fi.relativeFileName((File)fi.next()));
	}

}
