package com.ibm.oti.vm;

/**
 * Stand-in for the J9 VM's OSMemoryAccessor: a stream whose data already lies in OS memory.
 */
public interface OSMemoryAccessor {

	public long getPointer();

	public long getSize();
}
