package com.ibm.ive.sax.parser;

import org.xml.sax.Locator;

/**
 * Represents the location in the XML document that is being parsed.
 * It describes current column and line number and the current
 * public and system id.
 */
public class MicroXmlLocator implements Locator {

	/**
	 * Positions are 1-based and advanced by the parser through incrColomn and incrLine. The
	 * getters report the position when they are called, not a snapshot.
	 */
	private String publicId;
	private String systemId;
	private int lineNumber;	
	private int columnNumber;
	
		
	/**
	 * Protected, so only this package and subclasses can create locators.
	 */
	protected MicroXmlLocator(String publicId, String systemId) {
		this.publicId= publicId;
		this.systemId= systemId;
		// Both counters start at 1, following the SAX Locator convention.
		lineNumber = 1;
		columnNumber = 1;
	}

	/** 
	 * Returns the public identifier for the current document event.
	 *
	 * <p>The return value is the public identifier of the document
	 * entity or of the external entity containing the markup that
	 * triggered the current event.</p>
	 *
	 * @return A string containing the public identifier, or
	 *         null if none is available.
	 * @see #getSystemId
	 */
	public String getPublicId() {
		return publicId;
	}

	/** 
	 * Returns the system identifier for the current document event.
	 *
	 * <p>The return value is the system identifier of the document
	 * entity or of the external entity containing the markup that
	 * triggered the current event.  If the system identifier is a
	 * URL, the parser must resolve it fully before passing it to the
	 * application.</p>
	 *
	 * @return A string containing the system identifier, or null
	 *         if none is available.
	 * @see #getPublicId
	 */
	public String getSystemId() {
		return systemId;
	}

	/**
	 * Returns the line number where the current document event ends.
	 * Lines start at 1.
	 *
	 * @return The current line number.
	 * @see #getColumnNumber
	 */
	public int getLineNumber() {
		return lineNumber;
	}

	protected final void incrLine() {
		// A new line resets the column. Example: from line 1, column 3, one call gives line 2,
		// column 1.
		lineNumber++;
		columnNumber = 1;	
	}	

	/**
	 * Returns the column number where the current document event ends.
	 * Columns start at 1 and are reset on each new line.
	 *
	 * @return The current column number.
	 * @see #getLineNumber
	 */
	public int getColumnNumber() {
		return columnNumber;
	}
         
	protected final void incrColomn() {
		// Does not look for line ends; only incrLine changes the line and resets the column.
		columnNumber ++;
	}


}
