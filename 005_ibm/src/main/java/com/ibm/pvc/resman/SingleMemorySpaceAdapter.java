package com.ibm.pvc.resman;

/**
 * The adapter in use when no resource manager has set another one: the VM has a single memory
 * space, which holds every object and is current for every thread.
 */
public class SingleMemorySpaceAdapter implements MemorySpaceAdapter {

	/** The one memory space. */
	protected static final MemorySpaceReference memorySpace = new MemorySpaceReference() {
		public String toString() {
			return "Base";
		}
	};

	public MemorySpaceReference getCurrentMemorySpace() {
		return memorySpace;
	}

	public MemorySpaceReference getCurrentMemorySpaceFor(Thread t) {
		return memorySpace;
	}

	public MemorySpaceReference getMemorySpaceFor(Object o) {
		return memorySpace;
	}

	public MemorySpaceReference selectMemorySpaceOf(Object o) {
		return memorySpace;
	}

	public void setCurrentMemorySpace(MemorySpaceReference ms) {
		// there is no other space to switch to
	}

	public void setCurrentMemorySpaceFor(MemorySpaceReference ms, Thread t) {
		// there is no other space to switch to
	}

	public boolean supportsMultipleMemorySpaces() {
		return false;
	}
}
