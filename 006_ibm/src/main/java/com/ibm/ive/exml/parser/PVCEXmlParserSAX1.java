package com.ibm.ive.exml.parser;

import com.ibm.ive.sax.parser.MicroXmlParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * PVCEXmlParserSAX1 opens the stream for "file:" and "http" system ids
 * before handing the source to the SAX 1 parser.
 * 
 */
public class PVCEXmlParserSAX1 extends MicroXmlParser {

	private static String filePrefix = "file:";
	private static String httpPrefix = "http";

	/**
	 * @see org.xml.sax.Parser#parse(InputSource)
	 */
	public void parse(InputSource source) throws SAXException, IOException {
		InputSource is = source;

		String systemId = source.getSystemId();
		if (systemId != null) {
			// The prefix is stripped and the rest is opened as a local file path, so
			// "file:doc.xml" opens "doc.xml".
			if (systemId.startsWith(filePrefix)) {
				String filename = systemId.substring(filePrefix.length());
				is = new InputSource(new FileReader(new File(filename)));
			}
			else if (systemId.startsWith(httpPrefix)) {
				// Any id beginning with "http" is opened as a URL. Other ids, and a null id, pass
				// through unchanged.
				URL url = new URL(systemId);
				is = new InputSource(url.openStream());
			}
		}

		super.parse(is);
	}
}
