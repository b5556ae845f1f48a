package com.ibm.ive.jaxp.implForCore;

import com.ibm.ive.exml.parser.PVCEXmlParserSAX1;
import com.ibm.ive.exml.parser.PVCEXmlParserSAX2;

import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 * SAXParser that uses the build-in eXML parser for both SAX1 and SAX2.
 */
public class PVCSAXParserImpl extends SAXParserImpl {

	protected Parser sax1Parser;	
	
	/**
	 * Use build-in eXML parser
	 */
	public PVCSAXParserImpl() {
	    // Assigns the inherited parser field the built-in SAX2 reader; namespace awareness starts
	    // off.
	    parser=new PVCEXmlParserSAX2();
	    setNamespaceAware(false); 
	}


	
	/**
	 * If SAX1 is used, we always return build-in SAX1 eXML parser
	 * @see javax.xml.parsers.SAXParser#getParser()
	 */
	public synchronized Parser getParser() throws SAXException	{
	    // Created lazily, once per instance; the method is synchronized so concurrent callers get
	    // the same SAX1 parser.
	    if (sax1Parser == null) {
	        sax1Parser = new  PVCEXmlParserSAX1();
	    }
	    return(sax1Parser);   
	}




}
