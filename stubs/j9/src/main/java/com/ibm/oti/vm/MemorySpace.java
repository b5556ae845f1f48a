package com.ibm.oti.vm;

import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Stand-in for the J9 VM's memory spaces (com.ibm.oti.vm.MemorySpace). It keeps the named spaces
 * with their sizes and the space that is current for each thread; a thread that was given none
 * allocates in the base space "Base", which has the VM's heap as its old space. A plain VM can't
 * tell where an object was allocated nor which objects refer to it: every object lives in the
 * base space, no space lists objects and no references are known. Nothing is allocated in the
 * other spaces, so their free size is their size.
 */
public class MemorySpace {

	/** The valid spaces, the base space first. */
	private static final Vector spaces = new Vector();

	/** Thread to the space current for it; threads not here use the base space. */
	private static final Map current = new WeakHashMap();

	private static final MemorySpace base = new MemorySpace("Base", 0, 0);

	private final String name;

	private final int newSpaceSize;

	private final int oldSpaceSize;

	private boolean valid;

	private MemorySpace(String name, int newSpaceSize, int oldSpaceSize) {
		this.name = name;
		this.newSpaceSize = newSpaceSize;
		this.oldSpaceSize = oldSpaceSize;
		valid = true;
		spaces.addElement(this);
	}

	/**
	 * Creates the space. Fails when the name is missing or taken or a size is negative.
	 */
	public static MemorySpace createMemorySpace(String name, int newSpaceSize, int oldSpaceSize) throws MemorySpaceException {
		synchronized (spaces) {
			if (name == null || name.length() == 0)
				throw new MemorySpaceException("No memory space name");
			if (newSpaceSize < 0 || oldSpaceSize < 0)
				throw new MemorySpaceException("Illegal size for memory space " + name + ": " + newSpaceSize + ", " + oldSpaceSize);
			if (getMemorySpace(name) != null)
				throw new MemorySpaceException("Memory space " + name + " already exists");
			return new MemorySpace(name, newSpaceSize, oldSpaceSize);
		}
	}

	/**
	 * Removes the space; its threads go to the heir, or to the base space when heir is null.
	 */
	public static void removeMemorySpace(MemorySpace ms, MemorySpace heir) throws MemorySpaceException {
		synchronized (spaces) {
			if (!ms.isValid() || ms == base)
				throw new MemorySpaceException("Memory space " + ms + " can't be removed");
			if (heir != null && (!heir.isValid() || heir == ms))
				throw new MemorySpaceException("Memory space " + heir + " can't take the remains of " + ms);
			synchronized (current) {
				Object[] threads = current.keySet().toArray();
				for (int i = 0; i < threads.length; i++) {
					if (current.get(threads[i]) == ms) {
						if (heir == null || heir == base)
							current.remove(threads[i]);
						else
							current.put(threads[i], heir);
					}
				}
			}
			ms.valid = false;
			spaces.removeElement(ms);
		}
	}

	/**
	 * Returns the valid space of that name, or null.
	 */
	public static MemorySpace getMemorySpace(String name) {
		synchronized (spaces) {
			for (int i = 0; i < spaces.size(); i++) {
				MemorySpace ms = (MemorySpace) spaces.elementAt(i);
				if (ms.name.equals(name))
					return ms;
			}
			return null;
		}
	}

	public static MemorySpace[] getMemorySpaces() {
		synchronized (spaces) {
			MemorySpace[] list = new MemorySpace[spaces.size()];
			spaces.copyInto(list);
			return list;
		}
	}

	public static MemorySpace getBaseMemorySpace() {
		return base;
	}

	public static MemorySpace getCurrentMemorySpace() {
		return getCurrentMemorySpaceFor(Thread.currentThread());
	}

	public static MemorySpace getCurrentMemorySpaceFor(Thread thread) {
		synchronized (current) {
			MemorySpace ms = (MemorySpace) current.get(thread);
			return (ms == null) ? base : ms;
		}
	}

	public static void setCurrentMemorySpace(MemorySpace ms) {
		setCurrentMemorySpaceFor(ms, Thread.currentThread());
	}

	/**
	 * Makes the space current for the thread; the thread must be given and the space valid.
	 */
	public static void setCurrentMemorySpaceFor(MemorySpace ms, Thread thread) {
		if (thread == null)
			throw new NullPointerException("No thread");
		if (!ms.isValid())
			throw new IllegalArgumentException("Memory space " + ms + " has been removed");
		synchronized (current) {
			if (ms == base)
				current.remove(thread);
			else
				current.put(thread, ms);
		}
	}

	/**
	 * Makes the space of the object current; returns the space that was current.
	 */
	public static MemorySpace selectMemorySpaceOf(Object o) {
		MemorySpace previous = getCurrentMemorySpace();
		setCurrentMemorySpace(getMemorySpaceFor(o));
		return previous;
	}

	/**
	 * Every object lives in the base space.
	 */
	public static MemorySpace getMemorySpaceFor(Object o) {
		return base;
	}

	/**
	 * No references are known.
	 */
	public static Object[] getReferencesTo(Object o) {
		return new Object[0];
	}

	public void setAsCurrentMemorySpaceFor(Thread thread) {
		setCurrentMemorySpaceFor(this, thread);
	}

	public String getName() {
		return name;
	}

	/**
	 * No objects are placed in a space.
	 */
	public Object[] getObjects() {
		return new Object[0];
	}

	public boolean isValid() {
		return valid;
	}

	public int getNewSpaceSize() {
		return newSpaceSize;
	}

	public int getNewSpaceFreeSize() {
		return newSpaceSize;
	}

	public int getOldSpaceSize() {
		return (this == base) ? (int) Math.min(Runtime.getRuntime().totalMemory(), Integer.MAX_VALUE) : oldSpaceSize;
	}

	public int getOldSpaceFreeSize() {
		return (this == base) ? (int) Math.min(Runtime.getRuntime().freeMemory(), Integer.MAX_VALUE) : oldSpaceSize;
	}

	public String toString() {
		return name;
	}
}
