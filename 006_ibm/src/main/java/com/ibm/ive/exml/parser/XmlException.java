package com.ibm.ive.exml.parser;

/**
 * XMLException is used for reporting error form the parser to 
 * the application or wrap errors that are thrown by an handler
 */
public class XmlException extends Exception {
	
	/** wrapped exception */
	private Exception wrappedException;

	
	public XmlException() {
		super();
	}
	
	/**
	 * Creates a XMLException that holds an exception.
	 *
	 * @param e the exception to be integrated into
	 * this XMLException.
	 */
	public XmlException(Exception e) {
		// This constructor sets no message, so getMessage() returns null; the given exception is
		// kept only in wrappedException, not as the standard cause.
		setWrappedException(e);
	}
	
	/**
	 * Constructs a XMLException with the specified detail
	 * message.
	 *
	 * @param s the detail message
	 */
	public XmlException(String s) {
		super(s);
	}
	
	/**
	 * @return the wrapped exception
	 */
	public Exception getWrappedException() {
		return wrappedException;
	}

	/**
	 * Sets the exception which was thrown by a SAX handler and should be wrapped
	 * with this exception
	 * @param e the wrapped exception
	 */
	public void setWrappedException(Exception e) {
		// Replaces any exception wrapped earlier; null clears it.
		wrappedException= e;
	}
	
}
