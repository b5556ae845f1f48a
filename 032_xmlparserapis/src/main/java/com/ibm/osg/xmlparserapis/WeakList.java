package com.ibm.osg.xmlparserapis;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Holds only weak references, so listed objects can still be collected. A collected slot reads as
 * null until it is reused or removed.
 */
public class WeakList {

	Vector list;

	public WeakList() {
		this.list = new Vector(10);
	}

	// Reuses a slot whose object has been collected, if there is one.
	// It is safe to call it without synchronization.
	public void addElement(Object e) {
		synchronized(list) {
			WeakReference ref = new WeakReference(e);
			// Try to find an empty slot first and set its value
			int i = 0;
			while(i < list.size()) {
				// elementAt takes the same lock again, which Java monitors allow for the thread
				// already holding it.
				Object found = elementAt(i);
				if (found == null) { // there is a freed slot, use it
					list.setElementAt(ref, i);
					return;
				}
				i++;
			}
			// There was no room, so we add to the end
			list.addElement(ref);
		}
	}

	// This method cannot assume that the each element refers to an object that still
	// has references. It is safe to call it without synchronization.
	public Object elementAt(int i) {
		synchronized(list) {
			WeakReference ref = (WeakReference) list.elementAt(i);
			return ref.get();	
		}
	}

	public void removeElementAt(int i) {
		list.removeElementAt(i);
	}

	public int size() {
		return list.size();
	}

	public void cleanup() {
		synchronized(list) {
			// Runs from the end so that each removal leaves the slots still to be checked at their
			// indices.
			int i = list.size() - 1;
			while(i >= 0) {
				WeakReference ref = (WeakReference) list.elementAt(i);
				if (ref.get() == null) {
					list.removeElementAt(i);
				}
				i--;
			}
		}
	}
}
