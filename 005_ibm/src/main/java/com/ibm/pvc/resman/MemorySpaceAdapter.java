package com.ibm.pvc.resman;

/**
 * Gives access to the memory spaces of the VM: which one an object lives in, and which one the
 * current thread allocates in.
 */
public interface MemorySpaceAdapter {

	/**
	 * Returns the memory space the current thread allocates in.
	 */
	public MemorySpaceReference getCurrentMemorySpace();

	/**
	 * Returns the memory space the given thread allocates in.
	 */
	public MemorySpaceReference getCurrentMemorySpaceFor(Thread t);

	/**
	 * Returns the memory space that holds the given object.
	 */
	public MemorySpaceReference getMemorySpaceFor(Object o);

	/**
	 * Makes the memory space of the given object current and returns the one that was current.
	 */
	public MemorySpaceReference selectMemorySpaceOf(Object o);

	/**
	 * Makes the given memory space current for the current thread.
	 */
	public void setCurrentMemorySpace(MemorySpaceReference ms);

	/**
	 * Makes the given memory space current for the given thread.
	 */
	public void setCurrentMemorySpaceFor(MemorySpaceReference ms, Thread t);

	public boolean supportsMultipleMemorySpaces();
}
