/*
 * Checked exception for scanner and parser errors that may carry another exception, set by
 * constructor or setter; the wrapping constructor leaves the message null.
 */
package com.ibm.ive.sax.parser;

public class XmlException extends Exception {

private Exception wrappedException;

public XmlException() {
	super();
}

public XmlException(Exception exception) {
	super();
	
	setWrappedException(exception);
}

public XmlException(String message) {
	super(message);
}

public Exception getWrappedException() {
	return wrappedException;
}

public void setWrappedException(Exception newWrappedException) {
	wrappedException = newWrappedException;
}
}
