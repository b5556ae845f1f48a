package com.ibm.ive.sax.parser;

/**
 * The reference decoder of the SAX 1 scanner: the same decoding as the eXML parser's, the five
 * predefined entities and numeric character references.
 */
public class CharDecoder extends com.ibm.ive.exml.parser.CharDecoder {
}
