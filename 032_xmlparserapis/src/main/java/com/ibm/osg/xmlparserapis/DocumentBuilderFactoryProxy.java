/*
 * Stands in for a DocumentBuilderFactory: every method forwards to the wrapped factory while one
 * is set and throws IllegalStateException once it has been cleared, so code that keeps a proxy
 * fails on use instead of reaching a released service.
 */
package com.ibm.osg.xmlparserapis;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class DocumentBuilderFactoryProxy extends DocumentBuilderFactory {
	
	/**
	 * Set by the listener when the proxy is handed out and set to null on unregistration or
	 * shutdown; the proxy never restores it.
	 */
	DocumentBuilderFactory dbf;

	/**
	 * Set the wrapped DocumentBuilderFactory
	 * 
	 * @param dbf - if not null, this DocumentBuilderFactory is used to satisfy all method calls, 
	 *    otherwise, IllegalStateExceptions are thrown
	 */
	void setDocumentBuilderFactory(DocumentBuilderFactory dbf) {
		this.dbf = dbf;
	}

	/**
	 * An unknown attribute name still raises the wrapped factory's IllegalArgumentException;
	 * IllegalStateException only means the proxy was cleared.
	 */
	public Object getAttribute(String arg0) throws IllegalArgumentException {
		if (dbf != null) {
			return dbf.getAttribute(arg0);
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Each getter reads the wrapped factory's current value; the proxy keeps no copy, so settings
	 * cannot be read back once it is cleared.
	 */
	public boolean isCoalescing() {
		if (dbf != null) {
			return dbf.isCoalescing();
		} else {
			throw new IllegalStateException();
		}
	}

	public boolean isExpandEntityReferences() {
		if (dbf != null) {
			return dbf.isExpandEntityReferences();
		} else {
			throw new IllegalStateException();
		}
	}

	public boolean isIgnoringComments() {
		if (dbf != null) {
			return dbf.isIgnoringComments();
		} else {
			throw new IllegalStateException();
		}
	}

	public boolean isIgnoringElementContentWhitespace() {
		if (dbf != null) {
			return dbf.isIgnoringElementContentWhitespace();
		} else {
			throw new IllegalStateException();
		}
	}

	public boolean isNamespaceAware() {
		if (dbf != null) {
			return dbf.isNamespaceAware();
		} else {
			throw new IllegalStateException();
		}
	}

	public boolean isValidating() {
		if (dbf != null) {
			return dbf.isValidating();
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Clearing the proxy does not reach builders it already returned; it only stops new ones being
	 * made through it.
	 */
	public DocumentBuilder newDocumentBuilder()
			throws ParserConfigurationException {
		if (dbf != null) {
			return dbf.newDocumentBuilder();
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * The wrapped factory comes from the service registry and may be shared by other proxies for
	 * the same reference, so a change made here may be visible through them too.
	 */
	public void setAttribute(String arg0, Object arg1)
			throws IllegalArgumentException {
		if (dbf != null) {
			dbf.setAttribute(arg0,arg1);
		} else {
			throw new IllegalStateException();
		}
	}

	public void setCoalescing(boolean arg0) {
		if (dbf != null) {
			dbf.setCoalescing(arg0);
		} else {
			throw new IllegalStateException();
		}		
	}

	public void setExpandEntityReferences(boolean arg0) {
		if (dbf != null) {
			dbf.setExpandEntityReferences(arg0);
		} else {
			throw new IllegalStateException();
		}		
	}

	public void setIgnoringComments(boolean arg0) {
		if (dbf != null) {
			dbf.setIgnoringComments(arg0);
		} else {
			throw new IllegalStateException();
		}
	}

	public void setIgnoringElementContentWhitespace(boolean arg0) {
		if (dbf != null) {
			dbf.setIgnoringElementContentWhitespace(arg0);
		} else {
			throw new IllegalStateException();
		}
	}

	public void setNamespaceAware(boolean arg0) {
		if (dbf != null) {
			dbf.setNamespaceAware(arg0);
		} else {
			throw new IllegalStateException();
		}
	}

	public void setValidating(boolean arg0) {
		if (dbf != null) {
			dbf.setValidating(arg0);
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * A ParserConfigurationException from the wrapped factory passes through unchanged, so callers
	 * can tell an unsupported feature from a cleared proxy.
	 */
	public void setFeature(String arg0, boolean arg1)
			throws ParserConfigurationException {
		if (dbf != null) {
			dbf.setFeature(arg0, arg1);
		} else {
			throw new IllegalStateException();
		}
	}

	public boolean getFeature(String arg0)
			throws ParserConfigurationException {
		if (dbf != null) {
			return dbf.getFeature(arg0);
		} else {
			throw new IllegalStateException();
		}
	}
}
