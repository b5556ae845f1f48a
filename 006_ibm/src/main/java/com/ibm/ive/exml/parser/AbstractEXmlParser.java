/*
 * Drives a SAX-style XML parse over an EXmlScanner: parse resets state and calls doParse, which
 * runs startDocument, the prolog loop, the body loop and endDocument in that order. Both loops
 * dispatch on the character after '<' into end tags, start and empty tags, processing
 * instructions, comments, CDATA sections and DOCTYPE. What they find is reported through abstract
 * callbacks that a subclass implements. With namespaces on, a frame in currentNSDecl is pushed for
 * each start tag and popped by its end tag, and names are split into URI and local part through
 * one shared two-slot array. Feature and property IDs are checked against the SAX prefixes before
 * use.
 */
package com.ibm.ive.exml.parser;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public abstract class AbstractEXmlParser {
	
	/**
	 * Set once the prolog loop has read the first start tag; parseProlog keeps looping until then.
	 */
	private boolean documentStarted = false;
	/**
	 * True while parse is running; a second call on the same parser during that time is refused.
	 */
	private boolean parsingYet = false;
	/**
	 * Selects the attribute key under which parseProcessingInstruction looks up the declared
	 * encoding.
	 */
	private boolean keySensitive = true;
	
	protected EXmlScanner scanner;
	protected NSDeclaration currentNSDecl;
	
	/**
	 * Shared result array of both getUriAndLocalPart methods; each call overwrites both slots, so
	 * a caller must read the values before the next call.
	 */
	private String[] tempUriAndLocalPart = new String[2]; 

	/**
	 * When false, attributes get a null URI and local name, xmlns attributes are treated as
	 * ordinary ones, and no namespace frames are pushed or popped.
	 */
	protected boolean fNamespaces ;
    /**
     * When true, xmlns attributes are kept in the attribute list as well as being reported through
     * startPrefixMapping.
     */
    private boolean fNamespacesPrefixes ;
    private boolean fStringInterning ;
	
	public static final EXmlMsg NLS = new EXmlMsg(AbstractEXmlParser.class, "StringsExternalization");  //$NON-NLS-1$
    
	private static final boolean CanDoStringInterning = false;
           
    /**
     * Joins a message and an optional detail, e.g. ("bad tag", "x") gives "bad tag: x"; a null
     * detail returns the message alone.
     */
    static String errorMsg(String s1, String s2) {
        if (s2 != null) {
            return s1 + ": " + s2; //$NON-NLS-1$
        }
        return s1;
    }
	
	/**
	 * Creates a new AbstractEXmlParser.
	 */
	public AbstractEXmlParser() {
		documentStarted = false; parsingYet = false;
		// Feature defaults are set before the scanner is built and handed this parser, and the
		// root namespace frame binding the xml prefix is created last.
		installDefaultSaxFeatures();
		scanner = new EXmlScanner(this);
		scanner.setCharDecoder(CharDecoder.forXml());
		installDefaultNS();
	}
	
	void installDefaultSaxFeatures() {
		fNamespaces = true;
		fNamespacesPrefixes =false ;
		fStringInterning =CanDoStringInterning ;
	}
	
	void installDefaultNS() {
		currentNSDecl = new NSDeclaration();
		currentNSDecl.addDeclaration("xml", "http://www.w3.org/XML/1998/namespace"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	
	public boolean getFeature(String feature) throws SAXNotRecognizedException, SAXNotSupportedException {
		String id = checkFeature(feature);
		if ("namespaces".equals( id))  //$NON-NLS-1$
			return fNamespaces;
		if ( "namespace-prefixes".equals( id ))  //$NON-NLS-1$
			return fNamespacesPrefixes;            
		if ( StringInterningFeature.equals( id ))
			throw new SAXNotSupportedException (feature);		
		throw new SAXNotSupportedException (feature);		
	}
                
	/**
	 * Uses the same ID check as getFeature; only the namespaces and namespace-prefixes flags can
	 * be changed, and every other known feature is refused.
	 */
	public void setFeature(String feature, boolean val) throws SAXNotRecognizedException, SAXNotSupportedException {
		String id = checkFeature(feature);
        if ( "namespaces".equals( id ) )  //$NON-NLS-1$
            fNamespaces = val;
        else if ( "namespace-prefixes".equals( id ))  //$NON-NLS-1$
            fNamespacesPrefixes = val;			
        else {
            if ( StringInterningFeature.equals( id ))
	            throw new SAXNotSupportedException (feature);
            throw new SAXNotSupportedException (feature);
        }
	}
	
	/**
	 * No property is supported: a known property ID is refused as unsupported, and an unknown one
	 * is rejected as unrecognized by checkProperty.
	 */
	public Object getProperty(String propertyID) throws SAXNotRecognizedException, SAXNotSupportedException {
		checkProperty(propertyID);
        throw new SAXNotSupportedException(propertyID);
	}

	public void setProperty(String propertyID, Object value) throws SAXNotRecognizedException, SAXNotSupportedException  {
		checkProperty(propertyID);
        throw new SAXNotSupportedException(propertyID);
	}

	public void parse(EXmlInputSource input) throws IOException,SAXException {
		// Rejects reentrant use, because the scanner and the namespace frames are shared by the
		// whole parse.
		if (parsingYet) throw new NullPointerException("Parsing yet") ;//$NON-NLS-1$
		try {
			parsingYet = true;
			documentStarted = false;
			// Rewinds the scanner onto the new input so that one parser object can be reused for
			// several documents.
			scanner.resetWith(input);
			doParse() ;
		} catch(XmlException e) {
			// The wrapped exception is rethrown as a SAXException, so callers see the SAX type
			// rather than XmlException.
			throw (SAXException) e.getWrappedException();
		} finally {
			// Cleared even when parsing fails, so a parser whose last parse failed can parse
			// again.
			parsingYet = false;
		}		
	}
	
	public void parse (String systemId) throws IOException,SAXException {
		parse (new EXmlInputSource (systemId));
	}
	
	
	/**
	 * The prolog must end on the first start tag before the body loop takes over, because only the
	 * prolog treats text outside tags as fatal.
	 */
	void doParse() throws XmlException,IOException {
		startDocument();
		parseProlog();
		parseDocument();
		endDocument();
	}

	abstract void startDocument() throws XmlException;
	abstract void endDocument() throws XmlException;
	abstract void characters(char[] chars, int start, int length) throws XmlException;			
	abstract void processingInstruction(String target, String data) throws XmlException;
	
	void parseProlog() throws XmlException,IOException {
		documentStarted = false;
		// An end of input during the prolog is swallowed, so the prolog simply ends and parsing
		// moves on to the body and endDocument.
		try {
			// Only whitespace and tags may come before the root element. parseTag returns true
			// once a start tag or an empty-element tag has been read.
			while (!documentStarted) {
				scanner.skipNextSpaces(); //skip space
				if (scanner.skippedChar('<')) {
					documentStarted = parseTag();
				} else {
					fatalError(NLS.getString("ERROR_TAG_EXPECTED"),null);   //$NON-NLS-1$
				}	
			}
		} catch (EOFException e) {;}
		scanner.activateBuffer();
	}
		
	//while !throw EOFException do ...
	void parseDocument() throws XmlException,IOException {
		try {
			// The loop has no normal exit: it ends only when the scanner throws EOFException at
			// end of input, or when an error propagates.
			while (true){
				if (scanner.skippedChar('<')) {
					parseTag();
				} else {
					parsePCDATA();
				}
			}
		} catch (EOFException e) {}
		return;
	}

	void parsePCDATA() throws XmlException,IOException{
		// scanUpTo counts the raw characters before the next '<'; parseDocument calls this only
		// when the current character is not '<', so a zero count is reported as fatal.
		int len = scanner.scanUpTo('<');
		if (len == 0) {
			fatalError(NLS.getString("ERROR_LT_EXPECTED"), null); //$NON-NLS-1$
		}
		// The raw count is replaced by the decoded length, and that length is what characters
		// receives along with the scanner's write buffer.
		len = scanner.decodeWriteBuffer(len);
		characters(scanner.getWriteBuffer(),0,len);		
	}
	
	//return true if header tag
	
	boolean parseTag() throws XmlException,IOException{
		String tagName;
		if (scanner.skippedChar('/')) {
			//at least 1 char 
			tagName = scanner.scanQualifiedElementName();
			if (tagName != null) {
				scanner.skipNextSpaces();
				if (scanner.skippedChar('>')) {
					// endElement is reported before the element's namespace frame is popped, so
					// its prefixes are still bound during the callback.
					endElement(tagName);
					popNamespacesFor(tagName);
					return false;						
				} else {
					fatalError(NLS.getString("ERROR_GT_EXPECTED"), null); //$NON-NLS-1$
				}	
			} else {
				fatalError(NLS.getString("ERROR_TAG_NAME_EXPECTED"),null); // no tag name after / //$NON-NLS-1$
			}
		} else if (scanner.skippedChar('?')) {
			parseProcessingInstruction();
			return false;
		} else if (scanner.skippedChar('!')) {
			// Covers everything after '<!': comments, CDATA sections and DOCTYPE.
			parseDocTypeDeclaration();
		} else {
			//at least 1 char
			tagName = scanner.scanQualifiedElementName();
			if (tagName != null)  { 
				// The frame is pushed before the attributes are read, so it already exists when
				// the tag's xmlns attributes call startPrefixMapping.
				pushNamespacesFor(tagName);
				return parseTagNamed(tagName); 
			}
			fatalError(NLS.getString("ERROR_WRONG_TAG_HEADER"),null); // at least one char required //$NON-NLS-1$
		}
		return false;
	}
	
	// return true if header tag
	
	boolean parseTagNamed(String tagName) throws XmlException,IOException{
		AttributesImpl attsList;String attName;
		scanner.skipNextSpaces(); //skip space
		// A null name means the tag has no attributes, and the shared EmptyList is passed on.
		attName = scanner.scanQualifiedAttributeName();
		if (attName != null) {
			attsList = parseAttributeListStartingWith(attName);
		} else {
			attsList = AttributesImpl.EmptyList;
		}
		if (scanner.skippedChar('>')) {
			// Both '>' and '/>' count as a start tag for parseProlog; the empty form also fires
			// endElement and pops the frame that parseTag pushed for it.
			startElement(tagName,attsList);
			return true;
		} else if (scanner.skippedChar('/')) {
			if (scanner.skippedChar('>')) {
				startElement(tagName,attsList);
				endElement(tagName);
				popNamespacesFor(tagName);
				return true;
			} else {
				fatalError(NLS.getString("ERROR_GT_EXPECTED"), null); //$NON-NLS-1$
			}	
		} else {
			fatalError(NLS.getString("ERROR_GT_EXPECTED"), null); //$NON-NLS-1$
		}
		return false;
	}
	
	AttributesImpl parseAttributeListStartingWith(String firstAttrributeName) throws XmlException,IOException{
		AttributesImpl attsList = new AttributesImpl();
		String attName = firstAttrributeName,attValue;
		int len;
		while (true) {
			// len is reset on each pass, so an attribute written without '=' gets an empty value
			// string.
			len = 0;
			scanner.skipNextSpaces(); // skip space
			if (scanner.skippedChar('=')) {
				// parse attv 
				scanner.skipNextSpaces(); //skip space
				if (scanner.skippedChar('"')) {
					try {
						len = scanner.scanUpTo('"');
						// Consumes the closing quote, which scanUpTo stops before.
						scanner.readNextChar();
					} catch (EOFException e) {
						fatalError(NLS.getString("ERROR_END_QUOTE_EXPECTED")	,null); // quote expected //$NON-NLS-1$
					}
				} else if (scanner.skippedChar('\'')) {
					try {
						len = scanner.scanUpTo('\'');
						scanner.readNextChar();
					} catch (EOFException e) {
					fatalError(NLS.getString("ERROR_END_QUOTE_EXPECTED")	,null); // quote expected //$NON-NLS-1$
					}
				} else {
					// An unquoted value is accepted as well, but an empty one is fatal.
					len = scanner.scanAttributeValue();
					if (len == 0)fatalError(NLS.getString("ERROR_ATTRIBUT_VALUE_EXPECTED")	,null); // value required //$NON-NLS-1$
				}
				len = scanner.decodeWriteBuffer(len);
			} 
				attValue = new String(scanner.getWriteBuffer(), 0, len);
				if (!fNamespaces) {  
					attsList.addAttribute(null, null, attName, "CDATA", attValue); //$NON-NLS-1$
				}
				else if (attName.startsWith("xmlns")) { //$NON-NLS-1$
                    String prefix = ""; //$NON-NLS-1$
                    int index = attName.indexOf(':');
                    if (index == -1) {
                        prefix = ""; //$NON-NLS-1$
                    } else {
                        prefix = attName.substring(index+1);
                    }
                    startPrefixMapping(prefix, attValue);
                    if (fNamespacesPrefixes) {
                        attsList.addAttribute("", "", attName, "CDATA", attValue); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
				}
				else {
					// The shared array's two values go straight into the new attribute, before the
					// next name reuses the array.
					String[] uriAndLocalPart = getUriAndLocalPartOfAttributeNamed(attName);
					attsList.addAttribute(uriAndLocalPart[0],uriAndLocalPart[1], attName, "CDATA",attValue);		 //$NON-NLS-1$
				}
			scanner.skipNextSpaces(); //skip space
			attName = scanner.scanQualifiedAttributeName();
			if (attName == null) break;
		}
		// An element whose only attributes were xmlns declarations left out of the list also gets
		// EmptyList.
		if (attsList.getLength() != 0) return attsList;
		else return AttributesImpl.EmptyList;
	}

	abstract void startElement(String tagName, AttributesImpl attsList) throws XmlException;

	/**
	 * An unprefixed attribute name never takes the default namespace and gets an empty URI. "a:b"
	 * gives the URI bound to a and the local part b, and an unbound prefix gives a warning and an
	 * empty URI.
	 */
	protected final String[] getUriAndLocalPartOfAttributeNamed(String qName) throws XmlException {		
		tempUriAndLocalPart[0] = ""; //$NON-NLS-1$
		tempUriAndLocalPart[1] = ""; //$NON-NLS-1$
		if (!fNamespaces) {
			return tempUriAndLocalPart;
		}
		int index = qName.indexOf(':');
		if (index == -1) {
			// no prefix
			tempUriAndLocalPart[0]="";//$NON-NLS-1$
			tempUriAndLocalPart[1]=qName;
		} else {
			String prefix = qName.substring(0, index);
			tempUriAndLocalPart[0] = currentNSDecl.getUriFor(prefix);
			if (tempUriAndLocalPart[0] == null) {
				warning(NLS.getString("WARNING_PREFIX_UNKNOWN"), prefix); //$NON-NLS-1$
				tempUriAndLocalPart[0] = ""; //$NON-NLS-1$
			}
			tempUriAndLocalPart[1] = qName.substring(index + 1);
		}
		return tempUriAndLocalPart;
	}

	/**
	 * Unlike attributes, an unprefixed element name takes the current default namespace, or ""
	 * when none is declared.
	 */
	protected final String[] getUriAndLocalPartOfElementNamed(String qName) throws XmlException {
		tempUriAndLocalPart[0] = ""; //$NON-NLS-1$
		tempUriAndLocalPart[1] = ""; //$NON-NLS-1$
		if (!fNamespaces) {
			return tempUriAndLocalPart;
		}
		int index = qName.indexOf(':');
		if (index == -1) {
			// no prefix
			tempUriAndLocalPart[0]=currentNSDecl.getDefaultNS();
			if ( tempUriAndLocalPart[0] == null) {
				 tempUriAndLocalPart[0]="";//$NON-NLS-1$		
			}
			tempUriAndLocalPart[1]=qName;
		} else {
			String prefix = qName.substring(0, index);
			tempUriAndLocalPart[0] = currentNSDecl.getUriFor(prefix);
			if (tempUriAndLocalPart[0] == null) {
				warning(NLS.getString("WARNING_PREFIX_UNKNOWN"), prefix); //$NON-NLS-1$
				tempUriAndLocalPart[0] = ""; //$NON-NLS-1$
			}
			tempUriAndLocalPart[1] = qName.substring(index + 1);
		}
		return tempUriAndLocalPart;
	}

	abstract void endElement(String tagName) throws XmlException;

	/**
	 * Called after '<?'. The xml declaration is parsed like an attribute list, and any other
	 * target collects its data up to '?>'.
	 */
	protected void parseProcessingInstruction () throws XmlException, IOException  {
		String name;
		name = scanner.scanElementName();
		if ("xml".equals(name) ) { //$NON-NLS-1$
			// parseXmlDeclStart
			scanner.skipNextSpaces();
			String firstAttrName = scanner.scanAttributeName();
			AttributesImpl attsList = firstAttrName != null?parseAttributeListStartingWith(firstAttrName):null;
			if (scanner.skippedChar('?') ) {
				if (scanner.skippedChar('>') ) {
					// switch the scanner to the declared encoding
					if (attsList != null) {
						// On a complete declaration that has an encoding attribute, the scanner
						// switches to that encoding from this point on; an unsupported name only
						// produces a warning.
						String csn = attsList.getValue( keySensitive? "encoding" : "ENCODING" ) ;  //$NON-NLS-1$//$NON-NLS-2$
						if ( csn != null ) {
							try {
								scanner.setEncoding(csn);
								scanner.activateBuffer();
							} catch (UnsupportedEncodingException e) {
								warning(NLS.getString("WARNING_UNSUPPORTED_ENCODING"), csn); //$NON-NLS-1$
								}
							}
						}
					return;
				} 
					fatalError (NLS.getString("ERROR_GT_EXPECTED"), null); //$NON-NLS-1$
				
			} else {
				fatalError (NLS.getString("ERROR_QUESTIONMARK_EXPECTED"), null); //$NON-NLS-1$
			}

		} 
		if ( name != null) {
			String data; 
			scanner.skipNextSpaces();
			data = ""; //$NON-NLS-1$
			
			try {
				while (true) {
					// Text is gathered up to each '?', and a '?' not followed by '>' is put back
					// into the data, so "<?t a?b?>" yields target t with data "a?b".
					data += scanner.scanIncludingIllegalsUpTo('?');
					scanner.readNextChar();
					if ( scanner.skippedChar('>')) {
						processingInstruction( name, data);
						break;
					}
					data += "?"; //$NON-NLS-1$
				}				
			} catch (EOFException e) {
				fatalError ( NLS.getString("ERROR_WRONG_PI"), null ); //$NON-NLS-1$
			}			
		} else { fatalError ( NLS.getString("ERROR_WRONG_PI"), null ); //$NON-NLS-1$
		}
	}
	
	void parseDocTypeDeclaration() throws XmlException, IOException {
        // After '<!', "--" starts a comment and "[CDATA[" starts a CDATA section, while DOCTYPE is
        // skipped up to the next '>' without being parsed.
        if (scanner.skippedChar('-')) {
        	// comment
        	if (scanner.skippedChar('-')) {
        		try {		
	        		while (true) {
						scanner.scanIncludingIllegalsUpTo('-');
						scanner.readNextChar();
						if (scanner.skippedChar('-')) {
							// Any run of two or more dashes may close the comment, e.g. "--->"; a
							// run of dashes not followed by '>' resumes the search.
							while (scanner.skippedChar('-')){} 
							if (scanner.skippedChar('>')) {
								//end of comment
								return ;
							}
						}
					}
        		} catch (EOFException e) {
        			fatalError ( NLS.getString("ERROR_TAG_COMMENT_EXPECTED"), null   ); //$NON-NLS-1$
        		}
        	} else {
        		fatalError ( NLS.getString("ERROR_TAG_COMMENT_EXPECTED"), null   ); //$NON-NLS-1$
        	}
        } else if (scanner.skippedChar('[')) {
        	//CDataStart
            if (scanner.skippedString("CDATA")) {//$NON-NLS-1$
            	if (scanner.skippedChar('[')) {
            		parseCDATA();
            	} else {
            		fatalError ( NLS.getString("ERROR_WRONG_TAG_HEADER"), null  ); //$NON-NLS-1$
            	}
            } else {
            	fatalError ( NLS.getString("ERROR_WRONG_TAG_HEADER"), null ); //$NON-NLS-1$
            }
        } else if ( scanner.skippedString("DOCTYPE")) {//$NON-NLS-1$
        	scanner.skipDataUpTo('>');
        } else {
        	fatalError ( NLS.getString("ERROR_WRONG_TAG_HEADER"), null ); //$NON-NLS-1$
        }
    }

	void parseCDATA() throws XmlException, IOException {
		// Text is built up to each ']', and only "]]>" ends the section. Extra ']' before it stay
		// in the text, so "a]]]>" yields "a]", and a "]]" not followed by '>' is put back before
		// scanning resumes.
		String chars = scanner.scanIncludingIllegalsUpTo(']');
		do { 
			if ( scanner.skippedChar(']')) {
				if ( scanner.skippedChar(']')) {
					while ( scanner.skippedChar(']')) chars = chars + ']';
					if ( scanner.skippedChar('>')) {
						int len = chars.length();
						char[] output = new char[len];
						chars.getChars(0, len, output, 0);
						characters(output, 0, len);
						return;
					}
					chars = chars + ']';
					chars = chars + ']';
					chars = chars + scanner.scanIncludingIllegalsUpTo(']');
				} else {
					chars = chars + ']';
					chars = chars + scanner.scanIncludingIllegalsUpTo(']');
				}
			} else {
				// Reached only when scanning stopped on something other than ']'.
				fatalError( NLS.getString("ERROR_END_OF_TAG_EXPECTED"),  "]]>");  //$NON-NLS-1$//$NON-NLS-2$
			}
		} while (true);
	}
	
	abstract void fatalError(String realErrMsg, String extraString) throws XmlException;
	abstract void warning(String msg, String extraString) throws XmlException;
	public void setCharDecoder(CharDecoder decoder) {
		scanner.setCharDecoder(decoder);
	}

	
	      /**
	       * With namespaces on, each start tag gets a child frame that records the tag name as its
	       * owner.
	       */
	      void pushNamespacesFor(String tagName) {
	    	  if ( fNamespaces ) {
	    	    	NSDeclaration oldCurrent = currentNSDecl;
	    	    	currentNSDecl =new NSDeclaration(tagName, oldCurrent);
	    	    }
	    }

	                /**
	                 * Unwinds frames down to the one owned by tagName and pops that one too.
	                 * Frames left by unclosed inner elements also get endPrefixMapping. The root frame,
	                 * which no tag owns, stays.
	                 */
	                void popNamespacesFor(String tagName) throws XmlException {
	    	if ( fNamespaces ) {
	    		while ( currentNSDecl.parent != null && !currentNSDecl.tagNameOwner.equals(tagName)) {
	    			endPrefixMapping(currentNSDecl);
	    			currentNSDecl = currentNSDecl.parent;
	    		}
	    		// The parent test keeps the root frame in place when the loop stopped there
	    		// without finding a matching owner.
	    		if ( currentNSDecl.parent != null ) {
	    			endPrefixMapping(currentNSDecl);
	    			currentNSDecl = currentNSDecl.parent;
	    		}
	    	}
	    }

	abstract void endPrefixMapping(NSDeclaration currentNSDecl2) throws XmlException;
	abstract void startPrefixMapping(String prefix, String uri) throws XmlException;
	
	
	
	/**
	 * Short names accepted after FeaturesPrefix; checkID compares the stripped ID against these.
	 */
	static final String[] FeatureIDs= {
        "namespaces", "namespace-prefixes", "validation", "external-general-entities", "external-parameter-entities", "is-standalone", "lexical-handler/parameter-entities", "resolve-dtd-uris", "namespace-prefixes", "use-attributes2", "use-locator2", "use-entity-resolver2", "xmlns-uris"  //$NON-NLS-1$
    };
    
    public static final String FeaturesPrefix = "http://xml.org/sax/features/";  //$NON-NLS-1$

    public static final String NamespacesFeature = "namespaces";  //$NON-NLS-1$

    public static final String NamespacePrefixesFeature = "namespace-prefixes";  //$NON-NLS-1$
    public static final String StringInterningFeature = NamespacePrefixesFeature;  
    String checkFeature(String feature) throws SAXNotRecognizedException {
        return checkID(feature, FeaturesPrefix, FeatureIDs);
    }

    public static final String PropertiesPrefix = "http://xml.org/sax/properties/";  //$NON-NLS-1$

    public static final String DeclarationHandlerProperty = "declaration-handler";  //$NON-NLS-1$
    public static final String DomNodeProperty = "dom-node";  //$NON-NLS-1$
    public static final String LexicalHandlerProperty = "lexical-handler"; //$NON-NLS-1$
    public static final String XmlStringProperty ="xml-string"; //$NON-NLS-1$

    static final String[] PropertyIDs= {
        DeclarationHandlerProperty,
        DomNodeProperty,
        LexicalHandlerProperty,
        XmlStringProperty
    };

    String checkProperty(String propertyID) throws SAXNotRecognizedException {
        return checkID(propertyID, PropertiesPrefix, PropertyIDs);
    }

    String checkID(String fpid, String start, String[] choices) throws SAXNotRecognizedException {
        if (fpid == null) {
            throw new SAXNotRecognizedException( "null" ); //$NON-NLS-1$
        }
        else if ( fpid.startsWith(start) ) {
            fpid = fpid.substring( start.length() );
            boolean good = false;
            for ( int i=0; i < choices.length; i++ ) {
                if (fpid.equals(choices[i])) {
                    good = true;
                    break;
                }
            }
            if ( !good ) {
                throw new SAXNotRecognizedException( start + fpid );
            }
        }
        else {
            throw new SAXNotRecognizedException( fpid );
        }
        return fpid;
    }

}
