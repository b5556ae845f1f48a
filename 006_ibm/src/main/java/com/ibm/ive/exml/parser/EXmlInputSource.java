package com.ibm.ive.exml.parser;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.InputSource;

/**
 * The input source the eXML parser reads from: a SAX InputSource, whose character or byte
 * stream the scanner reads.
 */
public class EXmlInputSource extends InputSource {

	public EXmlInputSource() {
		super();
	}

	/**
	 * Opens the system id as a URL, so a source made from an id alone has a stream to read.
	 */
	public EXmlInputSource(String systemId) throws IOException {
		super(systemId);
		setByteStream(new URL(systemId).openStream());
	}
}
