/*
 * Holds one element's attributes for SAX callbacks in a growable array of Attribute records, which
 * addAttribute fills in document order. The index getters check the index against elementCount and
 * return null outside that range. The name lookups scan linearly and return the first match.
 * Through the index getters, a null URI, local name or qualified name reads back as "".
 */
package com.ibm.ive.exml.parser;

import org.xml.sax.Attributes;

public class AttributesImpl implements Attributes {

	class Attribute {

		Attribute(String uri, String localName, String qName, String type, String value) {
			this.uri   = uri;
			this.localName    = localName;
			this.qName    = qName;
			this.type  = type;
			this.value = value;
		}

		String uri;
		String localName;
		String qName;
		String type;
		String value;
	}
	
	/**
	 * Number of slots in use; slots at or above this index hold nothing.
	 */
	int elementCount;

	/**
	 * Stays null until the first addAttribute call.
	 */
	Attribute[] attributes;
	
	/**
	 * Number of slots added at each growth step.
	 */
	int capacityIncrement;

	public static final String CDATA = "CDATA"; //$NON-NLS-1$

	/**
	 * Shared instance for elements without attributes; the parser returns it instead of building
	 * an empty list.
	 */
	public static final AttributesImpl EmptyList = new AttributesImpl(0);

	public AttributesImpl() {
		this(20);
	}
	
	AttributesImpl(int capacityIncrement) {
		this.capacityIncrement=capacityIncrement;
		elementCount = 0;
		attributes = null;
	}
	
	public int getLength() {
		return elementCount;
	}
 
	public String getURI(int index) {
		if (index < 0 || index >= elementCount) return null;
		try {
			String uri = attributes[index].uri;
			return (uri != null ? uri : ""); //$NON-NLS-1$
		} catch (IndexOutOfBoundsException iobe) {
			return null;
		}
	}
  
	public String getLocalName(int index) {
		if (index < 0 || index >= elementCount) return null;
		try {
			String localName = attributes[index].localName;
			return (localName != null ? localName : ""); //$NON-NLS-1$
		} catch (IndexOutOfBoundsException iobe) {
			return null;
		}
	}
  
	public String getQName(int index) {
		if (index < 0 || index >= elementCount) return null;
		try {
			String qName = attributes[index].qName;
			return (qName != null ? qName : ""); //$NON-NLS-1$
		} catch (IndexOutOfBoundsException iobe) {
			return null;
		}
	}
 
	public String getType(int index) {
		if (index < 0 || index >= elementCount) return null;
		try {
			return attributes[index].type;
		} catch (IndexOutOfBoundsException iobe) {
			return null;
		}
	}
  
	public String getValue(int index) {
		if (index < 0 || index >= elementCount) return null;
		try {
			return attributes[index].value;
		} catch (IndexOutOfBoundsException iobe) {
			return null;
		}
	}

	/**
	 * Compares the stored URI and local name with equals, and a NullPointerException from either
	 * ends the search with -1.
	 */
	public int getIndex(String uri,String localName) {
		try {
			for (int i=0; i<elementCount; i++) {
				Attribute attr = attributes[i];
				if (attr.uri.equals(uri)) {
					if (attr.localName.equals(localName)) {
						return i;
					}
				}		
			}
			return -1;
		} catch (NullPointerException npe) {
			return -1;
	 	}		
	}

	public int getIndex(String qName) {
		for (int i=0; i<elementCount; i++) {
			Attribute attr = attributes[i];
			if (attr.qName.equals(qName)) {
				return i;
			}		
		}
		return -1;
	}
  
	/**
	 * Uses the same matching as getIndex(uri, localName), returning null where that method returns
	 * -1.
	 */
	public String getType(String uri,String localName) {
		try {
			for (int i=0; i<elementCount; i++) {
				Attribute attr = attributes[i];
				if (attr.uri.equals(uri)) {
					if (attr.localName.equals(localName)) {
						return attr.type;
					}
				}		
			}
			return null;
		} catch (NullPointerException npe) {
			return null;
	 	}		
	}

	public String getType(String qName) {
		try {
			for (int i=0; i<elementCount; i++) {
				Attribute attr = attributes[i];
				if (attr.qName.equals(qName)) {
					return attr.type;
				}		
			}
			return null;
		} catch (NullPointerException npe) {
			return null;
	 	}		
	}
  
	/**
	 * A NullPointerException while comparing ends the search with null.
	 */
	public String getValue(String uri,String localName) {
		try {
			for (int i=0; i<elementCount; i++) {
				Attribute attr = attributes[i];
				if (attr.uri.equals(uri)) {
					if (attr.localName.equals(localName)) {
						return attr.value;
					}
				}		
			}
			return null;
		} catch (NullPointerException npe) {
			return null;
	 	}		
	}

	public String getValue(String qName) {
		try {
			for (int i=0; i<elementCount; i++) {
				Attribute attr = attributes[i];
				if (attr.qName.equals(qName)) {
					return attr.value;
				}		
			}
			return null;
		} catch (NullPointerException npe) {
			return null;
	 	}		
	}

 	public void addAttribute(String uri, String localName, String qName, String type, String value) {
 		// The zero test keeps attributes.length from being read while the array is still null.
 		if((elementCount == 0) || (elementCount == attributes.length)) //array size completely used
			this.grow();
		attributes[elementCount++] = new Attribute(uri,localName,qName,type,value);
 	}

	private void grow() {
    	// No room left.  Increase the size to make room.
    	Attribute[] array = new Attribute[elementCount + capacityIncrement];
    	if (attributes != null)
			System.arraycopy(attributes, 0, array, 0, elementCount);
		attributes = array;
	}
}
