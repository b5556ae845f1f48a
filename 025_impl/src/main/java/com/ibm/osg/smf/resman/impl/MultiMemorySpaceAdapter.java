/*
 * Implements MemorySpaceAdapter by passing each call straight to the matching static method of
 * MemorySpaceWrapper, so every space it returns is a shared wrapper from that class's table and
 * both setters need MemorySpaceWrapper arguments.
 */
package com.ibm.osg.smf.resman.impl;

import com.ibm.pvc.resman.MemorySpaceAdapter;
import com.ibm.pvc.resman.MemorySpaceReference;

/**
 *	@see MemorySpaceAdapter
 */

public class MultiMemorySpaceAdapter implements MemorySpaceAdapter {

	/**
	 * 
	 * @see com.ibm.pvc.resman.MemorySpaceAdapter#getCurrentMemorySpace()
	 */
	public MemorySpaceReference getCurrentMemorySpace() {
		return MemorySpaceWrapper.getCurrentMemorySpace();
	}

	/**
	 * 
	 * @see com.ibm.pvc.resman.MemorySpaceAdapter#getCurrentMemorySpaceFor(Thread)
	 */
	public MemorySpaceReference getCurrentMemorySpaceFor(Thread t) {
		return MemorySpaceWrapper.getCurrentMemorySpaceFor(t);
	}

	/**
	 * 
	 * @see com.ibm.pvc.resman.MemorySpaceAdapter#getMemorySpaceFor(Object)
	 */
	public MemorySpaceReference getMemorySpaceFor(Object o) {
		return MemorySpaceWrapper.getMemorySpaceFor(o);
	}

	/**
	 * 
	 * @see com.ibm.pvc.resman.MemorySpaceAdapter#selectMemorySpaceOf(Object)
	 */
	public MemorySpaceReference selectMemorySpaceOf(Object o) {
		// Moves the calling thread into the space of o and returns the previously current space,
		// so the caller can switch back later.
		return MemorySpaceWrapper.selectMemorySpaceOf(o);
	}

	/**
	 * 
	 * @see com.ibm.pvc.resman.MemorySpaceAdapter#setCurrentMemorySpace(MemorySpaceReference)
	 */
	public void setCurrentMemorySpace(MemorySpaceReference ams) {
		MemorySpaceWrapper.setCurrentMemorySpace(ams);
	}

	/**
	 * 
	 * @see com.ibm.pvc.resman.MemorySpaceAdapter#setCurrentMemorySpaceFor(MemorySpaceReference, Thread)
	 */
	public void setCurrentMemorySpaceFor(MemorySpaceReference ams, Thread t) {
		MemorySpaceWrapper.setCurrentMemorySpaceFor(ams, t);
	}

	/**
	 * 
	 * @see com.ibm.pvc.resman.MemorySpaceAdapter#supportsMultipleMemorySpaces()
	 */
	public boolean supportsMultipleMemorySpaces() {
		// Returns true unconditionally, whatever spaces currently exist.
		return true;
	}

}
