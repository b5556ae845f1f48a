/*
 * Holds a property name and value with the driver IDs registered for it. Equality looks only at
 * name and value, so a freshly built pair can locate a stored one through Vector.indexOf.
 */
package com.ibm.osg.sample.simpledriverlocator;

import java.util.Vector;

public class PropertyValuePair {
	protected String propertyName;
	protected String propertyValue; 
	protected Vector driverIds;
	
	public PropertyValuePair(String name, String value) {
		propertyName = name;
		propertyValue = value;
		// A null value is rejected here, so equals can call propertyValue.equals without a null
		// check.
		if (propertyValue == null) {
			throw new RuntimeException();
		}
		driverIds = new Vector(5);
	}
	
	protected void addDriverID(String id) {
		driverIds.add(id);
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof PropertyValuePair) {
			PropertyValuePair pvpToCompare = (PropertyValuePair)obj;
			// Case-sensitive, and driver IDs are ignored.
			if (pvpToCompare.propertyName.equals(propertyName) && pvpToCompare.propertyValue.equals(propertyValue)) {
				return true;
			}
		}
		
		return false;
	}
}
