package com.ibm.osg.sample.simpledriverlocator;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

/**
 * Holds the property/value table filled in by DataParser and the driver-ID-to-URL map used by
 * loadDriver.
 */
public class SimpleDriverLocatorData {

	// Each Vector element is a PropertyValuePair that has a list of DriverIds as a field
	protected Vector propValuePairs = new Vector(20);
	
	// Maps driver ID (String) to URL (String), so given a driver ID a bundle can call the
	// load method and have us look up the URL.
	private Hashtable driverIDtoURL = new Hashtable(20);
	
	public SimpleDriverLocatorData(SAXParserFactory factory) {
		// Read in the data
		new DataParser(this, factory);
	}

	// Return the property just added
	protected PropertyValuePair addPropertyValue(String propertyName, String propertyValue) {
		PropertyValuePair p = new PropertyValuePair(propertyName, propertyValue);
		propValuePairs.addElement(p);
		return p;
	}
	
	/**
	 * A driver ID added under several pairs keeps only the URL from its last put.
	 */
	protected void addDrivertoPropValue(PropertyValuePair p, String id, String url) {
		driverIDtoURL.put(id, url);
		p.addDriverID(id);
	}
	
	/**
	 * Given the properties in cfgProperties, looks up each String-valued property in the
	 * table read by the DataParser and returns the IDs of all drivers registered for any
	 * matching property/value pair.
	 * @param cfgProperties  Properties to be matched in the table
	 * @return String[]  IDs of the drivers that match the given properties, or null if none match.
	 */
	protected String[] findDrivers(Dictionary cfgProperties) {
		PropertyValuePair foundPVP;
		Enumeration keyIter = cfgProperties.keys();
		Enumeration idEnum;
		Vector driverIdVector = new Vector(20);
		int knownPropertyIndex;
		String[] result;
		
		// This next loop gets the properties from the dictionary, gets their values, and then creates
		// a property/value pair to try to find in the vector
		while (keyIter.hasMoreElements()) {
			// Keys are cast to String, so a non-String key throws ClassCastException.
			String key = (String)keyIter.nextElement();
			Object valueObj = cfgProperties.get(key);
			
			// Only String values are matched
			if (!(valueObj instanceof String)) {
				continue;
			}

			// For the simple search being done here and given our XML file it is possible to find
			// a matching port even if our file has different case for the property or values.
			// So we want to change everything to just upper case so that we'll find it.
			String value = (String)valueObj;
			// Stored pairs match only if their name and value are already upper case, since equals
			// is case-sensitive.
			foundPVP = new PropertyValuePair(key.toUpperCase(), value.toUpperCase());
			// indexOf uses PropertyValuePair.equals and returns the first match, so duplicate
			// pairs in the table add no further IDs.
			knownPropertyIndex = propValuePairs.indexOf(foundPVP);
			
			if (knownPropertyIndex != -1) {
				PropertyValuePair pp = (PropertyValuePair)propValuePairs.elementAt(knownPropertyIndex);
				
				if (pp.driverIds != null) {
					// Add all the driverIds to the local vector
					idEnum = pp.driverIds.elements();
					
					while (idEnum.hasMoreElements()) {
						// IDs are not de-duplicated: pairs listing [A] and [A, B] both matching
						// give A, A, B.
						driverIdVector.add((String)idEnum.nextElement());
					}
				}
			}
		}

		if (driverIdVector.isEmpty()) {
			// null, not an empty array, when nothing matches, including for an empty dictionary.
			return null;
		} else {
			result = new String[driverIdVector.size()];
			driverIdVector.copyInto(result);

			return result;
		}
	}
	
	protected String getURLFromID(String id) {
		String str;
		Enumeration e = driverIDtoURL.keys();
		while (e.hasMoreElements()) {
			str = (String)e.nextElement();
		}
		
		// null for an unknown ID, which loadDriver turns into an IOException.
		return (String)driverIDtoURL.get(id);
	}
}
